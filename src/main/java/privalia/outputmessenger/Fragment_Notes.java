/*
 * Shows the notes list under a navigation bar with add, search and sync icons. It refreshes the
 * list from the local database in response to sync broadcasts. The search box replaces the title
 * and sync icon while it is open, and each text change filters the list. The list stays filtered
 * across syncs while a query is showing. Views are built in onCreateView, and notes load and
 * auto-sync starts in onActivityCreated. The receiver and keyboard callback are released in
 * onDestroyView. Opening the search box broadcasts a request to hide the bottom navigation bar,
 * and hiding the keyboard broadcasts a request to show it again.
 */
package privalia.outputmessenger;

import adapters.NotesAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.NotesCallback;

import database.DataBaseAdapter;

import keyboard.SoftKeyboard;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.OMEditBox;

import com.privalia.srimaxutility.ActivityUtil;

import xmpp.notes.NotesHandler;

public class Fragment_Notes extends Fragment implements View.OnClickListener, TextWatcher {

	/**
	 * View ids for RelativeLayout rules: ID_NAVABR_SEARCH anchors both the refresh icon and the
	 * search box to its left, and ID_NAVBAR anchors the list below the bar.
	 */
	private final short ID_NAVBAR = 2, ID_ADD = 3,
			ID_NAVBAR_REFRESH = 4, ID_NAVABR_SEARCH = 5,
			ID_NAVBAR_SEARCHBOX = 6;

	private MyApplication myApplication = null;
	private Activity activity = null;
	private Resources resources = null;
	private NotesCallback notesCallback = null;
	private DataBaseAdapter dataBaseAdapter = null;
	private ParentLayout parentLayout = null;
	private RelativeLayout.LayoutParams params = null, params_show = null,
			params_hide = null;
	private InputMethodManager inputmanager = null;

	private Navigationbar navbar = null;
	private IconView iconview_add = null, iconview_refresh = null,
			iconview_search = null;
	private OMEditBox editbox_search = null;
	private NotesAdapter notesAdapter = null;

	private SoftKeyboard softKeyboard = null;

	/**
	 * activity is only set when the context is an Activity; onCreate casts and calls through it
	 * right away.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notesCallback = (NotesCallback) activity;
		myApplication = (MyApplication) activity.getApplication();
		dataBaseAdapter = myApplication.getDataBaseAdapter();
		resources = getResources();
		inputmanager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The two param sets differ only in width: when shown, the box stretches as far as it can
		// left of the search icon; when hidden, it wraps its content.
		params_show = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		params_show.addRule(RelativeLayout.LEFT_OF, ID_NAVABR_SEARCH);
		params_show.leftMargin = (short) resources.getDimension(R.dimen.value_5);
		params_show.topMargin = (short) resources.getDimension(R.dimen.value_5);
		
		params_hide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_hide.addRule(RelativeLayout.LEFT_OF, ID_NAVABR_SEARCH);
		params_hide.leftMargin = (short) resources.getDimension(R.dimen.value_5);
		params_hide.topMargin = (short) resources.getDimension(R.dimen.value_5);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The receiver is registered on each onCreateView and removed in onDestroyView, so its
		// callbacks only arrive while the views they touch exist.
		IntentFilter filter = new IntentFilter();
		filter.addAction("Notes Sync Start");
		filter.addAction("Notes Sync Done");
		filter.addAction("Notes Sync Failed");
		filter.addAction("Notes Refresh");
		myApplication.registerMyReceiver(activity, receiver, filter);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		parentLayout = new ParentLayout(activity);
		// The light gray background is set only outside night mode.
		if(!myApplication.isNightMode(resources))
			parentLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
		// The navbar must exist before the list because the list is placed BELOW ID_NAVBAR.
		// initRecyclerview creates notesAdapter, which refresh() in onActivityCreated needs.
		initNavigationbar();
		initRecyclerview();
		initKeyboarListener();

		return parentLayout;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Local notes are shown first. A full sync starts only when a network is available and
		// auto sync is flagged, and the flag is then cleared, so reopening the screen does not
		// sync again.
		refresh();
		
		if (ActivityUtil.isNetworkAvailable(getActivity())) {
			NotesHandler notesHandler = NotesHandler.getInstance();
			if (notesHandler.isAutoSync()) {
				notesHandler.fullSync();
				notesHandler.setAutoSync(false);
			}
		}
		
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		// Any exception from unregistering, for example when nothing is registered, is swallowed
		// so view teardown goes on.
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		softKeyboard.unRegisterSoftKeyboardCallback();
	}

	/**
	 * Returns false when the back press was used to close the search box, and true when the caller
	 * may handle back itself.
	 */
	public boolean backKeypressed() {
		if (editbox_search.getVisibility() == View.VISIBLE) {
			showSearch(false);
			return false;
		} else {
			return true;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		private String action = null;
		private String errormsg = null;

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();

			// Actions are matched case-insensitively. A failed sync also stops the spinner and
			// reloads the list, and shows a toast only when a non-empty errormsg extra is present.
			if (action.equalsIgnoreCase("Notes Sync Start")) {
				startSyncAnimation();
			} else if (action.equalsIgnoreCase("Notes Sync Done")) {
				syncFinished();
			} else if (action.equalsIgnoreCase("Notes Sync Failed")) {
				syncFinished();
				errormsg = intent.getStringExtra("privalia.outputmessenger.errormsg");
				if(errormsg == null || errormsg.isEmpty())
					return;
				
				ActivityUtil.showToast(activity, errormsg);
			}else if (action.equalsIgnoreCase("Notes Refresh")) {
				refreshShown();
			}

		}
	};
	
