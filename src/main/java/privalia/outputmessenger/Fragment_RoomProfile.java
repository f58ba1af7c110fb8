/*
 * Shows a group room's profile: avatar, name, participant count and member list. It also lets a
 * user whose role is not MEMBER rename the room, set or clear its photo, change member roles,
 * remove members and toggle admin-only chat. onActivityCreated finds the GroupChat from the
 * activity's intent and decides whether these editing controls appear. Each edit runs as a
 * background task behind a blocking progress dialog; on failure the task itself dismisses the
 * dialog, and on success refreshAll does, when the "RoomProfileRefreshMember" broadcast arrives.
 * Photo changes go from the picker or camera into a temp file, then through a crop activity into
 * file_roomphoto, which sendRoomPhotoToServer uploads with RoomPhotoUpload reporting back through
 * this fragment.
 */
package privalia.outputmessenger;

import adapters.GroupUsersRecyclerAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ActivityListener;

import chats.Chat;
import chats.GroupChat;
import chats.MemberInfo;
import chats.Role;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import dialogbox.ListDialogBox;

import dialogboxInterface.OnItemClickListener;

import general.FileType;
import general.FileUtils;
import general.IntentCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import xmpp.RoomAvatar;
import xmpp.RoomPhotoUpload;

/**
 * The fragment itself serves as the listener for the app bar, the FAB, the picker dialog, the
 * toolbar menu, the photo upload and the member adapter.
 */
public class Fragment_RoomProfile extends Fragment implements AdapterView.OnItemClickListener, AppBarLayout.OnOffsetChangedListener, View.OnClickListener,OnItemClickListener, RoomPhotoUpload.RoomPhotoUplodUI, GroupChat.MemberCallback, Toolbar.OnMenuItemClickListener{


	/**
	 * Tags stored in each MediaIntent; onListItemClick switches on them to decide how the chosen
	 * entry is handled.
	 */
	private final short FLAG_GALLERY = 1, FLAG_CAMERA = 2, FLAG_CLEAR = 3;
	/**
	 * Fixed prefix for the temp image files; getTempFile adds a timestamp and extension to it.
	 */
	private final String TEMP_NAME = "tswdgk";

	private MyApplication myApplication = null;

	private Activity activity = null;
	private Resources resources = null;

	private CollapsingToolbarLayout collapsingToolbarLayout = null;

	private GroupUsersRecyclerAdapter adapter_groupusers = null;

	private GroupChat groupChat = null;


	private PackageManager pm = null;

	/**
	 * True while the app bar has collapsed by 100 px or less; refreshAll uses it to decide whether
	 * the toolbar shows the title.
	 */
	private boolean appBarExpanded = false;

	private ActivityListener activityListener = null;

	private ProgressDialog progressDialog = null;

	/**
	 * Name of the most recent file from getTempFile; capturedPhoto uses it to find the camera
	 * output, and deleteTempFile deletes it.
	 */
	private String tmpfilename = null;

	/**
	 * A non-null value in either field marks an edit in progress; refreshAll dismisses the loading
	 * dialog only then, and clears both fields.
	 */
	private AsyncTask asyncTask = null;
	private CoroutineAsyncTask coroutineAsyncTask  = null;

	private AppBarLayout appBarLayout = null;
	private RecyclerView recyclerView = null;

	private ImageView imgview_avatar  = null;
	private TextView txtview_title 	  = null;
	private TextView txtview_subtitle = null;
	private Toolbar toolbar 		  = null;

	private FloatingActionButton fab_camera = null;

	private EditText editText = null;

	private ListDialogBox listDialogBox = null;

	/**
	 * Picker entries in the order ListDialogBox shows them, so a clicked position indexes this
	 * list directly. Only set on the editing path, by initializeImagePicker.
	 */
	private ArrayList<Fragment_UserInfo.MediaIntent> intents = null;

