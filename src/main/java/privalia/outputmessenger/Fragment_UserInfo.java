/*
 * Shows either the signed-in user's own profile or another user's profile as a list under a
 * navigation bar, with a spinner while data is being fetched. fillData resets the state and starts
 * an InfoThread in CHECK_INFO mode. That thread reads the personal message and a cursor over the
 * user's stored row, then posts the cursor to FillInfoHandler on the main thread. The handler
 * either asks the chat service for fresh info or fills the list from the row. Broadcasts caught by
 * InfoReceiver start a FILL_INFO reload, refresh photos or append device entries. A dialog offers
 * gallery, camera and clear-photo choices, and an AsyncTask saves edited email, mobile and title
 * to the server and then to the local database.
 */
package privalia.outputmessenger;

import adapters.UserInfoAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import callbacks.ActivityListener;
import callbacks.UserInfoCallback;

import circularprogressview.CircularProgressView;

import com.privalia.srimaxutility.ActivityUtil;

import database.DataBaseAdapter;

import dialogbox.ListBox;
import dialogbox.ListDialogBox;

import dialogboxInterface.OnItemClickListener;

import general.DeviceInfo;
import general.FileUtils;
import general.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import panel.IconView;
import panel.Navigationbar;
import panel.ParentLayout;

import userinterface.DeviceProfileView;
import userinterface.UserStatusHistoryView;

import xmpp.MyInfo;
import xmpp.OutputMessengerChatService;

/**
 * Serves as the adapter's callback, as the click listener for the photo dialog and as the click
 * listener for the status-history icon.
 */
public class Fragment_UserInfo extends Fragment implements UserInfoCallback, OnItemClickListener, View.OnClickListener {

	/**
	 * View ids for the two navigation bar icons; the device icon is placed LEFT_OF the
	 * status-history id.
	 */
	private final int ID_STATUS_HISTORY = R.id.util_id_3;
	private final int ID_DEVICE_PROFILE = R.id.util_id_4;
	/**
	 * Message codes for FillInfoHandler: FILL_INFO builds the list from the cursor, CHECK_INFO
	 * decides what to request from the chat service.
	 */
	private final short FILL_INFO 	= 0;
	private final short CHECK_INFO 	= 1;
	private final int ONE_HOUR = 3600000;
	/**
	 * Request codes handed to ActivityListener.open along with the gallery or camera intent.
	 */
	protected static final short CAMERA_CAPTURE = 31;
	protected static final short GALLERY = 32;
	protected static final short CROPED_IMAGE = 33;
	/**
	 * Values of MediaIntent.flag that onListItemClick switches on.
	 */
	private final short FLAG_GALLERY = 1;
	private final short FLAG_CAMERA = 2;
	private final short FLAG_CLEAR = 3;
	//A-Variables
	private MyApplication app = null;
	/**
	 * Injected through setChatService; while it is null, requestInfo and requestInfoOnly send
	 * nothing.
	 */
	private OutputMessengerChatService chatservice = null;
	private Resources resources = null;
	private DataBaseAdapter dbAdapter = null;
	//B-Infrastructure
	private Activity activity = null;
	private ParentLayout parentlayout = null;
	//C-Strings------
	private String jabberid = null;
	/**
	 * Local part of jabberid, used to match the jabber id carried by device broadcasts.
	 */
	private String userid 	= null;
	//D-Interfaces---
	private ActivityListener activitylistener = null;
	//E-Others-------
	private RelativeLayout.LayoutParams params = null;
	private InfoReceiver inforeceiver = null;
	//G-Arrays-------
	private ArrayList<Object> info = null;
	//H-Variables----
	private FillInfoHandler handler = null;
	/**
	 * The cursor from the most recent handler message, kept in a field so fillInfo can read it; it
	 * is closed once that message has been handled.
	 */
	private Cursor cursor_info = null;
	/**
	 * Written on the InfoThread and read by fillInfo on the main thread.
	 */
	private String psnlMsg = null;
	private boolean infoFilled = false;
	private ApplicationInfo ai = null;
	private PackageManager pm = null;
	/**
	 * Order of the dialog rows: gallery apps, then camera apps, then the clear entry;
	 * onListItemClick indexes this list by position.
	 */
	private ArrayList<MediaIntent> intents = null;
	//I-Components---
	private Navigationbar navbar = null;
	/**
	 * Id given to the navigation bar so the list can be laid out BELOW it.
	 */
	private final short ID_NAVBAR = 2;
	private IconView iconview_statushistory = null;
	private IconView iconDeviceProfile = null;
	private ListView listview = null;
	private UserInfoAdapter usrinfoadapter = null;
	private ListBox lst_avatar = null;
	private ListDialogBox listDialogBox = null;
	/**
	 * The same list object goes into the DeviceInfo pair, so devices the receiver adds appear once
	 * the adapter is notified.
	 */
	private ArrayList<DeviceInfo> deviceList = null;

