/*
 * Builds a recipient selection of users, departments, chat rooms or the single "All" entry. An
 * AsyncTask loads the candidates from the database into the autocomplete adapter; each pick goes
 * both into selectednames, shown in the list through SelectionAdapter, and into
 * selectedCollections, keyed by display name. Initial picks come from a serialized map in the
 * activity intent and are loaded only once, because the instance is retained across configuration
 * changes. A "ForceClose" broadcast and the accept button both close the screen through
 * ActivityListener, and the host reads the picks through getToCollections.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;

import chats.ChatType;

import com.privalia.srimaxutility.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import to.SelectionAdapter;
import to.ToAdapter;
import to.ToItem;

import xmpp.RoomAvatar;

public class Fragment_Adduser extends Fragment implements AdapterView.OnItemClickListener, SelectionAdapter.RemoveListener {
	private short value_5 = 0;
	private MyApplication app = null;
	private Resources resources = null;
	private Activity activity = null;
	private ActivityListener activityListener = null;
	private ParentLayout parentlayout = null;
	private RelativeLayout.LayoutParams params = null;
	/**
	 * selectedCollections maps display name to jabber id, with an empty id for departments and
	 * "All"; collections stays null until the intent map has been loaded.
	 */
	private HashMap<String, String> collections = null, selectedCollections = null;
	private Intent extra = null;
	private ToItem tmp_toitem = null;
	private Toast toast = null;
	private Bitmap bmpGroup = null;
	private Navigationbar navbar = null;
	private AutoCompleteTextView autoCompleteTxtView = null;
	private ToAdapter toAdapter = null;
	private ListView lstview = null;
	private SelectionAdapter selectionAdapter = null;
	/**
	 * Backs SelectionAdapter; onItemClick and clearCollections update it together with
	 * selectedCollections.
	 */
	private ArrayList<ToItem> selectednames = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the selections survive rotation; onAttach binds the retained instance to
		// each new activity.
		setRetainInstance(true);
		activity = getActivity();
		activityListener = (ActivityListener) activity;
		app = (MyApplication)activity.getApplication();
		resources = getResources();
		// One Toast is reused so a new message replaces the text instead of queuing another toast.
		toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		value_5 = (short)resources.getDimension(R.dimen.value_5);
		selectednames = new ArrayList<ToItem>();
		selectedCollections = new HashMap<String, String>();
		extra = activity.getIntent();

		IntentFilter filter = new IntentFilter();
		filter.addAction("ForceClose");
		// Registered on this activity; onDetach unregisters it on a configuration change and
		// onAttach registers it on the new activity.
		app.registerMyReceiver(activity, receiver, filter);
		// The group icon follows night mode and is used for departments, "All" and intent entries
		// with an empty id.
		if (app.isNightMode()) {
			bmpGroup = BitmapFactory.decodeResource(resources, R.drawable.icon_gc_white);
		} else {
			bmpGroup = BitmapFactory.decodeResource(resources, R.drawable.icon_gc);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentlayout = new ParentLayout(activity);
		initNavigationbar();
		initAutoCompleteTextView();
		// FillUser finishes asynchronously, so the autocomplete field has no adapter until its
		// onPostExecute runs.
		new FillUser().execute();
		initListView();
		return parentlayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained instance arrives here again after rotation with collections already set, so
		// the intent entries are not added twice.
		if (collections == null) {
			collections = (HashMap<String, String>)extra.getSerializableExtra("privalia.outputmessenger.collections");
			for(Map.Entry<String, String>entry : collections.entrySet()) {
				Bitmap b = null;
				// An empty id marks a department or "All", which gets the group icon; other
				// entries look up their avatar by id in the memory cache.
				if (entry.getValue().isEmpty()) {
					b = bmpGroup;
				} else {
					b = app.getBitmapFromMemCache(entry.getValue());
				}
				ToItem toItem = new ToItem(entry.getKey(), entry.getValue(), b);
				selectednames.add(toItem);
				addToCollection(toItem.getDisplayName(), toItem.getJabberid());
			}
		}
		// onCreateView made a new ListView and adapter over the same selectednames, so the new
		// adapter is told to show what is already there.
		selectionAdapter.notifyDataSetChanged();
		autoCompleteTxtView.requestFocus();
		ActivityUtil.showKeyboard(activity, autoCompleteTxtView);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A retained instance is attached again to each new activity after a configuration change.
		if (activity != null) {
			activity = (Activity) context;
			activityListener = (ActivityListener) activity;
			IntentFilter filter = new IntentFilter();
			filter.addAction("ForceClose");
			app.registerMyReceiver(activity, receiver, filter);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Only configuration changes are handled here; the empty catch absorbs the
		// IllegalArgumentException unregisterReceiver throws when the receiver is not registered
		// on that activity.
		if (activity.isChangingConfigurations()) {
			try {
				activity.unregisterReceiver(receiver);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
		try {
			activity.unregisterReceiver(receiver);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Once "All" is selected no further pick is accepted.
		if (isContainsAll()) {
			showToastMessage(resources.getString(R.string.all_user_added));
			return;
		}
		tmp_toitem = toAdapter.getItem(position);
		// Duplicates are detected by display name, not by id.
		if (isContainsName(tmp_toitem.getDisplayName())) {
			showToastMessage(resources.getString(R.string.user_added));
			return;
		}
		// Choosing "All" empties the selection first; with A and B selected, picking "All" leaves
		// only {All: ""} in the map and one row in the list.
		if (tmp_toitem.getDisplayName().equals("All")) {
			clearCollections();
		}
		selectednames.add(tmp_toitem);
		selectionAdapter.notifyDataSetChanged();
		addToCollection(tmp_toitem.getDisplayName(), tmp_toitem.getJabberid());
	}
	
	private void addToCollection(String name, String id) {
		selectedCollections.put(name, id);
	}

	private void removeFromCollection(String name) {
		selectedCollections.remove(name);
	}

	private boolean isContainsName(String name) {
		return selectedCollections.containsKey(name);
	}
	
	/**
	 * Clears the list and the map together so they stay in step.
	 */
	private void clearCollections() {
		selectednames.clear();
		selectionAdapter.notifyDataSetChanged();
		selectedCollections.clear();
	}
	
	private boolean isContainsAll() {
		return isContainsName("All");
	}
	
	private void showToastMessage(String msg) {
		toast.setText(msg);
		toast.show();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		private String action = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// The filter passes only "ForceClose", and any other action is ignored.
			if (action.equals("ForceClose")) {
				activityListener.close();
			}
		}
	};
	
	protected HashMap<String, String> getToCollections() {
		// Returns the live map, so later picks and removals show in what the caller holds.
		return selectedCollections;
	}

	@Override
	public void removeName(String displayName) {
		removeFromCollection(displayName);
	}
	
	private void initNavigationbar() {
		navbar = new Navigationbar(activity);
		navbar.setId(R.id.id_1);
		navbar.setTitle(resources.getString(R.string.add_users_departments));
		parentlayout.addView(navbar);
		
		final short navbar_btn_size = (short)resources.getDimension(R.dimen.navigationbar_buttons_width);
		
		params = new RelativeLayout.LayoutParams(navbar_btn_size, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		IconView imgbtn = new IconView(activity, R.drawable.icon_accept);
		imgbtn.setLayoutParams(params);
		imgbtn.setId(R.id.id_3);
		imgbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activityListener.close();
			}
		});
		navbar.addView(imgbtn);
	}

	private void initAutoCompleteTextView() {
		params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.BELOW, R.id.id_1);
		params.setMargins(value_5, value_5 + value_5, value_5, value_5);
		autoCompleteTxtView = new AutoCompleteTextView(activity);
		autoCompleteTxtView.setLayoutParams(params);
		autoCompleteTxtView.setId(R.id.id_2);
		autoCompleteTxtView.setBackgroundResource(R.drawable.edit_text_holo_light);
		// Suggestions appear after the first typed character.
		autoCompleteTxtView.setThreshold(1);
		autoCompleteTxtView.setHint(resources.getString(R.string.type_user_or_department_or_all));
		autoCompleteTxtView.setSingleLine(true);
		autoCompleteTxtView.setOnItemClickListener(this);
		parentlayout.addView(autoCompleteTxtView);
	}
	
	private void initListView() {
		params = new RelativeLayout.LayoutParams(-1, -1);
		params.addRule(RelativeLayout.BELOW, R.id.id_2);
		params.topMargin = value_5 * 2;
		
		lstview = (ListView)View.inflate(activity, R.layout.listview_empty, null);
		lstview.setLayoutParams(params);
		// Two equal colours make the gradient a solid line, drawn as a one-pixel divider.
		final int[] clrs = {Color.parseColor("#e0e0e0"), Color.parseColor("#e0e0e0")};
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, clrs);
		lstview.setDivider(gd);
		lstview.setDividerHeight(1);
		selectionAdapter = new SelectionAdapter(activity, selectednames, this);
		lstview.setAdapter(selectionAdapter);
		parentlayout.addView(lstview);
	}

	private class FillUser extends AsyncTask<Object, Object, Object> {
		private ArrayList<ToItem> items = null;

		@Override
		protected Object doInBackground(Object... vals) {
			final String[] vals_user = new String[] {"name", "jabberid"};
			final String[] vals_bridge = new String[] {"name", "key", "pkey"};
			items = new ArrayList<ToItem>();
			// An entry whose id equals this extra is left out of the candidates; a missing extra
			// becomes empty and nothing is left out.
			String not_jid = activity.getIntent().getStringExtra("privalia.outputmessenger.jabberid");
			if (not_jid == null) {
				not_jid = "";
			}

			int i = 0;
			Bitmap b = null;
			String name = "";

			//Get all users
			Cursor cur = app.getDataBaseAdapter().getAllUsers(vals_user);
			if (cur.moveToFirst()) {
				// With nothing to exclude, users are added without comparing ids.
				if (not_jid.isEmpty()) {
					do {
						items.add(new ToItem(cur.getString(0), cur.getString(1), app.getBitmapFromMemCache(cur.getString(1))));
					} while(cur.moveToNext());
				} else {
					do {
						if (not_jid.equals(cur.getString(1))) {
							// continue in a do-while jumps to the condition, so the cursor still
							// advances past the skipped user.
							continue;
						}
						b = app.getBitmapFromMemCache(cur.getString(1));
						items.add(new ToItem(cur.getString(0), cur.getString(1), b));
					} while(cur.moveToNext());
				}
			}
			cur.close();

			//Get all Departments
			cur = app.getDataBaseAdapter().getAllGroups();
			if (cur.moveToFirst()) {
				// Departments read their column by name, while users and rooms read by position in
				// the order of vals_user and vals_bridge.
				i = cur.getColumnIndex("groupname");
				do {
					// Departments carry an empty id, which is how onActivityCreated chooses the
					// group icon for them.
					items.add(new ToItem(cur.getString(i), "", bmpGroup));
				} while(cur.moveToNext());
			}
			cur.close();

			//Add "All" to the list
			items.add(new ToItem("All", "", bmpGroup));

			//Get all rooms
			cur = app.getDataBaseAdapter().getAllRooms(vals_bridge);
			if (cur.moveToFirst()) {
				//Create default object
				RoomAvatar avatar = RoomAvatar.getSharedInstance();
				// The default chat room icon is decoded once per load and used for each room with
				// no cached avatar.
				Bitmap bdef = BitmapFactory.decodeResource(resources, R.drawable.icon_chatroom);
				do {
					// Column 1, the room key, becomes the id and is compared with the excluded id;
					// column 2 is the avatar cache key.
					name = cur.getString(1);
					if (!not_jid.equals(name)) {
						b = avatar.getBitmapFromCache(cur.getString(2));
						if (b == null) {
							b = bdef;
						}
						items.add(new ToItem(cur.getString(0), name, b, ChatType.ROOM));
					}
				} while(cur.moveToNext());
			}
			cur.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, so the adapter is attached to the autocomplete field only
			// after all three queries have finished.
			toAdapter = new ToAdapter(activity, items);
			autoCompleteTxtView.setAdapter(toAdapter);
		}
	}
}