	/**
	 * Crop output and upload source; generateTempRoomPhoto gives it a new random name each time.
	 */
	private File file_roomphoto = null;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		resources = activity.getResources();
		myApplication = (MyApplication)activity.getApplication();
		// The hosting activity must implement ActivityListener, or this cast throws.
		activityListener = (ActivityListener)activity;


	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


		// Registered once per view lifetime and unregistered in onDestroyView.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Display Room Photo");
		intentFilter.addAction("RoomProfileRefreshMember");

		myApplication.registerMyReceiver(activity, receiver, intentFilter);

		View view = inflater.inflate(R.layout.layout_room_profile, container, false);

		collapsingToolbarLayout = (CollapsingToolbarLayout)view.findViewById(R.id.layout_room_profile);
		recyclerView  = (RecyclerView)view.findViewById(R.id.layout_room_profile_recyclerview);
		imgview_avatar  = (ImageView)view.findViewById(R.id.layout_room_profile_avatar);
		txtview_title  = (TextView)view.findViewById(R.id.layout_room_profile_title);
		txtview_subtitle  = (TextView)view.findViewById(R.id.layout_room_profile_subtitle);

		appBarLayout = (AppBarLayout)view.findViewById(R.id.layout_room_profile_appbar);

		toolbar = (Toolbar)view.findViewById(R.id.layout_room_profile_toolbar);

		fab_camera = (FloatingActionButton)view.findViewById(R.id.layout_room_profile_fab_camera);

		// With the collapsing title off, only the toolbar's own title and subtitle from
		// fillToolbar appear when the bar collapses.
		collapsingToolbarLayout.setTitleEnabled(false);

		appBarLayout.addOnOffsetChangedListener(this);
		fab_camera.setOnClickListener(this);

		txtview_title.setEllipsize(TextUtils.TruncateAt.END);
		txtview_subtitle.setEllipsize(TextUtils.TruncateAt.END);

		recyclerView.setHasFixedSize(true);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setNestedScrollingEnabled(true);

