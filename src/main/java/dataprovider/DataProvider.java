/*
 * Acts as the single access point that task, drive, leave, reminder and photo screens use to reach
 * the messenger's shared state, always through MyApplication.appInstance, so that instance must
 * exist before any call. Lookup methods read rooms, users and avatars from the database adapter or
 * the in-memory GroupChat objects and turn them into TaskUser or DriveSharedUser lists. Network
 * methods build a custom XMPP Message, register a PacketCollector keyed on the message's packet
 * id, send it, and block the calling thread for up to the timeout. Those methods report the
 * outcome as a map whose "success" code and "result" text the caller must interpret. Reminder
 * alarms, attachment transfers, drive file transfers and leave settings are handed on to the
 * relevant singletons.
 */
package dataprovider;

import alarm.ReminderReceiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import calendar.CalendarSettings;

import chats.GroupChat;
import chats.MemberInfo;

import com.privalia.outputdrive.database.model.DriveFileLocal;
import com.privalia.outputdrive.model.DriveFile;
import com.privalia.outputdrive.model.DriveSharedUser;
import com.privalia.outputtaskkotlinlib.classmodel.Approver;
import com.privalia.outputtaskkotlinlib.classmodel.Attachment;
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser;
import com.privalia.outputtaskkotlinlib.ui.calendar.Holiday;
import com.privalia.srimaxutility.Result;
import com.privalia.srimaxutility.PrivaliaStringUtils;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import leave.LeaveSettingsHandler;
import leave.NotifyUser;

import notes.Reminder;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.VCardListener;
import org.json.JSONArray;

import outputtask.TaskChatUpdate;

import privalia.outputmessenger.ActivityPhotoViewer;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import timer.Watcher;

import xmpp.DriveFileDownloadHandler;
import xmpp.DriveFileUploadHandler;
import xmpp.EventAttachmentHandler;
import xmpp.RoomAvatar;
import xmpp.XmppClient;
import xmpp.notes.NotesHandler;
import xmpp.notes.ReminderSeenListener;

public class DataProvider {

	/**
	 * 20 × 1000 = 20000 ms, the wait used for server replies.
	 */
	private  long TIMEOUT_20SEC = (long) (20 * 1000);

	/**
	 * Used as the "result" text by the drive request methods when no reply arrives within the
	 * timeout; sendTaskDetail does not use it and leaves "result" unset in that case.
	 */
	private String txtResponseTimeOut = "Response TimeOut";

	/**
	 * Reads only the "name" column of every stored room, sorted by name, and returns an empty list
	 * when no rooms are stored.
	 */
	public ArrayList<String> getRoomNames(){
		DataBaseAdapter dbAdapter = MyApplication.appInstance.getDataBaseAdapter();
		Cursor c = dbAdapter.getAllRooms(new String[]{"name"},"name");
		ArrayList<String> listRoomNames = new ArrayList<>();
		// moveToFirst returns false on an empty cursor; without this guard the do-while body would
		// call getString on a cursor with no current row.
		if(c.moveToFirst()){
			do{
				listRoomNames.add(c.getString(0));
			} while(c.moveToNext());
		}
		c.close();
		return listRoomNames;
	}

	/**
	 * Maps room name to room key in name order. Because a LinkedHashMap is used, a repeated name
	 * keeps its first position but takes the key of the later row. For example, rows ("Dev","k1")
	 * and ("Dev","k2") yield a single entry, "Dev" → "k2".
	 */
	public Map<String, String> getAllRoomNameAndKey() {
		DataBaseAdapter dbAdapter = MyApplication.appInstance.getDataBaseAdapter();
		String orderClause = "name";
		String[] columnNames = new String[]{"name","key"};
		Cursor c = dbAdapter.getAllRooms(columnNames,orderClause);
		Map<String,String> roomNameAndKeys = new LinkedHashMap<String, String>();
		if(c.moveToFirst()){
			do{
				roomNameAndKeys.put(c.getString(0),c.getString(1));
			} while(c.moveToNext());
		}
		c.close();
		return roomNameAndKeys;
	}

	/**
	 * Does not update anything itself: it wraps the task ids in a TaskChatUpdate and queues it on
	 * the Watcher singleton, then returns at once.
	 */
	public void updateTaskChat(ArrayList<Long> arrTasks){
		Log.v("DataProvider","UpdateTaskChat Called");
		TaskChatUpdate b = new TaskChatUpdate(MyApplication.appInstance,arrTasks);
		Watcher.getInstance().add(b);
	}


	/**
	 * Resolves a display name in three steps: the signed-in user's own display name, then the name
	 * stored in the local database, and, only when that is empty, a blocking vCard fetch from the
	 * server. The last step can stall the caller for as long as the vCard load takes.
	 */
	public String getName(String userid) {
		DataBaseAdapter dbAdatper = MyApplication.appInstance.getDataBaseAdapter();
		if(dbAdatper.myuserid.equals(userid)) {
			return MyApplication.appInstance.getMyDisplayName();
		}
		String name = dbAdatper.getNameFromUserid(userid);
		// Relies on getNameFromUserid returning a non-null string for unknown users; an empty
		// value is the signal to ask the server.
		if(name.isEmpty()) {
			return fetchUserNameAndAvatar(userid);
		}
		return name;
	}

	public Bitmap getAvatar(String userid) {
		MyApplication application = MyApplication.appInstance;
		return application.getAvatar(userid);
	}

	/**
	 * Looks up the avatar under the signed-in user's id from the database adapter, using the same
	 * cache as getAvatar.
	 */
	public Bitmap getMyAvatar() {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		return application.getAvatar(dataBaseAdapter.myuserid);
	}

