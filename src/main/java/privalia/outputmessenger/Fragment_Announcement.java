/*
 * Builds a screen for writing an announcement to chosen recipients, with up to five file
 * attachments. The recipients are kept in collections, a map from display name to jabber id in
 * which an empty id marks a user group. The map is filled from the launching intent or replaced
 * through setToCollections, and it is shown as a comma-separated list in the receiver row.
 * Pressing send checks the recipients, the text and the client connection, then starts
 * AsyncAnnouncement. That task expands groups, rooms or "All" into user names per server in the
 * background, then passes them, with the text and files, to AnnouncementWritter. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, closes the screen or shows
 * toasts.
 */
package privalia.outputmessenger;

import adapters.AnnouncementAttachmentAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActivityListener;

import chats.AnnouncementWritter;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingTransparentAlertView;
import com.privalia.srimaxutility.OUMFile;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dialogbox.MessageBox;

import general.IntentCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.OMEditBox;

import xmpp.OutputMessengerChatService;
import xmpp.XmppClient;

/**
 * Acts as its own click listener for the send icon, the attachment icon and the receiver row, and
 * as the writer's listener for progress text.
 */
public class Fragment_Announcement extends Fragment implements View.OnClickListener, AnnouncementWritter.AnnouncementUIUpdateListener{
	private boolean rtl;
	/**
	 * Pixel size of R.dimen.value_5, used for every padding and margin here; the cast truncates a
	 * fractional size such as 7.5 to 7.
	 */
	private short value_5;
	/**
	 * Checked in addAttachment: a sixth file is refused with a toast instead of being added.
	 */
	private final short MAX_ATTACHMENTS = 5;

	/**
	 * These ids let the RelativeLayout BELOW and LEFT_OF rules refer to views built earlier.
	 */
	private final int 
	ID_NAVBAR = R.id.id_1,
	ID_SEND = R.id.id_2,
	ID_TO = R.id.id_3,
	ID_TEXT = R.id.id_4,
	ID_RECYCLERVIEW = R.id.id_5;

	private MyApplication app = null;
	private Resources resources = null;
	private DataBaseAdapter dbAdapter = null;
	private Activity activity = null;
	private ActivityListener activityListener = null;
	private Intent extra = null;

	private ParentLayout parentlayout = null;
	private RelativeLayout layout_container = null;
	private RelativeLayout.LayoutParams params = null;

	/**
	 * Display name to jabber id; the key "All" makes the send target every user in the database,
	 * whatever other keys are present.
	 */
	private HashMap<String, String> collections = null;
	private OutputMessengerChatService chatService = null;
	/**
	 * The same list object is given to the adapter, so adding here and calling refresh shows the
	 * new file; it is also handed to the writer on send.
	 */
	private ArrayList<OUMFile> files = null;

	@SuppressWarnings("FieldCanBeLocal")
	protected boolean showloadingView = false;
	private AnnouncementWritter announcementWritter = null;

	private Navigationbar navbar = null;
	private IconView icon_send = null;
	private IconView icon_attachment = null;
	private ScrollView scrollView = null;
	private LinearLayout layout_to = null;
	private TextView txtview_to = null;
	private TextView txtview_users = null;
	private RecyclerView recyclerView = null;
	private AnnouncementAttachmentAdapter adapter = null;
	private OMEditBox editBox_Text = null;
	private LoadingTransparentAlertView loadingTransparentAlertView = null;