	private void startSyncAnimation() {
		// One full turn about the icon's center each 1000 ms, repeated endlessly at constant speed
		// until stopSyncAnimation clears it.
		Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setDuration(1000);
		rotation.setInterpolator(new LinearInterpolator());
		iconview_refresh.startAnimation(rotation);
	}

	private void stopSyncAnimation() {
		iconview_refresh.clearAnimation();
	}
	
	protected void syncFinished() {
		stopSyncAnimation();
		refreshShown();
	}
	
	private void refreshShown() {
		String query = editbox_search.getText().toString();
		// The filter is kept only while the box is visible and holds text. For example, a sync
		// ending while "meet" is typed reloads the filtered results, while an empty or hidden box
		// reloads every note.
		if (editbox_search.getVisibility() == View.VISIBLE && !query.isEmpty())
			refresh(query);
		else
			refresh();
	}
	
	private void updateTitle(String str) {
		navbar.setTitle(str);
	}
	
	private void refresh() {
		// The unfiltered path reads the notes sorted by star and swaps the cursor into the
		// adapter.
		Cursor cursor = dataBaseAdapter.getAllNotesSortByStar();
		notesAdapter.changeCursor(cursor);
	}
	
	private void refresh(String searchString) {
		// The filtered path hands the search text to the adapter to run its own query.
		notesAdapter.excuteQueryOnBackground(searchString);
	}