	public String getMyUserid() {
		DataBaseAdapter dataBaseAdapter = MyApplication.appInstance.getDataBaseAdapter();
		return dataBaseAdapter.myuserid;
	}

	/**
	 * Returns the client's static default server constant, not the address of the live connection.
	 */
	public String getMyServerAddress() {
		return XmppClient.DEFAULT_SERVER;
	}

	public Bitmap getCommonAvatar() {
		MyApplication application = MyApplication.appInstance;
		return application.getCommonAvatar();
	}

	/**
	 * Decodes the group icon resource again on every call; nothing caches the bitmap here, unlike
	 * getCommonAvatar, which comes from the application.
	 */
	public Bitmap getDepartmentAvatar() {
		MyApplication application = MyApplication.appInstance;
		return BitmapFactory.decodeResource(application.getResources(),R.drawable.icon_gc);
	}

	/**
	 * Tries three sources in order: the RoomAvatar memory cache keyed by the room's photo key,
	 * then RoomAvatar.getBitmap for that key and room, and finally the bundled chat-room icon. A
	 * room not loaded in the application goes straight to the icon.
	 */
	public Bitmap getRoomAvatar(String roombarejid) {
		MyApplication application = MyApplication.appInstance;
		Bitmap bmp = null;
		GroupChat gc = application.getRoom(roombarejid);
		if(gc!=null) {
			RoomAvatar rmAvatar = RoomAvatar.getSharedInstance();
			bmp = rmAvatar.getBitmapFromCache(gc.getPhotoKey());
			if(bmp==null) {
				bmp = rmAvatar.getBitmap(gc.getPhotoKey(),roombarejid);
			}
		}
		if(bmp==null) {
			bmp = BitmapFactory.decodeResource(application.getResources(),R.drawable.icon_chatroom);
		}
		return bmp;
	}

	/**
	 * Builds one TaskUser per member of the loaded room, in the iteration order of the room's
	 * member map. The display name is the resource part of the member key, so a key such as
	 * "room@conference/alice" yields "alice". The user id comes from MemberInfo. An unknown room
	 * gives an empty list.
	 */
	public ArrayList<TaskUser> getRoomUser(String roombarejid){
		MyApplication application = MyApplication.appInstance;
		ArrayList<TaskUser> listUser = new ArrayList<>();
		GroupChat gc = application.getRoom(roombarejid);
		if(gc!=null){
			Map<String,MemberInfo> hMap = gc.getUsersCollection();
			for(Map.Entry<String,MemberInfo> e : hMap.entrySet()){
				String jid = e.getKey();
				jid = StringUtils.parseResource(jid);
				MemberInfo mInfo = e.getValue();
				TaskUser tuser = new TaskUser();
				tuser.setName(jid);
				tuser.setUserid(mInfo.userid);
				Bitmap photo = application.getAvatar(tuser.getUserid());
				tuser.setBmp_avatar(photo);
				listUser.add(tuser);
			}
		}
		return listUser;
	}

	/**
	 * Prefers the live GroupChat name. Only when the room is not loaded does it query the
	 * database, and it returns "" if neither source has the room.
	 */
	public String getRoomName(String roombarejid){
		MyApplication application = MyApplication.appInstance;
		String roomName = "";
		GroupChat gc = application.getRoom(roombarejid);
		if(gc!=null){
			roomName = gc.getName();
		}else{
			DataBaseAdapter dbAdapter = application.getDataBaseAdapter();
			Cursor c = dbAdapter.getRoom(roombarejid,new String[]{"name"});
			if(c.moveToFirst()) {
				roomName = c.getString(0);
			}
			c.close();
		}
		return roomName;
	}

	public ArrayList<TaskUser> getAllTaskUser() {
		return getAllTaskUser(true);
	}

	/**
	 * Lists every user row from the database with its cached avatar. When includeMe is true, it
	 * appends the signed-in user last, using the application's display name rather than any
	 * database name. The no-argument overload passes true.
	 */
	public ArrayList<TaskUser> getAllTaskUser(boolean includeMe) {
		MyApplication application = MyApplication.appInstance;
		ArrayList<TaskUser> listUser = new ArrayList<>();
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		Cursor c = dataBaseAdapter.getAllUsers(new String[]{"userid","name"});
		if(c.moveToFirst()){
			do{
				TaskUser tuser = new TaskUser();
				tuser.setUserid(c.getString(0));
				tuser.setName(c.getString(1));
				Bitmap photo = application.getAvatar(tuser.getUserid());
				tuser.setBmp_avatar(photo);
				listUser.add(tuser);
			}while(c.moveToNext());
		}
		c.close();

		if(includeMe) {
			TaskUser tuser = new TaskUser();
			tuser.setUserid(dataBaseAdapter.myuserid);
			tuser.setName(application.getMyDisplayName());
			Bitmap photo = application.getAvatar(dataBaseAdapter.myuserid);
			tuser.setBmp_avatar(photo);
			listUser.add(tuser);
		}
		return listUser;
	}

	/**
	 * Builds the same self entry that getAllTaskUser appends, for callers that need only the
	 * signed-in user.
	 */
	public TaskUser getMyAsTaskUser() {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dbAdapter = application.getDataBaseAdapter();
		TaskUser tuser = new TaskUser();
		tuser.setUserid(dbAdapter.myuserid);
		tuser.setName(application.getMyDisplayName());
		Bitmap photo = application.getAvatar(dbAdapter.myuserid);
		tuser.setBmp_avatar(photo);
		return tuser;
	}