	/**
	 * The close action and "ForceClose" both close through the host's listener; the information
	 * action shows the message extra as a long, centred toast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if(action.equals("Close Announcement Window")){
				activityListener.close();
			}else if(action.equals("Announcement Information Message")){
				Toast toast = Toast.makeText(activity, intent.getStringExtra("privalia.outputmessenger.msg"), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else if(action.equals("ForceClose")){
				activityListener.close();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment and its fields survive a configuration change, so this setup runs once
		// while onCreateView rebuilds the views for each new activity.
		setRetainInstance(true);
		activity = getActivity();
		// The host activity must implement ActivityListener, or this cast throws
		// ClassCastException.
		activityListener = (ActivityListener) activity;
		app = (MyApplication) activity.getApplication();
		resources = getResources();
		dbAdapter = app.getDataBaseAdapter();
		extra = activity.getIntent();

		value_5 = (short) resources.getDimension(R.dimen.value_5);
		collections = new HashMap<>();
		
		// A single direct recipient is added only when both the name and the jabber id extras are
		// present.
		if(extra.getStringExtra("privalia.outputmessenger.name") != null && extra.getStringExtra("privalia.outputmessenger.jabberid") != null)
			collections.put(extra.getStringExtra("privalia.outputmessenger.name"), extra.getStringExtra("privalia.outputmessenger.jabberid"));
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("Close Announcement Window");
		filter.addAction("Announcement Information Message");
		filter.addAction("ForceClose");
		// Registered against the activity; onDestroy unregisters it.
		Util.registerMyReceiver(activity, receiver, filter);

		files = new ArrayList<>();
		// Feeds the reverseLayout flag of the attachment strip, so the files run from the right in
		// right-to-left layouts.
		rtl = resources.getBoolean(R.bool.r_to_l);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order of these calls matters. Each later view is placed BELOW an id set by an
		// earlier one, and the panels are added into layout_container, which initContainer
		// creates.
		// The instance is retained, so the views are built for the activity now attached.
		activity = getActivity();
		activityListener = (ActivityListener) activity;
		parentlayout = new ParentLayout(activity);
		initNavigationbar();
		initContainer();
		initToAddressPanel();
		initAttachmentList();
		initTextPanel();
		return parentlayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A group extra takes precedence over the users extra, and the group is stored with an
		// empty id so the sender expands it from the database.
		String toGroup = activity.getIntent().getStringExtra(Activity_Announcement.TO_GROUP);

		if(toGroup != null){
			collections.put(toGroup, "");
		}else{
			String toUsers = activity.getIntent().getStringExtra(Activity_Announcement.TO_USERS);
			if(toUsers != null){
				try {
					// The users extra is a JSON object of name to jabber id, for example
					// {"Ann":"ann@h1"} gives the entry Ann to ann@h1; if the JSON is malformed,
					// the error is logged and any entries already put are kept.
					JSONObject jo = new JSONObject(toUsers);
					Iterator keys = jo.keys();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						collections.put(key, jo.getString(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Requires txtview_users, which onCreateView creates before this callback runs.
		fillData();

		// The adapter shares the files list, so attachments added before a rebuild still appear.
		adapter = new AnnouncementAttachmentAdapter(activity);
		adapter.setFiles(files);
		adapter.setRecyclerView(recyclerView);
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Any exception from unregistering, for example when the receiver is not registered, is
		// ignored so that teardown carries on.
		try{
			activity.unregisterReceiver(receiver);
		}catch(Exception e){}
	}


	@Override
	public void updateAnnouncementProgressText(final String value) {
		// Posted to the UI thread so the overlay's text is changed there whichever thread calls
		// this; it relies on showLoadingView having already created the overlay.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingTransparentAlertView.setProgressText(value);
			}
		});
	}

	/**
	 * Only checked for null in onPostExecute: if it was never set, every send ends with the
	 * failure message.
	 */
	protected void setChatService(OutputMessengerChatService chatService){
		this.chatService = chatService;
	}

	private void fillData(){
		// Joins the keys with ", "; HashMap order is not insertion order, so Ann and Bob may show
		// as "Bob, Ann". An empty map gives empty text, which sendAnnouncement reports as missing
		// recipients.
		Iterator<Map.Entry<String, String>> iterator = collections.entrySet().iterator();
		Map.Entry<String, String> entry;
		String info = "";
		while(iterator.hasNext()){
			entry = iterator.next();
			if(info.isEmpty()){
				info += entry.getKey();
			}else{
				info += ", " + entry.getKey();
			}
		}
		txtview_users.setText(info);
	}
	