		return view;
	}


	/**
	 * Both calls swallow exceptions. groupChat is still null when onActivityCreated returned
	 * early, and unregistering can fail if the receiver isn't registered.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			activity.unregisterReceiver(receiver);
		}catch (Exception e){}
		try{
			groupChat.setActiveProfile(false);
		}catch (Exception e){}
	}

	/**
	 * Looks up the room in a fixed order: a chat by id, then a room by id, then the pending temp
	 * chat.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent intent = activity.getIntent();
		String chatId = intent.getStringExtra("privalia.outputmessenger.chatid");

		// Without a chat id the screen stays empty and groupChat stays null.
		if(chatId == null){
			return;
		}
		Chat findchat = myApplication.getChat(chatId);
		if(findchat != null){
			// A chat found under this id must be a GroupChat, or the cast throws.
			groupChat = (GroupChat)findchat;
		}else{
			groupChat = myApplication.getRoom(chatId);
		}

		if(groupChat == null){
			Chat obj = myApplication.getTempGChat();
			groupChat = (GroupChat)obj ;
			// Clears the temp chat so it is used only once.
			myApplication.setTempGChat(null);
		}

		// No room found: either button or cancelling the dialog closes the activity.
		if(groupChat == null){
			ActivityUtil.showDialog(activity , "Oops! Something went wrong. Please try again.", resources.getString(R.string.info),
					resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityListener.close();
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							activityListener.close();
						}
					});
			return;
		}

		adapter_groupusers = new GroupUsersRecyclerAdapter(activity, this, chatId, groupChat.isAdminOnlyChat());
		adapter_groupusers.setItems(groupChat.getUsersCollection());
		recyclerView.setAdapter(adapter_groupusers);

		fillPhoto();
		fillText();

		MemberInfo memberInfo = adapter_groupusers.getMember(groupChat.getTo());

		// Editing is allowed only for a non-group-chat room on the local server, where the member
		// found under groupChat.getTo() has a role other than MEMBER.
		if(!groupChat.isGroupChat() && memberInfo != null && memberInfo.role != Role.MEMBER && !groupChat.isRemoteServer()){

			initializeImagePicker();
			adapter_groupusers.setPermissionAllowed(true);

			toolbar.inflateMenu(R.menu.menu_oum_roomprofile);
			toolbar.setOnMenuItemClickListener(this);

		}else {

			// Clears the anchor before hiding, so the button is no longer positioned against the
			// app bar.
			final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab_camera.getLayoutParams();
			layoutParams.setAnchorId(View.NO_ID);
			fab_camera.setLayoutParams(layoutParams);
			fab_camera.hide();
			adapter_groupusers.setPermissionAllowed(false);

		}

		// Forces a fresh layout pass 200 ms later, after the adapter, texts and menu have been
		// set.
		collapsingToolbarLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				collapsingToolbarLayout.requestLayout();
			}
		}, 200L);

		// Paired with setActiveProfile(false) in onDestroyView.
		groupChat.setActiveProfile(true);

	}

	/**
	 * The only menu is the one inflated on the editing path, so any item opens the rename dialog,
	 * prefilled with the current name.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		showInput(groupChat.getName());

		return true;
	}


	/**
	 * verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses. At
	 * -150 the toolbar shows the name and the count; at -40 it is blanked because the large title
	 * is still visible.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

		int off = Math.abs(verticalOffset);

		if(off > 100){
			appBarExpanded = false;
			fillToolbar(groupChat.getName(), (int)groupChat.getGroupUserCount()+ " " + resources.getString(R.string.participants));
		}else{
			appBarExpanded = true;
			fillToolbar("", "");
		}
	}



	/**
	 * Only the FAB calls this. When compareToCurrentVersion returns 1 for "1.9.33", a dialog asks
	 * for a server update and the picker is not shown. listDialogBox exists only on the editing
	 * path, where the FAB stays visible.
	 */
	@Override
	public void onClick(View v) {


		if(myApplication.compareToCurrentVersion("1.9.33") == 1){
			ActivityUtil.showDialog(activity, "Please update your Output Messenger Server, latest version only support Set Picture to Room.", resources.getString(R.string.info));

			return;
		}

		listDialogBox.show();

	}


	@Override
	public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

		listDialogBox.dismiss();

		Fragment_UserInfo.MediaIntent mediaIntent = intents.get(position);

		switch (mediaIntent.flag){
			case FLAG_GALLERY:
				// Gallery picks come back under REQUEST_CODE_ROOM_PHOTO.
				activityListener.open(mediaIntent.intent, (short) IntentCode.REQUEST_CODE_ROOM_PHOTO);
				break;
			case FLAG_CAMERA:
				// Creates a new temp file and hands its URI to the camera with write permission,
				// so the photo lands there; tmpfilename keeps the name for capturedPhoto.
				File file = getTempFile("jpg");
				mediaIntent.intent.putExtra(MediaStore.EXTRA_OUTPUT, myApplication.fileUri(file));
				mediaIntent.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				activityListener.open(mediaIntent.intent, (short) IntentCode.REQUEST_CODE_ROOM_CAMERA);
				break;
			case FLAG_CLEAR:
				AsyncClearPhoto asyncClearPhoto = new AsyncClearPhoto();
				asyncClearPhoto.execute();
				// Stored so refreshAll dismisses the dialog when the refresh broadcast arrives.
				asyncTask = asyncClearPhoto;
		}
	}


	/**
	 * Called back by RoomPhotoUpload. Dialog work is posted with runOnUiThread, so these callbacks
	 * may come from any thread; temp files are removed first.
	 */
	@Override
	public void photoChanged() {

		clearAllTempFile();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingView();
			}
		});
	}

	@Override
	public void showMessage(final String message) {

		clearAllTempFile();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingView();
				ActivityUtil.showDialog(activity, message, resources.getString(R.string.info));
			}
		});

	}

	/**
	 * Shows the dialog that photoChanged or showMessage later dismisses.
	 */
	@Override
	public void uploadToServer() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingView();
			}
		});
	}


	/**
	 * Order of choice: a task chat gets a category icon; otherwise the bitmap cached under the
	 * photo key; otherwise a default icon by chat type. Icons use CENTER and keep their natural
	 * size, while a real photo is fit to the view. The "Display Room Photo" broadcast reruns this.
	 */
	private void fillPhoto(){

		RoomAvatar roomAvatar = RoomAvatar.getSharedInstance();

		if(groupChat.isTaskChat()){

			Bitmap bitmap = null;

			switch (groupChat.getChatCategory()){
				case Meeting:
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_calendar_meeting_large_white);
					break;
				default:
					bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_task_large_white);
			}

			imgview_avatar.setImageBitmap(bitmap);
			imgview_avatar.setScaleType(ImageView.ScaleType.CENTER);
			return;
		}


		Bitmap bitmap = roomAvatar.getBitmapFromCache(groupChat.getPhotoKey());

		if(bitmap != null){
			imgview_avatar.setImageBitmap(bitmap);
			imgview_avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return;
		}

		int resource = groupChat.isGroupChat() ? R.drawable.icon_gc_white_large : R.drawable.icon_chatroom_profile_white_;

		bitmap = BitmapFactory.decodeResource(resources, resource);
		imgview_avatar.setImageBitmap(bitmap);
		imgview_avatar.setScaleType(ImageView.ScaleType.CENTER);
	}


	private void fillText(){
		txtview_title.setText(groupChat.getName());
		// The count is cast to int, so 5 gives "5 " followed by the participants string.
		txtview_subtitle.setText((int)groupChat.getGroupUserCount()+ " " + resources.getString(R.string.participants));
	}

	private void fillToolbar(String title, String subtitle){
		toolbar.setTitle(title);
		toolbar.setSubtitle(subtitle);
	}


	/**
	 * Rereads members and texts, then broadcasts "UpateName" and "GroupChatCount" so other screens
	 * can update. The refresh broadcast also counts as completion of any pending edit.
	 */
	private void refreshAll(){

		adapter_groupusers.setItems(groupChat.getUsersCollection());
		adapter_groupusers.notifyDataSetChanged();

		fillText();

		if(appBarExpanded){
			fillToolbar("", "");
		}
		else{
			fillToolbar(groupChat.getName(), (int)groupChat.getGroupUserCount()+ " " + resources.getString(R.string.participants));
		}

		activity.sendBroadcast(new Intent("UpateName"));
		activity.sendBroadcast(new Intent("GroupChatCount"));

		if(asyncTask != null || coroutineAsyncTask != null){
			dismissLoadingView();
			asyncTask = null;
			coroutineAsyncTask = null;
		}
	}


	/**
	 * ProgressDialog.show already displays the dialog. Making it non-cancelable means only
	 * dismissLoadingView can remove it.
	 */
	protected void showLoadingView(){
		progressDialog = ProgressDialog.show(activity, null, resources.getString(R.string.please_wait_text));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected void dismissLoadingView(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Copies the picked file into a temp file and crops that copy into a new file_roomphoto. Any
	 * exception deletes both temp files.
	 */
	protected void pickedData(Intent data){

		FileUtils fileUtils = FileUtils.getInstance();

		File file = new File(fileUtils.getRealPathFromURI(data.getData()));

		try {

			generateTempRoomPhoto("jpg");
			File tempfile  = getTempFile("jpg");
			fileUtils.copyFile(file,  tempfile);
			cropImage(tempfile, file_roomphoto);
		}catch (Exception e){
			clearAllTempFile();
		}
	}


	/**
	 * Must follow the camera branch of onListItemClick, with no later getTempFile call, since
	 * tmpfilename must still name the camera's output.
	 */
	protected  void capturedPhoto(){

		File file = new File(myApplication.getTempFilePath(), tmpfilename);

		generateTempRoomPhoto("jpg");

		cropImage(file, file_roomphoto);

	}


	private void generateTempRoomPhoto(String extension){
		// Five random characters, upper-cased, plus the extension.
		file_roomphoto  = new File(myApplication.getTempFilePath(), Util.randomString(5).toUpperCase()+"."+extension);
	}

	private void deleteTempRoomPhoto(){
		if(file_roomphoto != null){
			file_roomphoto.delete();
		}
	}

	/**
	 * The name is the prefix, "_", current millis and the extension. An empty file is created if
	 * absent; an IOException is ignored, so the returned file may not exist.
	 */
	private File getTempFile(String extension){

		tmpfilename = TEMP_NAME + "_" + System.currentTimeMillis() + "." + extension;
		File mediaFile = new File(myApplication.getTempFilePath(), tmpfilename);

		if(!mediaFile.exists())
		{
			try {
				mediaFile.createNewFile();
			} catch (IOException e) {
			}
		}

		return mediaFile;
	}


	/**
	 * Deletes only the latest temp file, because each getTempFile overwrites tmpfilename.
	 */
	private void deleteTempFile(){

		File file = new File(myApplication.getTempFilePath(), tmpfilename);
		file.delete();
	}


	protected void clearAllTempFile(){
		deleteTempRoomPhoto();
		deleteTempFile();
	}


	protected void sendRoomPhotoToServer(){


		// When not authenticated, the prepared photo is discarded and the user is told the server
		// isn't connected.
		if(myApplication.client.isAuthenticated() == true){

			// Passes this fragment as the UI callback, so uploadToServer, photoChanged and
			// showMessage land here.
			RoomPhotoUpload roomPhotoUpload = new RoomPhotoUpload(myApplication,groupChat.getChatId(), file_roomphoto, this);
			roomPhotoUpload.execute();

		}else{
			clearAllTempFile();
			ActivityUtil.showDialog(activity, resources.getString(R.string.not_connected_to_server), resources.getString(R.string.info));
		}

	}


	/**
	 * Launches the system crop action for a 1:1 image of CROPSIZE by CROPSIZE, written to the
	 * target URI. return-data false means the result goes to the output URI, not into the returned
	 * intent. The target gets read and write grants for every activity that resolves the intent.
	 * The source gets them for "com.android.camera" and through the intent flags. The request code
	 * is 33.
	 */
	private void cropImage( File source, File target)
	{

		Uri sourceUri = myApplication.fileUri(source, activity);
		Uri targetUri = myApplication.fileUri(target, activity);

		activity.grantUriPermission("com.android.camera", sourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		String extension = Util.getExtension(target.getName());

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceUri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", MyApplication.CROPSIZE);
		intent.putExtra("outputY", MyApplication.CROPSIZE);

		// The output format follows the target's extension: JPEG for jpg, PNG otherwise.
		if(FileType.isJpg(extension)){
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		}else{
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		}
		intent.putExtra("return-data", false);

		List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, targetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		intent.putExtra("output", targetUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		activityListener.open(intent, (short) 33);

	}


	/**
	 * Copies the base intent and pins it to one resolved activity, so each list entry launches
	 * that app directly. The label and icon come from pm, so initializeImagePicker must set pm
	 * first.
	 */
	private Fragment_UserInfo.MediaIntent makeMediaIntent(Intent intent, ResolveInfo resolveInfo, short flag){

		Fragment_UserInfo.MediaIntent mediaIntent = new Fragment_UserInfo.MediaIntent(flag);

		mediaIntent.intent = new Intent(intent);
		ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		mediaIntent.intent.setComponent(componentName);

		ApplicationInfo ai = null;

		try {
			ai = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
			e.printStackTrace();
		}

		mediaIntent.name = pm.getApplicationLabel(ai);
		mediaIntent.drawable = pm.getApplicationIcon(ai);

		return mediaIntent;
	}


	/**
	 * The dialog closes on OK in every case. A trimmed name equal to the current one does nothing,
	 * e.g. "  Sales " against "Sales". Over 30 characters shows an error; otherwise, if
	 * authenticated, AsyncRoomName runs.
	 */
	private void showInput(String roomName){

		AlertDialog.Builder alert = new AlertDialog.Builder(myApplication.getMyDialogTheme(activity));

		final String name = roomName;

		alert.setTitle(resources.getString(R.string.room_name));

		alert.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String roomname = editText.getText().toString().trim();

				if(roomname.equals(name)){
					return;
				}

				if (roomname.length() > 30) {
					ActivityUtil.showDialog(activity, resources.getString(R.string.character_30_only_allowed), resources.getString(R.string.info), resources.getString(R.string.ok), null, null);
				}
				else {
					if(isAuthenticated()){
						AsyncRoomName asyncRoomName = new AsyncRoomName();
						asyncRoomName.execute(roomname);
						asyncTask = asyncRoomName;
					}
				}

			}
		});

		// The padding dimension is truncated to a short pixel value.
		final short padding = (short)resources.getDimension(R.dimen.value_5);
		FrameLayout container = new FrameLayout(activity);
		container.setPadding(padding,padding,padding,padding);

		editText = new EditText(activity);
		editText.setHint(resources.getString(R.string.enter_the_name));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setText(roomName);
		container.addView(editText, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		alert.setView(container);

		AlertDialog dialog = alert.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}


	/**
	 * Shows the not-connected dialog as a side effect when returning false.
	 */
	private boolean isAuthenticated(){
		if(myApplication.client.isAuthenticated() == false){
			ActivityUtil.showDialog(activity,  resources.getString(R.string.not_connected_to_server), resources.getString(R.string.info));
			return false;
		}
		return true;
	}


	/**
	 * Unused; picker clicks arrive through onListItemClick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Called by the member adapter. Each callback starts its task and stores it, so refreshAll can
	 * end the loading state.
	 */
	@Override
	public void saveRole(MemberInfo memberInfo, Role role_new) {

		if(isAuthenticated()){
			AsyncMemberRoleUpdate asyncMemberRoleUpdate = new AsyncMemberRoleUpdate();
			asyncMemberRoleUpdate.memberInfo = memberInfo;
			asyncMemberRoleUpdate.role_new = role_new;
			asyncMemberRoleUpdate.execute();
			asyncTask = asyncMemberRoleUpdate;
		}
	}

	@Override
	public void removeMember(MemberInfo memberInfo) {
		if(isAuthenticated()){
			AsyncMemberRemove asyncMemberRemove = new AsyncMemberRemove();
			asyncMemberRemove.execute(memberInfo);
			asyncTask = asyncMemberRemove;
		}
	}

	@Override
	public void saveAdminOnlyChat(boolean adminOnly) {

		if(isAuthenticated()){

			AsyncAdminOnlyChat asyncAdminOnlyChat = new AsyncAdminOnlyChat();
			asyncAdminOnlyChat.execute(adminOnly);
			// Stored in the coroutine field, which refreshAll checks just like asyncTask.
			coroutineAsyncTask = asyncAdminOnlyChat;
		}
	}


	/**
	 * Lists gallery apps first, then camera apps, with the clear entry last. Positions in the
	 * dialog match indexes in intents.
	 */
	private void initializeImagePicker(){

		intents = new ArrayList<>();
		pm = activity.getPackageManager();

		// Gallery
		Intent galeryintent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<ResolveInfo> lits_galery  = pm.queryIntentActivities(galeryintent, 0);
		for(ResolveInfo resolveInfo : lits_galery){

			intents.add(makeMediaIntent(galeryintent, resolveInfo, FLAG_GALLERY));
		}

		// Camera
		Intent camerintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> lits_camera  = pm.queryIntentActivities(camerintent, 0);
		for(ResolveInfo resolveInfo : lits_camera){
			intents.add(makeMediaIntent(camerintent, resolveInfo, FLAG_CAMERA));
		}

		// Clear
		Fragment_UserInfo.MediaIntent clear = new Fragment_UserInfo.MediaIntent(FLAG_CLEAR);
		clear.name =  resources.getString(R.string.clear_profile_photo);
		clear.drawable = resources.getDrawable(R.drawable.icon_clear_photo);
		intents.add(clear);

		Fragment_UserInfo.IntentAdapter intentAdapter = new Fragment_UserInfo.IntentAdapter(activity, intents);

		listDialogBox = new ListDialogBox(activity);
		listDialogBox.setTitle(resources.getString(R.string.change_room_photo));
		listDialogBox.setOnItemClickListener(this);
		listDialogBox.setAdapter(intentAdapter);

	}


	/**
	 * The filter admits only these two actions.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();

			switch (action){

				case "Display Room Photo":
					fillPhoto();
					break;

				case "RoomProfileRefreshMember":
					refreshAll();
					break;
			}
		}
	};


	/**
	 * Only failure is handled here. On success the dialog stays up until refreshAll runs on the
	 * refresh broadcast.
	 */
	private class AsyncRoomName extends AsyncTask<String, Void, Boolean>{


		@Override
		protected void onPreExecute() {
			showLoadingView();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String room_name = params[0];

			return groupChat.setRoomName(room_name);
		}

		@Override
		protected void onPostExecute(Boolean status) {

			if (status == false) {
				dismissLoadingView();
				ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.something_happened_please_try_again));
			}
		}
	}

	/**
	 * Reads memberInfo and role_new, which the caller sets before execute; the varargs are unused.
	 */
	private class AsyncMemberRoleUpdate extends AsyncTask<Object, Void, Boolean>{

		protected MemberInfo memberInfo = null;
		protected Role role_new = null;

		@Override
		protected void onPreExecute() {
			showLoadingView();
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			return groupChat.saveMember(memberInfo, role_new);
		}

		@Override
		protected void onPostExecute(Boolean status) {
			if (status == false) {
				dismissLoadingView();
				ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.something_happened_try_again));
			}
		}

	}


	private class AsyncMemberRemove extends AsyncTask<MemberInfo, Void, Boolean>{


		@Override
		protected void onPreExecute() {
			showLoadingView();
		}

		@Override
		protected Boolean doInBackground(MemberInfo... params) {

			MemberInfo memberInfo = params[0];

			return groupChat.removeMember(memberInfo);
		}

		@Override
		protected void onPostExecute(Boolean status) {

			if (status == false) {
				dismissLoadingView();
				ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.something_happened_please_try_again));
			}
		}
	}


	private class AsyncClearPhoto extends AsyncTask<String, Void, Boolean>{


		@Override
		protected void onPreExecute() {
			showLoadingView();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			return groupChat.clearRoomPhoto();
		}

		@Override
		protected void onPostExecute(Boolean status) {

			if (status == false) {
				dismissLoadingView();
				ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.something_happened_please_try_again));
			}
		}
	}


	/**
	 * Calls the base pre- and post-execute hooks before its own work.
	 */
	private class AsyncAdminOnlyChat extends CoroutineAsyncTask<Boolean, Integer, Boolean>{

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showLoadingView();
		}

		@Override
		public Boolean doInBackground(Boolean... params) {
			return groupChat.saveAdminOnlyChat(params[0]);
		}

		@Override
		public void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			if (!isSuccess) {
				dismissLoadingView();
				ActivityUtil.showToastMessageAsCenter(activity, resources.getString(R.string.something_happened_please_try_again));
			}
		}
	}
}