	/**
	 * Produces one TaskUser per department row, typed "D" and with no user id, so callers can tell
	 * departments from people by type. Every entry gets the department icon, white or normal
	 * according to the night-mode boolean resource.
	 */
	public ArrayList<TaskUser> getAllDepartment(){
		MyApplication application = MyApplication.appInstance;
		ArrayList<TaskUser> listGroup = new ArrayList<>();
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		Cursor c = dataBaseAdapter.getAllGroups();
		if(c.moveToFirst()){
			// The column index and the night-mode flag are read once, inside the non-empty branch,
			// and reused for every row.
			short pos = (short) c.getColumnIndex("groupname");
			boolean isNightMode = application.getResources().getBoolean(R.bool.nightmode);
			do{
				TaskUser listTUser = new TaskUser();
				listTUser.setName(c.getString(pos));
				listTUser.setType("D");
				if(isNightMode) {
					listTUser.setBmp_avatar(BitmapFactory.decodeResource(MyApplication.appInstance.getResources(),R.drawable.icon_gc_white));
				} else {
					listTUser.setBmp_avatar(BitmapFactory.decodeResource(MyApplication.appInstance.getResources(),R.drawable.icon_gc));
				}
				listGroup.add(listTUser);
			}while(c.moveToNext());
		}
		c.close();
		return listGroup;
	}