	private void showToastMessage(String msg) {
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private void showSearch(boolean isShow) {
		// Opening stops the spinner because the refresh icon is hidden while searching. Closing
		// clears the text, which fires afterTextChanged with an empty string and reloads the full
		// list.
		if (isShow == true) {
			editbox_search.setLayoutParams(params_show);
			editbox_search.setHint("Search notes");
			stopSyncAnimation();
			editbox_search.setVisibility(View.VISIBLE);
			iconview_refresh.setVisibility(View.INVISIBLE);
			navbar.getTitleView().setVisibility(View.INVISIBLE);
			showKeyboard();
		} else {
			editbox_search.setLayoutParams(params_hide);
			editbox_search.setHint("");
			editbox_search.setText("");
			editbox_search.setVisibility(View.INVISIBLE);
			iconview_refresh.setVisibility(View.VISIBLE);
			navbar.getTitleView().setVisibility(View.VISIBLE);
			hideKeyboard();
		}
	}

	private void showKeyboard() {
		// Asks for the bottom navigation bar to hide, then focuses the box and requests the
		// keyboard 200 ms later through a new Handler.
		activity.sendBroadcast(new Intent("HideBottomNavigationbar"));
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				editbox_search.requestFocus();
				inputmanager.showSoftInput(editbox_search,InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	private void hideKeyboard() {
		// The window token from the search box is used to dismiss the keyboard.
		inputmanager.hideSoftInputFromWindow(editbox_search.getWindowToken(), 0);
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity. Add opens the notes screen with an empty id. Refresh
		// starts a full sync only when a network is available and does nothing otherwise. Search
		// toggles the box.
		if (iconview_add == view) {
			notesCallback.showNotes("");
		} else if (iconview_refresh == view) {
			if (ActivityUtil.isNetworkAvailable(getActivity())) {
				NotesHandler.getInstance().fullSync();
			}
		} else if (iconview_search == view) {
			if (editbox_search.getVisibility() == View.VISIBLE)
				showSearch(false);
			else
				showSearch(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit queries the list again: empty text shows every note, and any other text
		// filters.
		String inputstr = s.toString();
		if (inputstr.isEmpty())
			refresh();
		else
			refresh(inputstr);
	}

	private void initNavigationbar() {
		navbar = new Navigationbar(activity);
		navbar.setId(ID_NAVBAR);
		navbar.setTitle(resources.getString(R.string.bottomtab_notes));
		parentLayout.addView(navbar);
		
		short value_15 = (short) resources.getDimension(R.dimen.value_15);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both the left and start rules and margins are set, so the title gets the same value_15
		// inset in either layout direction.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_START);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = value_15;
		params.setMarginStart(value_15);
		navbar.setTitleLayoutParams(params);
		
		short navigation_button_width = (short) resources.getDimension(R.dimen.navigationbar_buttons_width);
		// Icons line up from the right edge: add, then search to its left, then refresh to the
		// left of search. Each is navigation_button_width wide.
		params = new RelativeLayout.LayoutParams(navigation_button_width, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconview_add = new IconView(activity, R.drawable.icon_task_menu_add);
		iconview_add.setLayoutParams(params);
		iconview_add.setId(ID_ADD);
		iconview_add.setOnClickListener(this);
		navbar.addView(iconview_add);

		params = new RelativeLayout.LayoutParams(navigation_button_width, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF, ID_ADD);
		iconview_search = new IconView(activity, R.drawable.icon_util_search);
		iconview_search.setLayoutParams(params);
		iconview_search.setId(ID_NAVABR_SEARCH);
		iconview_search.setOnClickListener(this);
		navbar.addView(iconview_search);

		params = new RelativeLayout.LayoutParams(navigation_button_width, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF, ID_NAVABR_SEARCH);
		iconview_refresh = new IconView(activity, R.drawable.icon_util_sync);
		iconview_refresh.setLayoutParams(params);
		iconview_refresh.setId(ID_NAVBAR_REFRESH);
		iconview_refresh.setOnClickListener(this);
		navbar.addView(iconview_refresh);

		// The search box takes the same spot left of the search icon as the refresh icon and
		// starts hidden; showSearch swaps their visibility.
		editbox_search = new OMEditBox(activity);
		editbox_search.setBackgroundResource(R.drawable.icon_search_editbox);
		editbox_search.setId(R.id.id_6);
		editbox_search.setSingleLine(true);
		editbox_search.setTextColor(Color.WHITE);
		editbox_search.setHintTextColor(Color.parseColor("#ccffffff"));
		editbox_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editbox_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editbox_search.addTextChangedListener(this);
		editbox_search.setVisibility(View.INVISIBLE);
		navbar.addView(editbox_search);
	}

	private void initRecyclerview() {
		short value_5 = (short) resources.getDimension(R.dimen.value_5);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);

		RecyclerView recyclerview = new RecyclerView(activity);
		recyclerview.setLayoutParams(params);
		recyclerview.setHasFixedSize(true);
		recyclerview.setLayoutManager(new LinearLayoutManager(activity));
		recyclerview.setPadding(value_5, value_5, value_5, value_5);

		// The adapter starts with no cursor; the first refresh() supplies one.
		notesAdapter = new NotesAdapter(activity, null);
		notesAdapter.setOnNotesItemClickListener(itemClickListener);
		recyclerview.setAdapter(notesAdapter);
		parentLayout.addView(recyclerview);
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each note item must carry its note id as a String tag, which is passed on to open
			// that note.
			notesCallback.showNotes((String) view.getTag());
		}
	};

	private void initKeyboarListener() {
		softKeyboard = new SoftKeyboard(parentLayout, inputmanager);
		softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

			@Override
			public void onSoftKeyboardHide() {
				// Pairs with the hide broadcast sent in showKeyboard, so the bottom navigation bar
				// returns whenever the keyboard closes.
				activity.sendBroadcast(new Intent("ShowBottomNavigationbar"));
			}

			@Override
			public void onSoftKeyboardShow() {

			}
		});
	}
}