	/**
	 * Replaces all recipients with copies of the given entries and refreshes the label; nothing
	 * happens before onCreate has created the map.
	 */
	protected void setToCollections(HashMap<String, String> map){
		if(collections != null){
			collections.clear();
			collections.putAll(map);
			fillData();
		}
	}

	private void showMessage(String message){
		MessageBox messageBox = new MessageBox(activity);
		messageBox.hideTitleView();
		messageBox.setMessage(MessageBox.messageboxString(message));
		messageBox.setOkbutton(resources.getString(R.string.ok), null);
		messageBox.show();
	}
	/**
	 * Only the message text is tested, so text made only of spaces counts as content.
	 */
	protected boolean isContentEmpty(){
		return editBox_Text.getText().toString().isEmpty();
	}
	/**
	 * Discard closes the screen through the host listener; cancel just dismisses the dialog.
	 */
	protected void showConfirmationBox(){
		MessageBox messageBox = new MessageBox(activity);
		messageBox.hideTitleView();
		messageBox.setMessage(MessageBox.messageboxString(resources.getString(R.string.discard_announcement)));
		messageBox.setOkbutton(resources.getString(R.string.discard), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activityListener.close();
			}
		});
		messageBox.setCancelButton(resources.getString(R.string.cancel), null);
		messageBox.show();
	}
	/**
	 * Unlike showMessage, the text is shown as given, not passed through messageboxString, with a
	 * fixed "Ok" label.
	 */
	private void showInfo(String message){
		MessageBox messageBox = new MessageBox(activity);
		messageBox.hideTitleView();
		messageBox.setMessage(message);
		messageBox.setOkbutton("Ok", null);
		messageBox.show();
	}


	@Override
	public void onClick(View v) {
		// Compared by identity; any other view using this listener, here the receiver row, opens
		// the user picker.
		if(icon_send == v){
			sendAnnouncement();
		}else if(icon_attachment == v){
			Intent intent = app.getFileChooserIntent();
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			// EXTRA_ALLOW_MULTIPLE lets the chooser return several files; the host receives the
			// result under this request code.
			activityListener.open(intent, (short) IntentCode.REQUEST_CODE_ANNOUNCEMENT_ATTACHMENT);
		}else{
			// The current recipients are passed so the picker can start from them.
			Intent intent = new Intent(activity, Activity_Adduser.class);
			intent.putExtra("privalia.outputmessenger.collections", collections);
			activityListener.open(intent, (short) 35);
		}
	}
	
	private void sendAnnouncement(){
		// The checks run in order (recipient label, text, client present, connected and
		// authenticated), and the first failure shows its message and stops the send.
		if(txtview_users.getText().toString().isEmpty()){
			showMessage(resources.getString(R.string.please_specify_recipients));
		}else if(isContentEmpty()){
			showMessage(resources.getString(R.string.message_has_no_content));
		}else{
			if(app.client == null){
				showMessage(resources.getString(R.string.failed_to_send));
			}else{
				if(app.client.isConnected() && app.client.isAuthenticated()){
					// The task copies the text and the recipient map, so edits made while it runs
					// do not change this send.
					AsyncAnnouncement async = new AsyncAnnouncement(editBox_Text.getText().toString(), collections);
					async.execute();
				}else{
					showMessage(resources.getString(R.string.not_connected_to_server));
				}
			}
		}
	}

	protected void addAttachment(OUMFile attachment){
		// With five files the size is 5, which is not below 5, so the new file is refused.
		if(files.size() < MAX_ATTACHMENTS){
			files.add(attachment);
			adapter.refresh();
		} else {
			ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.maximum_5_attachments_only_supported));
		}
	}

	private void showLoadingView(){
		ActivityUtil.hideKeyboard(activity);
		loadingTransparentAlertView = new LoadingTransparentAlertView(activity);
		loadingTransparentAlertView.setProgressText(resources.getString(R.string.sending));
		// Swallow clicks so the views underneath stay inactive while sending
		loadingTransparentAlertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// -1 for width and height is MATCH_PARENT; added last, the overlay covers the whole
		// screen.
		parentlayout.addView(loadingTransparentAlertView, -1, -1);
		showloadingView = true;
	}

	private void initNavigationbar(){
		navbar = new Navigationbar(activity);
		navbar.setId(ID_NAVBAR);
		navbar.setTitle(resources.getString(R.string.announcement));
		parentlayout.addView(navbar);

		short buttonWidth = (short) resources.getDimension(R.dimen.navigationbar_buttons_width);
		
		params = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Send sits at the right edge and attachment sits just left of it through LEFT_OF ID_SEND,
		// so send must get its id first.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		icon_send = new IconView(activity, R.drawable.icon_send_white);
		icon_send.setLayoutParams(params);
		icon_send.setId(ID_SEND);
		icon_send.setOnClickListener(this);
		navbar.addView(icon_send);
		
		params = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF, ID_SEND);
		icon_attachment = new IconView(activity, R.drawable.icon_attachment);
		icon_attachment.setLayoutParams(params);
		icon_attachment.setOnClickListener(this);
		navbar.addView(icon_attachment);
	}

	private void initContainer(){
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
		scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(params);
		// Stretches the container to the viewport height so the MATCH_PARENT edit box fills the
		// space below the attachments.
		scrollView.setFillViewport(true);
		parentlayout.addView(scrollView);

		params =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout_container = new RelativeLayout(activity);
		layout_container.setLayoutParams(params);
		layout_container.setPadding(value_5, value_5, value_5, value_5);
		scrollView.addView(layout_container);
	}

	private void initToAddressPanel(){
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The whole row is clickable and opens the user picker; the label and the names sit side
		// by side in it.
		layout_to = new LinearLayout(activity);
		layout_to.setLayoutParams(params);
		layout_to.setId(ID_TO);
		layout_to.setBackgroundResource(R.drawable.list_selector_holo_light);
		layout_to.setOnClickListener(this);
		layout_container.addView(layout_to);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = value_5;
		params.leftMargin = value_5;
		txtview_to = new TextView(activity);
		txtview_to.setLayoutParams(params);
		txtview_to.setText(resources.getString(R.string.receiver));
		txtview_to.setTextColor(resources.getColor(R.color.colorAccent));
		txtview_to.setPadding(value_5, value_5, value_5, value_5);
		txtview_to.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		layout_to.addView(txtview_to);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = value_5;
		params.leftMargin = value_5;
		txtview_users = new TextView(activity);
		txtview_users.setLayoutParams(params);
		txtview_users.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
		txtview_users.setPadding(value_5, value_5, value_5, value_5);
		txtview_users.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		layout_to.addView(txtview_users);
	}

	private void initAttachmentList(){
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, ID_TO);
		params.topMargin = value_5;
		recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutParams(params);
		recyclerView.setId(ID_RECYCLERVIEW);
		// Lets RecyclerView skip re-measuring itself when its items change.
		recyclerView.setHasFixedSize(true);
		// Horizontal strip of attachments, reversed when rtl is set.
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, rtl));
		layout_container.addView(recyclerView);
	}

	private void initTextPanel(){
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_RECYCLERVIEW);
		params.topMargin = value_5;
		editBox_Text = new OMEditBox(activity);
		editBox_Text.setId(ID_TEXT);
		editBox_Text.setLayoutParams(params);
		editBox_Text.setHint(resources.getString(R.string.type_a_message));
		editBox_Text.setGravity(Gravity.TOP);
		// Multi-line text that capitalises the first letter of each sentence.
		editBox_Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		layout_container.addView(editBox_Text);
	}

	/**
	 * Expands the recipients into the servers map on a worker thread, then starts the writer on
	 * the UI thread.
	 */
	private class AsyncAnnouncement extends AsyncTask<Object, Object, Object>{
		/**
		 * Scratch fields reused by each saveToUsersCollection call.
		 */
		private String server = null;
		private String userid = null;
		private String userids = null;
		private HashMap<String, String > toCollections = null;
		/**
		 * Server name to a ';'-separated list of user names, for example h1 to "ann;bob".
		 */
		private HashMap<String, String > servers = null;

		private String announcementMsg = null;

		public AsyncAnnouncement(String announcementMsg, HashMap<String, String> collection){
			this.announcementMsg = announcementMsg;
			servers = new HashMap<>();
			toCollections = new HashMap<>();
			toCollections.putAll(collection);
		}
		
		@Override
		protected void onPreExecute(){
			showLoadingView();
		}
		@Override
		protected Object doInBackground(Object... params) {
			// Only the jabberid column is requested, so it is read at index 0.
			String[] warray = {"jabberid"};

			// "All" overrides every other entry: each user in the database is added.
			if(toCollections.containsKey("All")){
				Cursor cursor = dbAdapter.getAllUsers(warray);
				if(cursor.moveToFirst()){
					do{
						saveToUsersCollection(cursor.getString(0));
					}while (cursor.moveToNext());
				}
				cursor.close();
			}else{
				for(Map.Entry<String, String> entry : toCollections.entrySet()){
					String jabberid = entry.getValue();
					// An empty jabber id marks a user group
					if(jabberid.isEmpty()){
						// sqlEscapeString quotes the group name, so Sales becomes 'Sales' and a
						// quote inside a name cannot end the literal.
						Cursor cursor = dbAdapter.getUsers("usergroup = " + DatabaseUtils.sqlEscapeString(entry.getKey()), warray);
						if(cursor.moveToFirst()){
							do{
								saveToUsersCollection(cursor.getString(0));
							}while (cursor.moveToNext());
						}
						cursor.close();
					}else{
						// An id containing "conference" is treated as a room: its members are
						// added as full jabber ids, and the current user is left out.
						if(jabberid.contains("conference")){
							for(String user : app.getRoom(jabberid).getAllUserAsList()){
								if(!user.equals(dbAdapter.myuserid))
									saveToUsersCollection(XmppClient.makeFullJabberid(user));
							}
						}else{
							saveToUsersCollection(jabberid);
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// On success the overlay stays up and the writer reports progress through the
			// listener; without a chat service the overlay is removed and failure is shown.
			if(chatService != null){
				announcementWritter = new AnnouncementWritter(app, announcementMsg, servers, files);
				announcementWritter.listener_updateUI = Fragment_Announcement.this;
				announcementWritter.send();
			}else{
				parentlayout.removeView(loadingTransparentAlertView);
				showloadingView = false;
				showMessage(resources.getString(R.string.failed_to_send));
			}
		}

		// Groups user names per server as a ';'-separated list without duplicates
		private void saveToUsersCollection(String jabberid){
			// A jabber id with no server part falls back to the current user's server.
			server = StringUtils.parseServer(jabberid).trim();
			if(server.isEmpty()) server = StringUtils.parseServer(dbAdapter.myjabberid);
			if(servers.containsKey(server)){
				userid = StringUtils.parseName(jabberid);
				userids = servers.get(server);
				// Duplicates are dropped: adding ann@h1, bob@h1 and then ann@h1 again leaves h1 as
				// "ann;bob".
				if(!Arrays.asList(userids.split(";")).contains(userid)){
					servers.put(server, userids + ";" + userid);
				}
			}else{
				servers.put(server, StringUtils.parseName(jabberid));
			}
		}
	}
}