	/**
	 * Loads the user's vCard synchronously over the current connection and returns its nickname.
	 * It returns "" when the load throws or the card has no nickname. Any avatar bytes in the card
	 * are decoded and force-added to the application's memory cache under the user id.
	 */
	public String fetchUserNameAndAvatar(final String userid) {
		final MyApplication application = MyApplication.appInstance;
		VCardListener vCardListener = new VCardListener() {
			// Runs when the vCard arrives; a card with no photo leaves the avatar cache untouched.
			public void vCardreceived(VCard v){
				byte[] photo = v.getAvatar();
				if(photo!=null) {
					Bitmap bmpAvatar = BitmapFactory.decodeByteArray(photo,0,photo.length);
					application.forceAddToMemoryCache(userid,bmpAvatar);
				}
			}
		};

		VCard vCard = new VCard(vCardListener);
		ArrayList<String> listSavedFields = new ArrayList<>();
		listSavedFields.add("GROUPNAME");
		listSavedFields.add("EMAIL");
		listSavedFields.add("MOBILE_PHONE");
		listSavedFields.add("GENDER");
		listSavedFields.add("HOSTIP");
		listSavedFields.add("HOSTNAME");
		listSavedFields.add("PHOTOKEY");
		listSavedFields.add("USERNAME");
		// Converts the plain user id to a jid through the live client, so application.client must
		// be set before this runs.
		String jid = application.client.jidFromUserid(userid);
		try {
			vCard.load(application.client.getConnection(), jid);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		String name = vCard.getNickName();
		if(name==null) {
			return "";
		}
		return name;
	}

	/**
	 * A user counts as restricted exactly when the database adapter does not report them as an
	 * update user.
	 */
	public boolean isRestrictedUser(String userid){
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		boolean isRestrictedUser = false;
		isRestrictedUser = !dataBaseAdapter.isUpdateUser(userid);
		return isRestrictedUser;
	}

	/**
	 * Returns the reminder's date string only while the reminder exists and has not expired; a
	 * missing or expired reminder yields "".
	 */
	public String getReminderDate(String remindername) {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		Reminder reminder = dataBaseAdapter.getReminder(remindername);
		String reminderdate="";
		if(reminder!=null) {
			if(!reminder.isReminderExpired()) {
				reminderdate = reminder.getReminderUTFDate();
			}
		}
		return reminderdate;
	}

	/**
	 * Deleting a name with no stored reminder does nothing.
	 */
	public void deleteReminder(String remindername) {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		Reminder reminder = dataBaseAdapter.getReminder(remindername);
		if(reminder!=null) {
			reminder.deleteReminder();
		}
	}

	/**
	 * Upserts a reminder by name. An existing reminder keeps its original owner and only gets a
	 * new title and date. A new one is created with the given owner and task id. In both cases the
	 * message id is stored in local_taskid, source and taskid are overwritten, and saveReminder
	 * persists the result.
	 */
	public void saveReminder(String remindername,String owner,String reminderdate,String title,String messageid,String source,long taskid) {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		Reminder reminder = dataBaseAdapter.getReminder(remindername);
		if(reminder!=null) {
			reminder.title = title;
			reminder.setReminderDate(reminderdate);
		} else {
			reminder = new Reminder(application,remindername,taskid, owner);
			reminder.title = title;
			reminder.setReminderDate(reminderdate);
		}
		reminder.local_taskid = messageid;
		reminder.source = source;
		reminder.taskid = taskid;
		reminder.saveReminder();
	}

   /**
    * Delegates a full notes sync to the NotesHandler singleton; the reminders are carried by that
    * sync.
    */
   public void syncReminder() {
	   NotesHandler.getInstance().syncNotes();
   }

	/**
	 * Sends the seen notice for the named task reminder through ReminderSeenListener, using the
	 * application context.
	 */
	public void sendSeenReminder(String remindername) {
		ReminderSeenListener.sendTaskReminderSeen(MyApplication.appInstance,remindername);
	}

	public void removeFollowerFromChat(String roomName,String userInfo) {
		MyApplication application = MyApplication.appInstance;
		GroupChat.removeUserFromChat(roomName,userInfo);
	}

	/**
	 * Returns the member names the database adapter holds for the given department.
	 */
	public ArrayList<String> getAllNameFromDepartment(String department) {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dbAdapter = application.getDataBaseAdapter();
		return dbAdapter.getNameFromGroup(department);
	}

	/**
	 * Sends a task request and waits for its reply. "success" is "2" when the client is missing or
	 * not authenticated, or when anything throws. It is "1" when a reply arrives and reports
	 * success, and "4" when the reply reports failure or no reply comes in time. "result" holds
	 * the reply body only when a reply arrived.
	 */
	public HashMap<String,String> sendTaskDetail(String req_type,String task_detail,String rsid){
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		if(application.client==null||!application.client.isAuthenticated()){
			hashResult.put("success","2");
			return hashResult;
		}
		try{
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setPluginid("6/DIoaiWhsc=");
			msg.setMt("5");
			msg.setCmd("118");
			msg.setFrom(application.client.getUser());
			HashMap<String,String> hashAttibute = new HashMap<>();
			hashAttibute.put("tasktype",req_type);
			// Adds rsid only when it is non-empty; a null rsid throws here and ends in the catch,
			// giving "2".
			if(!rsid.isEmpty()){
				hashAttibute.put("rsid",rsid);
			}
			msg.setAttribute(hashAttibute);
			msg.setBody(task_detail);

			// The collector is created before sending so that a reply carrying the same packet id
			// cannot arrive before anything is listening for it.
			String msgReceivedFilter = msg.getPacketID();
			PacketCollector collector = application.client.getConnection().createPacketCollector(new PacketIDFilter(msgReceivedFilter));
			application.client.sendPacket(msg);

			// Blocks for at most TIMEOUT_20SEC; a null return means the wait ran out.
			Packet p = collector.nextResult(TIMEOUT_20SEC);
			if(p!=null){
				Message received_msg = (Message) p;
				String body = received_msg.getBody();
				hashResult.put("result",body);
				if(received_msg.isSuccess()){
					hashResult.put("success","1");
				}else{
					hashResult.put("success","4");
				}
			}else{
				hashResult.put("success","4");
			}
			// Cancelling removes the collector from the connection so it stops queuing packets.
			collector.cancel();
		}catch (Exception e){
			hashResult.put("success","2");
		}
		return hashResult;
	}

	public String getMyDisplayName() {
		MyApplication application = MyApplication.appInstance;
		return application.getMyDisplayName();
	}

	/**
	 * Reads the saved preference, with "" as the default when it has never been stored; the phone
	 * and company getters below follow the same rule.
	 */
	public String getEmailAddress() {
		MyApplication application = MyApplication.appInstance;
		return application.valueForKeyFromPreference("pref_emailaddress","");
	}

	public String getPhoneNo() {
		MyApplication application = MyApplication.appInstance;
		return application.valueForKeyFromPreference("pref_phoneno","");
	}

	public String getCompanyName() {
		MyApplication application = MyApplication.appInstance;
		return application.valueForKeyFromPreference("pref_companyname","");
	}

	public boolean isRoleMember(){
		MyApplication application = MyApplication.appInstance;
		return application.isMemberRole();
	}

	public boolean isRoleAdmin(){
		MyApplication application = MyApplication.appInstance;
		return application.isAdminRole();
	}

	public String fileWarningMessage(){
		MyApplication application = MyApplication.appInstance;
		return application.getResources().getString(R.string.file_warning_msg);
	}

	public String tryAgainMessage(){
		MyApplication application = MyApplication.appInstance;
		return application.getResources().getString(R.string.something_happened_please_try_again);
	}

	// Events
	public void downloadAttachment(Attachment attachment) {
		EventAttachmentHandler.getInstance().downloadAttachment(attachment);
	}

	public boolean isPendingAttachment(Attachment attachment) {
		return EventAttachmentHandler.getInstance().isPendingAttachment(attachment);
	}

	/**
	 * Schedules an exact wall-clock alarm that wakes the device and broadcasts to ReminderReceiver
	 * at reminderDate. On Android 6 and later, setExactAndAllowWhileIdle is used so the alarm
	 * still fires while the device is idle in Doze.
	 */
	public void registerRemindMe(long taskId,Date reminderDate,String title,String questionId,String taskSource,String messageId,String repeatAction, Date eventDate) {
		PendingIntent pending = remindMePendingIntent(taskId,title,questionId,taskSource,messageId,repeatAction,eventDate);
		AlarmManager alarmManager = (AlarmManager) MyApplication.appInstance.getSystemService(Context.ALARM_SERVICE);
		if(Util.isAndroid6AndAbove()) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,reminderDate.getTime(),pending);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,reminderDate.getTime(),pending);
		}
	}

	/**
	 * Cancels by rebuilding an equivalent PendingIntent. AlarmManager matches on the intent's
	 * component and the request code derived from messageId, not on extras, so passing a null
	 * event date here still matches an alarm registered with one.
	 */
	public void unregisterRemindMe(long taskId,String title,String questionId,String taskSource,String messageId,String repeatAction) {
		PendingIntent pending = remindMePendingIntent(taskId,title,questionId,taskSource,messageId,repeatAction,null);
		AlarmManager aManager = (AlarmManager) MyApplication.appInstance.getSystemService(Context.ALARM_SERVICE);
		aManager.cancel(pending);
	}

	/**
	 * Packs the reminder details into ReminderReceiver extras. The reminder action and local task
	 * id are always empty strings, and questionId is stored under the description key. The event
	 * time is added only when eventDate is non-null.
	 */
	private PendingIntent remindMePendingIntent(long taskId,String title,String questionId,String taskSource,String messageId,String repeatAction, Date eventDate) {
		Intent alarmIntent = new Intent(MyApplication.appInstance, ReminderReceiver.class);
		alarmIntent.putExtra("notes.remindertitle",title);
		alarmIntent.putExtra("notes.remindermessageid",messageId);
		alarmIntent.putExtra("notes.reminderAction","");
		alarmIntent.putExtra("notes.reminderDescription",questionId);
		alarmIntent.putExtra("notes.reminderRepeatAction",repeatAction);
		if(eventDate != null) {
			alarmIntent.putExtra("notes.reminderEventDate",eventDate.getTime());
		}
		alarmIntent.putExtra("notes.remindertaskid",taskId);
		alarmIntent.putExtra("notes.remindertasksource",taskSource);
		alarmIntent.putExtra("notes.reminderlocaltaskid","");
		// The request code is messageId.hashCode(), so each message id owns one alarm slot.
		// Registering the same id again reuses the slot, FLAG_UPDATE_CURRENT replaces the extras,
		// and the alarm is re-set. FLAG_IMMUTABLE is needed on recent Android versions. A null
		// messageId throws here.
		return PendingIntent.getBroadcast(MyApplication.appInstance,messageId.hashCode(),alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Starts an AttachmentWriter with this instance and then blocks the calling thread on this
	 * object's monitor until some other code calls notify on it. It then reports the writer's
	 * isUploadDone value. If the wait is interrupted, it returns whatever that value is at that
	 * moment.
	 */
	public boolean uploadAttachment(Attachment attachment) {
		AttachmentWriter oTaskAttachmentWriter = new AttachmentWriter(this);
		oTaskAttachmentWriter.execute(attachment);
		try {
			synchronized (this) {
				this.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return oTaskAttachmentWriter.isUploadDone();
	}

	/**
	 * Lists every database user for drive sharing, without adding the signed-in user. Ids are
	 * parsed to int, so a non-numeric id throws NumberFormatException. The avatar is looked up by
	 * the int turned back into a string; an id stored as "007" is therefore looked up as "7".
	 */
	public ArrayList<DriveSharedUser> getAllDriveSharedUser() {
		MyApplication application = MyApplication.appInstance;
		DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
		ArrayList<DriveSharedUser> listUser = new ArrayList<>();
		Cursor c = dataBaseAdapter.getAllUsers(new String[]{"userid","name"});
		if(c.moveToFirst()){
			do{
				DriveSharedUser tuser = new DriveSharedUser();
				tuser.setUserId(Integer.parseInt(c.getString(0)));
				tuser.setName(c.getString(1));
				Bitmap photo = application.getAvatar(""+tuser.getUserId());
				tuser.setBmpAvatar(photo);
				listUser.add(tuser);
			}while(c.moveToNext());
		}
		c.close();
		return listUser;
	}

	/**
	 * Lists room members for drive sharing. The signed-in user is left out, except in rooms hosted
	 * on a remote server, where every member is kept. As in getRoomUser, the name is the resource
	 * part of the member key, and the user id must parse as an int.
	 */
	public ArrayList<DriveSharedUser> getRoomSharedUser(String roombarejid){
		MyApplication application = MyApplication.appInstance;
		ArrayList<DriveSharedUser> listUser = new ArrayList<>();
		GroupChat gc = application.getRoom(roombarejid);
		if(gc!=null){
			boolean remoteServer = gc.isRemoteServer();
			Map<String,MemberInfo> hMap = gc.getUsersCollection();
			for(Map.Entry<String,MemberInfo> e : hMap.entrySet()){
				MemberInfo mInfo = e.getValue();
				// On a remote-server room the local user id may not identify the same person, so
				// the self filter is applied only to local rooms.
				if(!remoteServer) {
					if(mInfo.userid.equals(getMyUserid())) {
						continue;
					}
				}
				String jid = e.getKey();
				jid = StringUtils.parseResource(jid);
				DriveSharedUser tuser = new DriveSharedUser();
				tuser.setUserId(Integer.parseInt(mInfo.userid));
				tuser.setName(jid);
				Bitmap photo = application.getAvatar(mInfo.userid);
				tuser.setBmpAvatar(photo);
				listUser.add(tuser);
			}
		}
		return listUser;
	}

	// Drive
	public HashMap<String,String> requestDriveFiles(String from,String folder,String packetid,String orderby,int record_requested,String hash,String ordertype,String sval,String rsid) {
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		if(application.client==null||!application.client.isAuthenticated()){
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setFrom(application.client.getUser());
			if(from!=null) {
				from = from.isEmpty() ? application.client.getUser() : from;
				msg.setTo(from);
			}
			msg.setMt("5");
			msg.setCmd("125");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			// The caller's packetid goes into the mid field; the collector below still filters on
			// the message's own packet id.
			msg.setMid(packetid);
			if(!hash.isEmpty()) {
				msg.setDt(hash);
			}
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("orderby",orderby);
			hashAttributes.put("tmsg",""+record_requested);
			hashAttributes.put("ordertype",ordertype);
			hashAttributes.put("sval",sval);
			if(!folder.isEmpty()) {
				hashAttributes.put("folder",folder);
			}
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			PacketCollector collector = application.client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			application.client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				hashResult.put("success","1");
				hashResult.put("result",received_msg.getBody());
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch (Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Drive transfers are queued on the download and upload handler singletons; these overloads
	 * only choose which handler method receives the file, version, folder or share flag.
	 */
	public void downloadDriveFile(DriveFile oFile) {
		DriveFileDownloadHandler.getInstance().download(oFile);
	}

	public void downloadDriveFile(DriveFile oFile,DriveFile.Version selectedVersion) {
		DriveFileDownloadHandler.getInstance().download(oFile,selectedVersion);
	}

	public void downloadDriveFile(DriveFile oFile,String folder,boolean isShare) {
		DriveFileDownloadHandler.getInstance().download(oFile,folder,isShare);
	}

	public void uploadDriveFile(DriveFileLocal localFile, Boolean isShare) {
		DriveFileUploadHandler.getInstance().upload(localFile,isShare);
	}

	/**
	 * Deletes a drive file or folder by id, sent as the message body, with folder "1" added for
	 * folders. A reply with no error gives "1" and its body. A reply carrying an error gives "4"
	 * and the error text. No reply gives "3" with the timeout text, and an exception gives "3"
	 * with its message. Client absent or not authenticated gives "2".
	 */
	public HashMap<String,String> deleteDriveFile(String to,String fileid,boolean isFolder,String rsid) {
		HashMap<String,String> hashResult  = new HashMap<>();
		MyApplication application = MyApplication.appInstance;
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setFrom(client.getUser());
			if(to!=null) {
				to = to.isEmpty()?client.getUser():to;
				msg.setTo(to);
			}
			msg.setMt("5");
			msg.setCmd("127");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			HashMap<String,String> hashAttributes = new HashMap<>();
			if(isFolder) {
				hashAttributes.put("folder","1");
			}
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			msg.setBody(fileid);
			PacketCollector packetCollector = application.client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet receivedPacket = packetCollector.nextResult(TIMEOUT_20SEC);
			if(receivedPacket!=null){
				Message msg1 = (Message) receivedPacket;
				if(msg1.getErr()==null){
					hashResult.put("success","1");
					hashResult.put("result",msg1.getBody());
				} else {
					hashResult.put("success","4");
					hashResult.put("result",msg1.getErr());
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			packetCollector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Fetches a file's shared-user list. The caller's pktId becomes the message's packet id, so
	 * the collector listens for a reply with that id. An empty from means the user's own jid. A
	 * null from throws inside the try and returns "3". Any reply counts as "1".
	 */
	public HashMap<String,String> requestDriveFileSharedUsers(String pktId,String from,String rsid) {
		HashMap<String,String> hashResult = new HashMap<>();
		MyApplication application = MyApplication.appInstance;
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()){
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			from = from.isEmpty()?client.getUser():from;
			msg.setTo(from);
			msg.setMt("5");
			msg.setPacketID(pktId);
			msg.setCmd("124");
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("dtype","sharedusers");
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				hashResult.put("success","1");
				hashResult.put("result",received_msg.getBody());
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Sends an added-shared-users body for the caller-chosen packet id. Unlike the sibling
	 * methods, rsid is checked with a static utility rather than the application's
	 * isRemoteServerIdValid. An empty to means the user's own jid. Any reply gives "1".
	 */
	public HashMap<String,String> uploadDriveFileSharedUser(String pktid,String body,String to,String rsid) {
		HashMap<String,String> hashResult = new HashMap<>();
		MyApplication application = MyApplication.appInstance;
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setPacketID(pktid);
			to = to.isEmpty()?client.getUser():to;
			msg.setTo(to);
			msg.setBody(body);
			msg.setCmd("124");
			msg.setMt("5");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("dtype","addsharedusers");
			if(PrivaliaStringUtils.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			PacketCollector packetCollector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet receivedPacket = packetCollector.nextResult(TIMEOUT_20SEC);
			if(receivedPacket!=null){
				Message msg1 = (Message) receivedPacket;
				hashResult.put("success","1");
				hashResult.put("result",msg1.getBody());
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			packetCollector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * These room-permission lookups expect the room to be loaded in the application; getRoom
	 * returning null leads to a NullPointerException, because the result is used without a check.
	 */
	public boolean haveRightsInRoom(String roombarejid) {
		MyApplication application = MyApplication.appInstance;
		GroupChat groupChat = application.getRoom(roombarejid);
		return groupChat.haveRights();
	}

	public boolean haveRightsInRoomForUserId(String roombarejid,String userId) {
		MyApplication application = MyApplication.appInstance;
		GroupChat gc = application.getRoom(roombarejid);
		return gc.haveRightsForUserId(userId);
	}

	public ArrayList<String> getAllAdminAndOwnerForRoom(String roombarejid) {
		MyApplication application = MyApplication.appInstance;
		GroupChat groupChat = application.getRoom(roombarejid);
		return groupChat.getAllAdminAndOwner();
	}

	public String getNameForUserIdInRoom(String userid,String roombarejid) {
		MyApplication application = MyApplication.appInstance;
		GroupChat groupChat = application.getRoom(roombarejid);
		return groupChat.getMemberName(userid);
	}

	public ArrayList<JSONArray> getAllAdminAndOwnerDetails(String bareJid) {
		MyApplication application = MyApplication.appInstance;
		GroupChat groupChat = application.getRoom(bareJid);
		return groupChat.getAllAdminAndOwnerDetails();
	}

	public boolean isAdminOnlyChat(String roombarejid) {
		MyApplication application = MyApplication.appInstance;
		GroupChat groupChat = application.getRoom(roombarejid);
		return groupChat.isAdminOnlyChat();
	}

	/**
	 * Creates a drive folder named by the message body. A null or empty to both fall back to the
	 * user's own jid. Reply handling matches deleteDriveFile: "1" with body, "4" with error text,
	 * "3" on timeout or exception, "2" when not authenticated.
	 */
	public HashMap<String,String> createFolder(String to,String foldername,String rsid){
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()){
			hashResult.put("success","2");
			return hashResult;
		}
		try{
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			to = to!=null?(to.isEmpty()?client.getUser():to):client.getUser();
			msg.setTo(to);
			msg.setMt("5");
			msg.setCmd("124");
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("dtype","createfolder");
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			msg.setBody(foldername);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				if(packet!=null){
					Message received_msg = (Message) packet;
					if(received_msg.getErr()==null){
						hashResult.put("success","1");
						hashResult.put("result",received_msg.getBody());
					} else {
						hashResult.put("success","4");
						hashResult.put("result",received_msg.getErr());
					}
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e){
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Renames a folder: the folder attribute identifies it and the body carries the new name. The
	 * caller's packetid becomes the packet id the collector waits for. An empty from means the
	 * user's own jid, and the result codes follow createFolder.
	 */
	public HashMap<String,String> renameFolder(String from,String folder,String packetid,String foldername,String rsid) {
		HashMap<String,String> hashResult = new HashMap<>();
		MyApplication application = MyApplication.appInstance;
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			from = from.isEmpty()?client.getUser():from;
			msg.setTo(from);
			msg.setMt("5");
			msg.setCmd("124");
			msg.setBody(foldername);
			msg.setPacketID(packetid);
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("dtype","renamefolder");
			hashAttributes.put("folder",folder);
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				if(received_msg.getErr()==null) {
					hashResult.put("success","1");
					hashResult.put("result",received_msg.getBody());
				} else {
					hashResult.put("success","4");
					hashResult.put("result",received_msg.getErr());
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Renames a file with the same flow as renameFolder but with no folder attribute. The
	 * parameter named foldername carries the new file name as the body.
	 */
	public HashMap<String,String> renameFile(String from,String packetid,String foldername,String rsid) {
		HashMap<String,String> hashResult = new HashMap<>();
		MyApplication application = MyApplication.appInstance;
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			from = from.isEmpty() ? client.getUser() : from;
			msg.setTo(from);
			msg.setMt("5");
			msg.setCmd("124");
			msg.setBody(foldername);
			msg.setPacketID(packetid);
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("dtype","renamefile");
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				if(received_msg.getErr()==null) {
					hashResult.put("success","1");
					hashResult.put("result",received_msg.getBody());
				} else {
					hashResult.put("success","4");
					hashResult.put("result",received_msg.getErr());
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Asks for a file's version list by sending the hash as the body. An attribute map is attached
	 * only when rsid is valid, so otherwise the message carries no attributes. Any reply gives
	 * "1", with the result read through the body accessor that takes a namespace argument, not the
	 * plain body.
	 */
	public HashMap<String,String> requestDriveFileVersion(String from,String hash,String rsid) {
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setMt("5");
			from = from.isEmpty() ? client.getUser() : from;
			msg.setTo(from);
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			msg.setCmd("128");
			msg.setBody(hash);
			if(application.isRemoteServerIdValid(rsid)) {
				HashMap<String,String> hashEx = new HashMap<>();
				hashEx.put("rsid",rsid);
				msg.setAttribute(hashEx);
			}
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				hashResult.put("success","1");
				hashResult.put("result",received_msg.getBody("privalia"));
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Restores an earlier version: fileId is the body and the version hash is an attribute. No
	 * recipient or rsid is set, so the request goes to the connection's default destination.
	 * Result codes follow createFolder.
	 */
	public HashMap<String,String> restoreDriveFile(String hash,String fileId) {
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setMt("5");
			msg.setCmd("124");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			msg.setBody(fileId);
			HashMap<String,String> hashAttribute = new HashMap<>();
			hashAttribute.put("dtype","versionrestore");
			hashAttribute.put("hash",hash);
			msg.setAttribute(hashAttribute);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				if(received_msg.getErr()==null){
					hashResult.put("success","1");
					hashResult.put("result",received_msg.getBody());
				} else {
					hashResult.put("success","4");
					hashResult.put("result",received_msg.getErr());
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Requests a page of trash entries. reqcount is sent as "tmsg" text and the hash argument is
	 * sent under "yearmonth". On a reply, "value1" carries the reply's yearmonth value alongside
	 * the body in "result". An empty to means the user's own jid.
	 */
	public HashMap<String,String> requestDriveTrashFiles(String to,String packetid,String hash,int reqcount,String rsid) {
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setMt("5");
			msg.setCmd("132");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			msg.setMid(packetid);
			to = to.isEmpty()?client.getUser():to;
			msg.setTo(to);
			HashMap<String,String> hashAttributes = new HashMap<>();
			hashAttributes.put("tmsg",""+reqcount);
			hashAttributes.put("yearmonth",hash);
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttributes.put("rsid",rsid);
			}
			msg.setAttribute(hashAttributes);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null) {
				Message received_msg = (Message) packet;
				hashResult.put("success","1");
				hashResult.put("result",received_msg.getBody());
				hashResult.put("value1",received_msg.getYearMonth());
			} else {
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Restores a trashed file by id. The hash is sent as "yearmonth", folder is included only when
	 * non-empty, and rsid only when valid. Result codes follow createFolder.
	 */
	public HashMap<String,String> restoreDriveTrashFile(String hash,String fileId,String folder,String rsid) {
		MyApplication application = MyApplication.appInstance;
		HashMap<String,String> hashResult = new HashMap<>();
		XmppClient client = application.client;
		if(client==null||!client.isAuthenticated()) {
			hashResult.put("success","2");
			return hashResult;
		}
		try {
			Message msg = new Message();
			msg.setType(Message.Type.custom);
			msg.setMt("5");
			msg.setCmd("124");
			msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
			msg.setBody(fileId);
			HashMap<String,String> hashAttribute = new HashMap<>();
			hashAttribute.put("dtype","restore");
			hashAttribute.put("yearmonth",hash);
			if(!folder.isEmpty()) {
				hashAttribute.put("folder",folder);
			}
			if(application.isRemoteServerIdValid(rsid)) {
				hashAttribute.put("rsid",rsid);
			}
			msg.setAttribute(hashAttribute);
			PacketCollector collector = client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
			client.sendPacket(msg);
			Packet packet = collector.nextResult(TIMEOUT_20SEC);
			if(packet!=null){
				Message received_msg = (Message) packet;
				if(received_msg.getErr()==null){
					hashResult.put("success","1");
					hashResult.put("result",received_msg.getBody());
				} else {
					hashResult.put("success","4");
					hashResult.put("result",received_msg.getErr());
				}
			}else{
				hashResult.put("success","3");
				hashResult.put("result",txtResponseTimeOut);
			}
			collector.cancel();
			return hashResult;
		} catch(Exception e) {
			hashResult.put("success","3");
			hashResult.put("result",e.getMessage());
			return hashResult;
		}
	}

	/**
	 * Opens the photo viewer for the given local message id from the calling activity.
	 */
	public void openPhoto(Activity activity,String local_messageid) {
		ActivityPhotoViewer.openPhoto(activity,local_messageid);
	}

	/**
	 * Returns the application's dialog theme context wrapped around the given context; the next
	 * method does the same with the application's app dialog theme.
	 */
	public Context getMyDialogTheme(Context context) {
		return MyApplication.appInstance.getMyDialogTheme(context);
	}

	public Context getMyDialogMaterialAppTheme(Context context) {
		return MyApplication.appInstance.getMyDialogAppTheme(context);
	}

	/**
	 * All leave-setting lookups below pass through to the LeaveSettingsHandler singleton per
	 * organisation id. Note that getLeaveTypeName takes the id first and the orgid second, the
	 * reverse of its neighbours.
	 */
	public String[] getAllLeaveTypes(String orgid) {
		return LeaveSettingsHandler.getInstance().getAllLeaveTypeNames(orgid);
	}

	public int getDefaultLeaveTypeId(String orgid) {
		return LeaveSettingsHandler.getInstance().getDefaultLeaveTypeId(orgid);
	}

	public String getLeaveTypeColor(String orgid,String ltypeid) {
		return LeaveSettingsHandler.getInstance().getLeaveTypeColor(orgid,ltypeid);
	}

	public int getLeaveTypeId(String orgid,String ltypename) {
		return LeaveSettingsHandler.getInstance().getLeaveTypeId(orgid,ltypename);
	}
	public String getLeaveTypeName(int id,String orgid) {
		return LeaveSettingsHandler.getInstance().getLeaveTypeName(id,orgid);
	}
	public String getLeaveTypeColorFromName(String orgid,String ltypename) {
		return LeaveSettingsHandler.getInstance().getLeaveTypeColorFromName(orgid,ltypename);
	}

	public ArrayList<String> getNonWorkingDays(String orgid) {
		return LeaveSettingsHandler.getInstance().getNonWorkingDayList(orgid);
	}

	public ArrayList<Holiday> getAllHoliday(String orgid) {
		return LeaveSettingsHandler.getInstance().getAllHoliday(orgid);
	}

	public ArrayList<Approver> getAllApprover(String orgid){
		return LeaveSettingsHandler.getInstance().getAllApprover(orgid);
	}

	public ArrayList<Approver> getAllApprovedUsers(String orgid) {
		return LeaveSettingsHandler.getInstance().getAllApprovedUsers(orgid);
	}
	public Approver getDefaultApprover(String orgid) {
		return LeaveSettingsHandler.getInstance().defaultApprover(orgid);
	}

	/**
	 * Goes straight to the client without the authenticated check the drive methods make, so
	 * application.client must already be set.
	 */
	public Result requestLeaveDetail(long leaveid) {
		MyApplication application = MyApplication.appInstance;
		return application.client.requestLeaveDetail(leaveid);
	}

	public String getServerVersion() {
		MyApplication application = MyApplication.appInstance;
		return application.getServerVersion();
	}

	/**
	 * Boxes the primitive in a new Boolean on every call; callers should compare the value, not
	 * the reference. The same applies to the other Boolean-returning methods below.
	 */
	public Boolean isHubCake() {
		return new Boolean(MyApplication.appInstance.isHubCake());
	}

	public ArrayList<String> allRemoteServerIdAsList() {
		return MyApplication.appInstance.allRemoteServerIdAsList();
	}

	/**
	 * Looks up the remote server id stored for the room key in the database.
	 */
	public String getRemoteServerIdForRoomKey(String bareJid) {
		return MyApplication.appInstance.getDataBaseAdapter().getRemoteServerIdForRoomKey(bareJid);
	}

	public Boolean isLeaveNotifyMessageSupport() {
		return new Boolean(MyApplication.appInstance.isLeaveNotifyMessageSupport());
	}

	/**
	 * Flattens the notify settings for a room and organisation into one list. For each NotifyUser,
	 * its users come first and then its departments. Users get their names through getName, which
	 * may block on a vCard fetch for unknown ids. Departments share one decoded chip icon and are
	 * typed "D". Every entry is marked not editable.
	 */
	public ArrayList<TaskUser> getNotifyUsers(String roombare,String orgid) {
		ArrayList<NotifyUser> notifyUsers = LeaveSettingsHandler.getInstance().notifyUsers(roombare,orgid);
		ArrayList<TaskUser> listTUser = new ArrayList<>();
		MyApplication application = MyApplication.appInstance;
		Bitmap depAvatar = BitmapFactory.decodeResource(application.getResources(),application.getChipDepartmentAvatar());
		for(NotifyUser notifyUser:notifyUsers) {
			for(String userid:notifyUser.listUser) {
				TaskUser tuser = new TaskUser();
				tuser.setName(getName(userid));
				tuser.setUserid(userid);
				Bitmap photo = application.getAvatar(userid);
				tuser.setBmp_avatar(photo);
				tuser.setEditPermission(false);
				listTUser.add(tuser);
			}
			for(String departmentName:notifyUser.listDepartment){
				TaskUser tuser = new TaskUser();
				tuser.setName(departmentName);
				tuser.setType("D");
				tuser.setEditPermission(false);
				tuser.setBmp_avatar(depAvatar);
				listTUser.add(tuser);
			}
		}
		return listTUser;
	}

	/**
	 * Reads the flag from the CalendarSettings singleton and returns it boxed.
	 */
	public Boolean showLeaveNotificationBeforeAccept() {
		return new Boolean(CalendarSettings.getInstance().showLeaveNotificationBeforeAccept());
	}
}