	private CircularProgressView circularProgressView =  null;

	public Fragment_UserInfo() {

	}

	public void setChatService(OutputMessengerChatService chatservice) {
		this.chatservice = chatservice;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across configuration changes, so onCreate runs
		// once while onCreateView runs again and re-reads the activity.
		setRetainInstance(true);
		activity = getActivity();
		// The host activity must implement ActivityListener, otherwise this cast throws
		// ClassCastException.
		activitylistener = (ActivityListener) activity;
		app = (MyApplication) activity.getApplication();
		resources = getResources();
		dbAdapter = app.getDataBaseAdapter();
		info = new ArrayList<Object>();
		inforeceiver = new InfoReceiver();
		deviceList = new ArrayList<DeviceInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		activitylistener = (ActivityListener) activity;
		// Each view gets a new handler with viewDestroyed false; InfoThread reads the handler
		// field when it runs, so it posts to the current one.
		handler = new FillInfoHandler();
		parentlayout = new ParentLayout(activity);
		// The navigation bar has to be added with its id before the list is positioned below it;
		// the params field is replaced at each step.
		initnavigationbar();
		initListBox();
		//1----------
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
		// Inflated with no root, so its layout params are set explicitly on the next line.
		listview = (android.widget.ListView) inflater.inflate(R.layout.listview_empty, null);
		listview.setLayoutParams(params);
		listview.setDividerHeight(0);
		usrinfoadapter = new UserInfoAdapter(activity, info, this);
		listview.setAdapter(usrinfoadapter);
		parentlayout.addView(listview);

		//2----------
		int progress_size = (int) resources.getDimension(R.dimen.progress_spin_size);
		// The spinner is centred and starts animating, so it is shown until FillInfoHandler calls
		// showList.
		this.params = new RelativeLayout.LayoutParams(progress_size, progress_size);
		this.params.addRule(RelativeLayout.CENTER_IN_PARENT);

		circularProgressView = new CircularProgressView(this.activity );
		circularProgressView.setLayoutParams(this.params);
		circularProgressView.setIndeterminate(true);
		circularProgressView.setThickness((short) (int) this.resources.getDimension(R.dimen.value_4));
		circularProgressView.setColor(resources.getColor(R.color.colorAccent));
		circularProgressView.startAnimation();

		parentlayout.addView(circularProgressView);

		// Registered with every view creation and unregistered in onDestroyView.
		registerreceiver();
		return parentlayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must carry the jabber id under this key; if no arguments were set,
		// getArguments returns null and this line throws.
		String jabberid = getArguments().getString("privalia.outputmessenger.jabberid");
		fillData(jabberid);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listDialogBox.dismiss();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// any exception from it is swallowed here.
		try {
			unregisterreceiver();
		} catch (Exception e) {
		}
		// Queued CHECK_INFO or FILL_INFO messages then only close their cursor instead of running
		// fillInfo or showProgress against views that no longer exist.
		handler.viewDestroyed = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the status-history icon uses this listener. A plain user gets an info dialog when
		// the server hides status history.
		if (app.isUserRole() && app.hide_staushistory_iprange) {
			ActivityUtil.showDialog(activity, "Status history disabled in Output Messenger Server.",
					resources.getString(R.string.info), resources.getString(R.string.ok));
		} else {
			UserStatusHistoryView.show(app, (AppCompatActivity) activity, getArguments().getString("privalia.outputmessenger.jabberid"));
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	I.Register-Receiver    									 *
	 * 																								 *
	 *===============================================================================================*/
	private void registerreceiver() {
		IntentFilter intentfilter = new IntentFilter();
		// Photo changes, info updates and device reports are the three broadcasts InfoReceiver
		// handles.
		intentfilter.addAction("UserInfo_info");
		intentfilter.addAction("UserInfo_photo");
		intentfilter.addAction("UserInfo_Device");
		app.registerMyReceiver(activity, inforeceiver, intentfilter);
	}

	private void unregisterreceiver() {
		activity.unregisterReceiver(inforeceiver);
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	II.Show Profile   										 *
	 * 																								 *
	 *===============================================================================================*/
	protected void fillData(String jabberid) {
		// Both lists are cleared and the adapter notified first, so the previous profile
		// disappears at once.
		deviceList.clear();
		info.clear();
		usrinfoadapter.notifyDataSetChanged();
		this.jabberid = jabberid;
		this.userid = StringUtils.parseName(jabberid);
		iconDeviceProfile.setVisibility(View.VISIBLE);
		// The case-insensitive comparison with the own jabber id selects between the my-profile
		// mode and the other-user mode.
		if(jabberid.equalsIgnoreCase(dbAdapter.myjabberid)) {
			navbar.setTitle(resources.getString(R.string.my_profile));
			usrinfoadapter.setMyprofile(true);
		} else {
			navbar.setTitle(resources.getString(R.string.profile));
			usrinfoadapter.setMyprofile(false);
			// For members viewing someone else, the device icon is hidden.
			if(app.isMemberRole()) {
				iconDeviceProfile.setVisibility(View.GONE);
			}
		}
		// The thread starts itself in its constructor, so no start call is needed here.
		new InfoThread(CHECK_INFO);
	}

	/**
	 * Requires cursor_info to be positioned on a row, which FillInfoHandler ensures with
	 * moveToFirst. Rows are added in this order: jabberid, name, title, groupname, then the
	 * optional mobile, email and DeviceInfo rows.
	 */
	private void fillInfo() {
		showList();
		info.clear();
		info.add(jabberid);
		info.add(new Pair("name", cursor_info.getString(cursor_info.getColumnIndex("name"))));
		info.add(new Pair("title", cursor_info.getString(cursor_info.getColumnIndex("title"))));
		info.add(new Pair("groupname", cursor_info.getString(cursor_info.getColumnIndex("groupname"))));
		String mobileno = cursor_info.getString(cursor_info
				.getColumnIndex("mobile"));
		String email = cursor_info.getString(cursor_info
				.getColumnIndex("email"));
		usrinfoadapter.emailAddress = email;
		usrinfoadapter.mobileNo = mobileno;
		usrinfoadapter.title = cursor_info.getString(cursor_info.getColumnIndex("title"));

		// The own profile always gets its mobile and email rows, even when they are empty. For
		// another user, mobile "" and email "a@b" give only an email row.
		if(usrinfoadapter.isMyprofile()) {
			info.add(new Pair("mobile", mobileno));
		} else {
			if(!mobileno.isEmpty()) info.add(new Pair("mobile", mobileno));
		}
		if(usrinfoadapter.isMyprofile()) {
			info.add(new Pair("email", email));
		} else {
			if(!email.isEmpty()) info.add(new Pair("email", email));
		}
		if(usrinfoadapter.isMyprofile()) {
			info.add(new Pair("DeviceInfo", deviceList));
		} else {
			// A user with role "U" sees the device row for other profiles only when status history
			// is not hidden; every other role always sees it.
			if (app.MyRole.equals("U")) {
				if (!app.hide_staushistory_iprange) {
					info.add(new Pair("DeviceInfo", deviceList));
				}
			} else {
				info.add(new Pair("DeviceInfo", deviceList));
			}
		}
		usrinfoadapter.setPersonalMessage(psnlMsg);
		usrinfoadapter.notifyDataSetChanged();
	}

	/*
	 *No stored user info 	- requestuserinfo(true)
	 *Otherwise 			- requestuserinfo(false)
	 * */
	private void requestInfo(boolean isfirsttime) {
		// Hides the list behind the spinner before the request; the list comes back through an
		// UserInfo_info broadcast that leads to FILL_INFO.
		showProgress();
		if(chatservice != null) {
			chatservice.requestuserInfo(jabberid, isfirsttime);
		}
	}

	/**
	 * Same request as requestInfo, but the current view is left as it is.
	 */
	private void requestInfoOnly(boolean isfirsttime) {
		if(chatservice != null) {
			chatservice.requestuserInfo(jabberid, isfirsttime);
		}
	}

	/**
	 * showProgress and showList toggle between the two views and start or stop the spinner
	 * animation.
	 */
	private void showProgress() {

		this.circularProgressView.setIndeterminate(true);
		this.circularProgressView.startAnimation();
		this.listview.setVisibility(View.GONE);
		this.circularProgressView.setVisibility(View.VISIBLE);
	}

	private void showList() {

		this.circularProgressView.setIndeterminate(false);
		this.circularProgressView.stopAnimation();
		this.listview.setVisibility(View.VISIBLE);
		this.circularProgressView.setVisibility(View.GONE);
	}


	/*===============================================================================================*
	 * 																								 *
	 *  								 	Change Photo   											 *
	 * 																								 *
	 *===============================================================================================*/
	@Override
	public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog closes first; the position maps straight to intents, for example the last
		// position is always the clear entry.
		listDialogBox.dismiss();
		MediaIntent intent = intents.get(position);
		switch (intent.flag) {
			case FLAG_GALLERY : 	activitylistener.open(intent.intent, GALLERY); break;
			// The photo file is created here and its path stored in the application, and the
			// camera app is told to write to that file's URI with write permission granted.
			case FLAG_CAMERA : 		File file = FileUtils.getInstance().profilePhoto();
									app.setTakePhotoPath(file.getPath());
									intent.intent.putExtra(MediaStore.EXTRA_OUTPUT, app.fileUri(file));
									intent.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									activitylistener.open(intent.intent, CAMERA_CAPTURE);
									break;
			// Clearing sends the two broadcasts, evicts the cached bitmap for the own jabber id,
			// redraws the list and calls MyInfo.updateAvatar.
			case FLAG_CLEAR 	:	activity.sendBroadcast(new Intent("MyPHOTO"));
									activity.sendBroadcast(new Intent("AvatarClear"));
									app.removeBitmapToMemoryCache(dbAdapter.myjabberid);
									usrinfoadapter.notifyDataSetChanged();
									MyInfo.updateAvatar();
			default 		:		break;
		}
	}

	@Override
	public void chooseProfileImage() {
		// When the server has disabled profile picture changes, an info dialog is shown instead of
		// the chooser.
		if (app.changeProfilePic) {
			listDialogBox.show();
		} else {
			ActivityUtil.showDialog(activity, "'Change profile picture' disabled in Output Messenger Server.",
					resources.getString(R.string.info), resources.getString(R.string.ok));
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	Edit Info   											 *
	 * 																								 *
	 *===============================================================================================*/
	@Override
	public void editPersonalMessage() {
		// Opens the edit screen in the settings container, passing the stored personal message as
		// its argument.
		Fragment_Edit frag = new Fragment_Edit();
		Bundle bundle = new Bundle();
		bundle.putString("privalia.outputmessenger.editmessage", dbAdapter.personalmsg);
		frag.setArguments(bundle);
		activitylistener.showFragment(frag, true, R.id.settings_container);
	}

	@Override
	public void updateEmailAndMobile(String email, String mobile, String title) {
		// A new task is created for each call, because an AsyncTask can be executed only once.
		new MyProfileUpdateTask(email, mobile,title).execute();
	}

	/**
	 * Holds a non-cancelable progress dialog while the server call runs in the background, then
	 * reports failure with a toast.
	 */
	private class MyProfileUpdateTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog = null;
		private String email = null;
		private String mobile = null;
		private String title = null;

		public MyProfileUpdateTask(String email, String mobile, String title) {
			this.email = email;
			this.mobile = mobile;
			this.title=title;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, null, "Updating . . . ");
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Requires chatservice to be set. The local row is updated only after the server
			// accepts the change, and it is keyed by the local part of the jabber id.
			if(chatservice.updateEmailAndMobile(email, mobile,title)) {
				ContentValues values = new ContentValues();
				values.put("email", email);
				values.put("mobile", mobile);
				values.put("title", title);
				dbAdapter.updateUserInfo(values, StringUtils.parseName(jabberid));
				// The reload goes through the handler, so the list is rebuilt on the main thread.
				new InfoThread(FILL_INFO);
				return true;
			}
			return false;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if(!result) ActivityUtil.showToast(activity, "Failed to update,Please try again!");
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	Initiate 												 *
	 * 																								 *
	 *===============================================================================================*/
	private void initnavigationbar() {
		// The id is set before the children are added, so the list and the icons can be placed
		// relative to the bar.
		this.navbar = new Navigationbar(this.activity);
		this.navbar.setId(ID_NAVBAR);
		this.parentlayout.addView(this.navbar);

		int param_size = (int) this.resources.getDimension(R.dimen.navigationbar_buttons_width);
		this.params = new RelativeLayout.LayoutParams(param_size, param_size);
		// The status-history icon sits at the right edge and the device icon sits to its left.
		this.params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		this.iconview_statushistory = new IconView(this.activity, R.drawable.icon_statushistory_white);
		this.iconview_statushistory.setId(ID_STATUS_HISTORY);
		this.iconview_statushistory.setLayoutParams(this.params);
		this.iconview_statushistory.setOnClickListener(this);
		this.navbar.addView(this.iconview_statushistory);

		this.params = new RelativeLayout.LayoutParams(param_size, param_size);
		this.params.addRule(RelativeLayout.LEFT_OF, ID_STATUS_HISTORY);

		this.iconDeviceProfile = new IconView(this.activity, R.drawable.icon_devices);
		this.iconDeviceProfile.setId(ID_DEVICE_PROFILE);
		this.iconDeviceProfile.setLayoutParams(this.params);
		// Opens the device profile for the jabber id in the fragment arguments, not for the field,
		// at the moment of the click.
		this.iconDeviceProfile.setOnClickListener(view -> DeviceProfileView.show(app, (AppCompatActivity ) activity, getArguments().getString("privalia.outputmessenger.jabberid")));
		this.navbar.addView(iconDeviceProfile);
	}

	private void initListBox() {
		// chooseProfileImage shows listDialogBox; both list views get adapters over the same
		// intents list.
		lst_avatar = new ListBox(activity, false, true);
		lst_avatar.setListTitle("Change Profile Photo");
		lst_avatar.setOnItemClickListener(this);
		Intent intent = null;
		intents = new ArrayList<MediaIntent>();
		pm = activity.getPackageManager();
		// Every activity that resolves the gallery pick intent becomes its own explicit entry.
		intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		for(ResolveInfo re : list)
			intents.add(makeMediaIntent(intent, re, FLAG_GALLERY));

		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		list = pm.queryIntentActivities(intent, 0);

		for(ResolveInfo re : list)
			intents.add(makeMediaIntent(intent, re, FLAG_CAMERA));

		// The clear entry carries no intent; onListItemClick handles it without launching
		// anything.
		MediaIntent mediaintent = new MediaIntent(FLAG_CLEAR);
		mediaintent.name = resources.getString(R.string.clear_profile_photo);
		mediaintent.drawable = resources.getDrawable(R.drawable.icon_clear_photo);
		intents.add(mediaintent);

		lst_avatar.setListAdapter(new IntentAdapter(activity, intents));
		listDialogBox = new ListDialogBox(activity);
		listDialogBox.setTitle(resources.getString(R.string.change_profile_photo));
		listDialogBox.setOnItemClickListener(this);
		listDialogBox.setAdapter(new IntentAdapter(activity, intents));
	}

	/**
	 * Copies the base intent so that each entry can point at its own component, then takes the
	 * label and icon from the package's ApplicationInfo.
	 */
	private MediaIntent makeMediaIntent(Intent intent, ResolveInfo info, short flag) {
		MediaIntent mintent = new MediaIntent(flag);
		mintent.intent = new Intent(intent);
		mintent.intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		try {
			ai = pm.getApplicationInfo(info.activityInfo.packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mintent.name = pm.getApplicationLabel(ai);
		mintent.drawable = pm.getApplicationIcon(ai);
		return mintent;
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	Threads   												 *
	 * 																								 *
	 *===============================================================================================*/
	private class InfoThread extends Thread {

		/**
		 * Message code posted with the cursor: FILL_INFO or CHECK_INFO.
		 */
		private short what = 0;

		public InfoThread(short what) {
			this.what = what;
			start();
		}

		@Override
		public void run() {
			// psnlMsg is assigned before the message is sent, so fillInfo reads the value from
			// this run.
			psnlMsg = dbAdapter.getPersonalMessage(jabberid);
			Cursor cursor = dbAdapter.getUserInfo(StringUtils.parseName(jabberid));
			// sendMessage returns false when the looper is exiting; the cursor is closed here
			// because no handler will receive it.
			if(!handler.sendMessage(handler.obtainMessage(what, cursor)))
				cursor.close();
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	Receiver 												 *
	 * 																								 *
	 *===============================================================================================*/
	private class InfoReceiver extends BroadcastReceiver {

		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Photo broadcasts only redraw the list, while info broadcasts reload it only when
			// their jabber id matches this profile, ignoring case.
			action = intent.getAction();
			if(action.equalsIgnoreCase("UserInfo_photo")) {
				 usrinfoadapter.notifyDataSetChanged();
			} else if(action.equalsIgnoreCase("UserInfo_info")) {
				if(jabberid.equalsIgnoreCase(intent.getStringExtra("xmpp.jabberid")))
					new InfoThread(FILL_INFO);
			} else if(action.equals("UserInfo_Device")) {
				String jabberid = intent.getStringExtra("xmpp.jabberid");
				// The extra may be missing; only reports whose local part equals userid are used.
				if(jabberid != null && StringUtils.parseName(jabberid).equals(userid)) {

					String deviceinfo = intent.getStringExtra("privalia.outputmessenger.deviceinfo");
					String latAndLong = intent.getStringExtra("privalia.outputmessenger.devicelocation");

					if(deviceinfo != null) {
						DeviceInfo deviceInfo = new DeviceInfo(deviceinfo);
						deviceInfo.setLatitudeAndLongitude(latAndLong);
						boolean isExists = false;
						// Duplicates are detected by dialog message, and only on the own profile;
						// for other users every report is appended.
						if(usrinfoadapter.isMyprofile()) {
							for (DeviceInfo listDevice : deviceList){
								if (deviceInfo.getDialogMessage().equals(listDevice.getDialogMessage())) {
									isExists = true;
									break;
								}
							}
						}
						if (!isExists) {
							deviceList.add(deviceInfo);
							usrinfoadapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	Handler 												 *
	 * 																									*
	 *===============================================================================================*/
	private class FillInfoHandler extends Handler {

		/**
		 * Set by onDestroyView; messages that arrive afterwards only close their cursor.
		 */
		private boolean viewDestroyed = false;

		@Override
		public void handleMessage(Message msg) {
			cursor_info = (Cursor) msg.obj;
			if(viewDestroyed) {
				cursor_info.close();
				return;
			}
			switch (msg.what) {
			// When there is no row, nothing is filled and the spinner stays as it was.
			case FILL_INFO : 	if(cursor_info.moveToFirst()) fillInfo();  //From User_info table
								cursor_info.close();
								break;

			// No row leads to requestInfo(true). A row with a null name leads to
			// requestInfo(false) with the spinner shown. A row with a name leads to
			// requestInfoOnly(false) and no spinner.
			case CHECK_INFO : 	if(cursor_info.moveToFirst()) {
									if(cursor_info.getString(cursor_info.getColumnIndex("name")) == null)
										requestInfo(false);
									else
										requestInfoOnly(false);
								} else {
									requestInfo(true);
								}
								cursor_info.close();
								break;
			}
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	MediaIntent 											 *
	 * 																									*
	 *===============================================================================================*/
	public static class MediaIntent {

		protected CharSequence name = null;
		protected Drawable drawable = null;
		protected Intent intent = null;
		protected short flag = 0;

		public MediaIntent(short flag) {
			this.flag = flag;
		}
	}

	/*===============================================================================================*
	 * 																								 *
	 *  								 	IntentAdapter 											 *
	 * 																									*
	 *===============================================================================================*/
	public static class IntentAdapter extends BaseAdapter {

		private ArrayList<MediaIntent> items = null;
		private LayoutInflater inflater = null;
		private ViewHolder holder = null;
		private MediaIntent mediaintent = null;

		public IntentAdapter(Context context, ArrayList<MediaIntent> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MediaIntent getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id because the list is fixed once it is built.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and tagged with a holder, and recycled rows reuse their tag,
			// so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.popup_row, parent, false);
				holder = new ViewHolder();
				holder.textview = (TextView) convertView.findViewById(R.id.popup_row_textview);
				holder.imageview = (ImageView) convertView.findViewById(R.id.popup_row_imageview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			mediaintent = getItem(position);
			holder.textview.setText(mediaintent.name);
			holder.imageview.setImageDrawable(mediaintent.drawable);
			return convertView;
		}

		private class ViewHolder {
			protected TextView textview = null;
			protected ImageView imageview = null;
		}
	}

}
