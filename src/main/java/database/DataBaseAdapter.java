/*
 * Stores and reads the messenger's local data in one SQLite database: settings, the logged-in
 * account, contacts and their groups, chat messages, offline queues, rooms, recent chats, mails,
 * notes and reminders, delivery and read status rows, and custom groups. open() must run first,
 * because every method goes through db, and open() copies the settings row and the logged-in row
 * into public fields that callers read directly. Each update_ setter writes its field and the
 * settings row together, so the two stay in step. Scratch fields (shared ContentValues, cursors,
 * _group, booleanvalues) are reused across calls on one adapter instance. Methods that return a
 * Cursor leave it open for the caller to close, while the helpers that return a value close their
 * own cursor. deleteAll wipes the tables, app preferences and related stores when an account is
 * reset.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatType;
import chats.FileStatus;
import chats.GroupChat;
import chats.MessageStatus;
import chats.MessageType;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.srimaxutility.PrivaliaDateUtils;

import config.OutputWallConfig;

import database.messengermodel.MyGroup;

import folder.OUMFolder;

import general.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import leave.LeaveSettings;
import leave.LeaveWhen;

import notes.Entry;
import notes.Notes;
import notes.Reminder;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

import xmpp.RoomAvatar;
import xmpp.notes.NotesHandler;

public class DataBaseAdapter {

	/**
	 * Reused value buffers, each cleared before use. values_settings serves the settings setters,
	 * values_update serves isUserThere, values_messageids serves the last-message-id row, and
	 * contentvalues serves the group visibility helpers. Because they are shared, two threads
	 * calling these methods on the same adapter write into the same object.
	 */
	private ContentValues contentvalues=null, values_update=null, values_settings=null,values_messageids=null;
	private SQLiteDatabase db=null;
	private MyApplication app=null;
	/**
	 * Cursor fields that each live only inside one method. Each is opened and closed before that
	 * method returns, so none of them holds a valid cursor between calls.
	 */
	private Cursor cursor_deletegroup=null, cursor_isupdate=null,  cursor_group=null,cursor_isgroup=null,cursor_isuserthere=null;
	/**
	 * Message ids read from the app's log file by loadLogFileMessageidsIntoCollection.
	 * isMessagidInLogFileCollection removes each id as it is matched.
	 */
	private ArrayList<String> list_logfilemessageids=new ArrayList<String>();
	private Thread thread_delete=null;
	private String _group=null,  getusers_where=null;
	/**
	 * Filled by groupValues: index 0 is true when a row for the group exists, and index 1 is true
	 * when that row's visible value is non-zero.
	 */
	private boolean[] booleanvalues=new boolean[2];
	public boolean exit;
	/**
	 * myjabberid is set by readLoggedInfo and updateLoggedInfo_jabberid. myuserid is always
	 * derived from it with StringUtils.parseName, and both become "" when no id is stored.
	 */
	public String myjabberid, myuserid,host, username, password, personalmsg;
	/**
	 * In-memory copy of the settings row. readsettings loads it, and each update_ method changes
	 * one field and its column together.
	 */
	public boolean showofflineuser=false, 
			showofflinegroup=false, 
			vibrate=false, 
			pushnotification=false,
			popupalert=false,
			conversationtone=false, compress=true, preventautodisconnect=true,
			showMy=false, autobackupnotes=false, backupnotespassword=false;
	public short downloadsettings=0;
	public Uri  uri_chat=null, uri_gchat=null; 

	/**
	 * Field initializers run before this body, including those declared further down such as
	 * query_withoffline=null and dbHelper=null, so the values assigned here are the ones that
	 * stay.
	 */
	public DataBaseAdapter(
			Context context){
		contentvalues=new ContentValues();
		values_update=new ContentValues();
		values_settings=new ContentValues();
		values_messageids=new ContentValues();
		dbHelper=new DataBaseHelper(context);
		app=(MyApplication)context;
		// The filters differ only in whether the 'zzzzofflineusers' group row can match. getGroups
		// chooses between them using the show-offline flag.
		query_withoffline="visible = 1 and (filter = 0 and serverfilter = 0)";
		query_withoutoffline="groupname != 'zzzzofflineusers' and visible = 1 and (filter = 0 and serverfilter = 0)";
		query_onlinegroup="groupname != 'zzzzofflineusers'";
		query_sortorder="filter desc,groupname";
		mail_sortorder="_id desc";
	}	
	/**
	 * Must be called before any other method, because all of them use db. After opening, it loads
	 * the settings and logged-in rows into the public fields.
	 */
	public void open(){
		try{
			// If getWritableDatabase throws, the exception is dropped and db keeps its previous
			// value.
			db=dbHelper.getWritableDatabase();
		}catch(Exception e){}
		readsettings();
		readLoggedInfo();
	}
	public SQLiteDatabase getDb(){
		return db;
	}
	public void close(){
		db.close();
	}

	/**
	 * Inserts a settings row. readsettings only ever reads the first row.
	 */
	public void insertsettings(ContentValues values){
		db.insert(dbHelper.SETTINGS, null, values);		
	}
	/**
	 * Deletes every message row whose status is the LOCAL ordinal, in any chat.
	 */
	public void deleteLocalMessage(){
		db.delete(dbHelper.MESSAGES, "status = ?", new String[]{""+MessageStatus.LOCAL.ordinal()});
	}

	/**
	 * A null where clause updates every settings row; the table is used as a single row.
	 */
	public void updatesettings(ContentValues values){
		db.update(dbHelper.SETTINGS, values, null, null);
	}
	/**
	 * Only the first row is read. Flag columns are stored as numbers, and any non-zero value
	 * counts as true, so a stored 2 gives true.
	 */
	public void readsettings(){
		Cursor cursor=db.query(dbHelper.SETTINGS, null, null, null, null, null, null);
		// When the table is empty, every field keeps its current value.
		if(cursor.moveToFirst()){
			host=cursor.getString(cursor.getColumnIndex("host"));
			username=cursor.getString(cursor.getColumnIndex("username"));
			password=cursor.getString(cursor.getColumnIndex("password"));
			personalmsg=cursor.getString(cursor.getColumnIndex("personalmsg"));
			showofflineuser=!(cursor.getShort(cursor.getColumnIndex("showofflineusers"))==0);
			showofflinegroup=!(cursor.getShort(cursor.getColumnIndex("separateofflinegroup"))==0);
			vibrate=!(cursor.getShort(cursor.getColumnIndex("vibrate"))==0);
			pushnotification=!(cursor.getShort(cursor.getColumnIndex("pushnotification"))==0);
			popupalert=!(cursor.getShort(cursor.getColumnIndex("popupalert"))==0);
			downloadsettings=cursor.getShort(cursor.getColumnIndex("download"));
			String value=cursor.getString(cursor.getColumnIndex("crturi"));
			// A null column clears the URI field, which matches how update_chaturi stores a null
			// URI.
			if(value!=null){
				uri_chat=Uri.parse(value);
			}else{
				uri_chat=null;
			}
			value=cursor.getString(cursor.getColumnIndex("gcrturi"));
			if(value!=null){
				uri_gchat=Uri.parse(value);
			}else{
				uri_gchat=null;
			}
			conversationtone=!(cursor.getShort(cursor.getColumnIndex("conversationtone"))==0);
			compress=!(cursor.getShort(cursor.getColumnIndex("compress"))==0);
			preventautodisconnect=!(cursor.getShort(cursor.getColumnIndex("preventautodisconnect"))==0);
			// Columns added later may be missing; keep the current value then
			try{
				showMy=!(cursor.getShort(cursor.getColumnIndex("showmy"))==0);
			}catch(IllegalStateException e) {}
			try{
				autobackupnotes=!(cursor.getShort(cursor.getColumnIndex("autobackupnotes"))==0);
			}catch (IllegalStateException e){}
			try{
				backupnotespassword=!(cursor.getShort(cursor.getColumnIndex("backupnotespassword"))==0);
			}catch (IllegalStateException e){}
		}
		cursor.close();

	}
	/**
	 * Signed out means both the stored password and the app's access token are empty strings; if
	 * either one is set, this returns false.
	 */
	public boolean isSignedOut() {
		return password.isEmpty() && app.getAccessToken().isEmpty();
	}
	/**
	 * True only when the settings table has no rows. It uses the row count, not the values in the
	 * rows.
	 */
	public boolean isSettingsEmpty(){
		Cursor cursor=db.rawQuery("select * from "+dbHelper.SETTINGS,null);
		if(cursor.getCount()==0){
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}
	/**
	 * Each boolean setter follows this order: set the field, refill values_settings with only that
	 * column, then update every settings row. The boolean goes into SQLite as an integer, which
	 * readsettings reads back with its non-zero test.
	 */
	public void update_showofflineusers(boolean value){
		showofflineuser=value;
		values_settings.clear();
		values_settings.put("showofflineusers" , showofflineuser);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_showofflinegroup(boolean value){
		showofflinegroup=value;
		values_settings.clear();
		values_settings.put("separateofflinegroup" ,showofflinegroup);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_vibrate(boolean value){
		vibrate=value;
		values_settings.clear();
		values_settings.put("vibrate", vibrate);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}

	/**
	 * The short is stored as is, and readsettings reads it back with getShort, so any value in
	 * short range survives the round trip.
	 */
	public void update_download(short value){
		downloadsettings=value;
		values_settings.clear();
		values_settings.put("download" , downloadsettings);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_compress(boolean value){
		compress=value;
		values_settings.clear();
		values_settings.put("compress" , compress);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_preventautodisconnect(boolean value){
		preventautodisconnect=value;
		values_settings.clear();
		values_settings.put("preventautodisconnect" , preventautodisconnect);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_showmy(boolean value){
		showMy=value;
		values_settings.clear();
		values_settings.put("showmy" , showMy);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_autobackupnotes(boolean value){
		autobackupnotes=value;
		values_settings.clear();
		values_settings.put("autobackupnotes" , autobackupnotes);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_backupnotespassword(boolean value){
		backupnotespassword=value;
		values_settings.clear();
		values_settings.put("backupnotespassword" , backupnotespassword);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}

	/**
	 * A null URI is written as a SQL NULL, not as a string, so readsettings gives back a null
	 * uri_chat.
	 */
	public void update_chaturi(Uri uri){
		uri_chat=uri;
		values_settings.clear();
		if(uri!=null){
			values_settings.put("crturi", uri.toString());	
		}else{
			values_settings.put("crturi", (String)null);
		}
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	/**
	 * Same null handling as update_chaturi, but for the gcrturi column.
	 */
	public void update_gchaturi(Uri uri){
		uri_gchat=uri;
		values_settings.clear();
		if(uri!=null){
			values_settings.put("gcrturi", uri.toString());	
		}else{
			values_settings.put("gcrturi", (String)null);
		}
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_pushnotification(boolean b){
		pushnotification=b;
		values_settings.clear();
		values_settings.put("pushnotification" ,pushnotification);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	/**
	 * Sets the personalmsg field and column; a null status is stored as NULL.
	 */
	public void update_personalmessage(String status){
		personalmsg=status;
		values_settings.clear();
		values_settings.put("personalmsg",personalmsg);
		db.update(dbHelper.SETTINGS, values_settings, null, null);	
	}
	public void update_popupalert(boolean popupalert){
		this.popupalert=popupalert;
		values_settings.clear();
		values_settings.put("popupalert", this.popupalert);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}
	public void update_conversationtone(boolean conversationtone){
		this.conversationtone=conversationtone;
		values_settings.clear();
		values_settings.put("conversationtone", this.conversationtone);
		db.update(dbHelper.SETTINGS, values_settings, null, null);
	}


	/**
	 * Writes the id to every logged-in row, then refreshes myuserid from it. For example,
	 * "alice@host/res" gives myuserid "alice".
	 */
	public void updateLoggedInfo_jabberid(String jabberid){
		ContentValues values=new ContentValues();
		values.put("jabberid", jabberid);
		db.update(dbHelper.LOGGEDINFO, values, null, null);
		values.clear();
		myjabberid=jabberid;
		myuserid=StringUtils.parseName(myjabberid);
	}
	/**
	 * The exit flag is written to the table first and then mirrored into the public exit field.
	 */
	public void updateLoggedInfo_exit(boolean value){
		ContentValues values=new ContentValues();
		values.put("exit", value);
		db.update(dbHelper.LOGGEDINFO, values, null, null);
		exit=value;
	}

	/**
	 * Every message whose filestatus is not one of the four end states (Successful, Local, Denied,
	 * RemoteServerNotConnected) is set to Canceled. Error rows, for example, also become Canceled.
	 */
	public void updatePendingFileTransferToCancel(){
		ContentValues values=new ContentValues();
		values.put("filestatus", FileStatus.Canceled.ordinal());
		db.update(dbHelper.MESSAGES, values, "filestatus != "+FileStatus.Successful.ordinal()+"  and filestatus != "+FileStatus.Local.ordinal()+" and filestatus != "+FileStatus.Denied.ordinal()+" and filestatus != "+FileStatus.RemoteServerNotConnected.ordinal(), null);
	}
	/**
	 * Reads the first logged-in row. A null jabberid, or no row at all, leaves myjabberid and
	 * myuserid as "". Only a stored id also sets up the per-user folder.
	 */
	private void readLoggedInfo(){
		Cursor cursor = db.query(dbHelper.LOGGEDINFO, null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			myjabberid=cursor.getString(cursor.getColumnIndex("jabberid"));
			exit=!(cursor.getShort(cursor.getColumnIndex("exit"))==0);
			if(null==myjabberid){
				myjabberid="";
				myuserid="";
			}else{
				myuserid=StringUtils.parseName(myjabberid);
				OUMFolder.getInstance().setupFolderForUserId(myuserid);
			}
		}else{
			myjabberid="";
			myuserid="";
			exit=false;
		}
		cursor.close();
	}

	/**
	 * Empties the password both in memory and in every settings row. isSignedOut also needs the
	 * token to be empty before it returns true.
	 */
	public void clearPassword(){
		password="";
		ContentValues values=new ContentValues();
		values.put("password", password);
		updatesettings(values);
	}
	/**
	 * Removes the access token preference that isSignedOut checks through app.getAccessToken.
	 */
	public void clearToken(){
		app.removeValueFromPreference("pref_access_token");
	}
	public void clearAccessToken(){
		app.removeValueFromPreference("pref_access_token");
	}
	public void clearDeviceId(){
		app.removeValueFromPreference("pref_device_id");
	}

	/**
	 * The where string is passed through as raw SQL, with no bound arguments.
	 */
	public void updateGroup(ContentValues values, String where){
		db.update(dbHelper.GROUPS, values, where, null);
	}
	//groups
	private String query_withoffline=null,query_withoutoffline=null, query_onlinegroup=null, query_sortorder=null;
	/**
	 * Both branches sort favourites first and then by name, ignoring case. Only the filter
	 * changes, which decides whether the offline group row can appear.
	 */
	public Cursor getGroups(boolean ishowofflineusers){
		return (ishowofflineusers)?db.query(dbHelper.GROUPS, null, query_withoffline, null, null, null, "favourite desc,groupname COLLATE NOCASE ")
		       :db.query(dbHelper.GROUPS, null, query_withoutoffline, null, null, null, "favourite desc,groupname COLLATE NOCASE ");
	}

	/**
	 * Every group except the offline group row, with no check on visible or filter. Sorted by
	 * filter descending, then by group name.
	 */
	public Cursor getAllGroups(){
		return db.query(dbHelper.GROUPS, null, query_onlinegroup, null, null, null, query_sortorder);
	}
	/**
	 * Groups with serverfilter 0 except the offline group. Unlike getGroups, visibility is ignored
	 * here.
	 */
	public Cursor getAllVisibleGroups(){
		return db.query(dbHelper.GROUPS, null, "serverfilter = ? and groupname != ?", new String[]{"0", "zzzzofflineusers"}, null, null, query_sortorder);
	}
	/**
	 * Same name ordering as getGroups, but it ignores visibility and only requires both filter
	 * columns to be 0.
	 */
	public Cursor getAllGroupsFavouriteOrder(){
		return db.query(dbHelper.GROUPS, null, "groupname != 'zzzzofflineusers' and (filter = 0 and serverfilter = 0)", null, null, null, "favourite desc,groupname COLLATE NOCASE");
	}
	
	/**
	 * Reads the group's state with groupValues. If the row exists and its visibility differs, it
	 * updates that row; if no row exists, it inserts one with the given visibility. A row that
	 * already has the wanted visibility is left untouched.
	 */
	private void setGroupVisibility(String usergroup, boolean visible){
		groupValues(usergroup);
		contentvalues.clear();
		if(booleanvalues[0]){
			if(booleanvalues[1]!=visible){
				contentvalues.put("visible", visible);
				db.update(dbHelper.GROUPS, contentvalues, "groupname = ?", new String[]{usergroup});
			}
		}else{
			contentvalues.put("groupname", usergroup);
			contentvalues.put("visible", visible);
			db.insert(dbHelper.GROUPS, null, contentvalues);
		}
	}
	/**
	 * Hides the group only when no member has the available presence. The 'zzzzofflineusers' row
	 * is never hidden here.
	 */
	private void hideGroup(String groupname){
		if(isPossibleToHideGroup(groupname)){
			if(!groupname.equalsIgnoreCase("zzzzofflineusers")){
				contentvalues.clear();
				contentvalues.put("visible", false);
				db.update(dbHelper.GROUPS, contentvalues, "groupname = ?", new String[]{groupname});
			}
		}
	}
	/**
	 * Counts the group's members whose presencetype equals the available ordinal. Hiding is
	 * allowed only when that count is 0.
	 */
	private boolean isPossibleToHideGroup(String group){
		short online=0;
		cursor_deletegroup=db.rawQuery("select count(name) from "+dbHelper.USERS+" where usergroup = ? and presencetype = ?", new String[]{group,""+Presence.Type.available.ordinal()});
		if(cursor_deletegroup.moveToFirst()){
			online=cursor_deletegroup.getShort(0);
		}
		cursor_deletegroup.close();
		return (0==online);
	}


	/**
	 * Full local reset. Steps that need table contents (room keys, active reminders, recent group
	 * chats) run before the tables are deleted, so the keys, alarms and drafts they point to can
	 * still be found and removed.
	 */
	public void deleteAll(	){
		String[] row_keys=new String[]{"key","pkey"};
		// Reads the rooms before ROOMS is deleted below. Column 0 is the room key used for the
		// preference and log keys, and column 1 is passed to the avatar delete.
		Cursor cursor=getAllRooms(row_keys);
		String key=null;
		if(cursor.moveToFirst()){
			RoomAvatar roomavatar=RoomAvatar.getSharedInstance();
			do{
				key=cursor.getString(0);
				app.removeValueFromPreference(app.ackKeyFromkey(key));
				app.removeValueFromPreference(Util.statusKeyForRoomid(cursor.getString(0)));
				// A failing avatar delete is ignored, so one bad room does not stop the rest of
				// the cleanup.
				try{
					roomavatar.delete(cursor.getString(1));
				}catch(Exception e){}
				//delete draft message
				app.removeValueFromPreference(GroupChat.bottomLogKey(key));
				GroupChat.deleteLogFile(app, key);
			}while(cursor.moveToNext());
		}
		cursor.close();
		//Delete active reminders
		cursor = getAllActiveReminder();
		if(cursor.moveToFirst()){
			do{
				Reminder reminder = new Reminder(app, cursor);
				reminder.cancelReminder();
			}while(cursor.moveToNext());
		}
		cursor.close();

		//clear group chat draft message
		cursor=db.query(dbHelper.RECENT, new String[]{"chatid"}, "chattype = ?", new String[]{""+ChatType.GROUP_CHAT.ordinal()}, null, null, null);
		String key1=null;
		if(cursor.moveToFirst()){
			do{
				key1=cursor.getString(0);
				if(key1!=null){
					key1+="/"+app.getMyDisplayName();
					app.removeValueFromPreference(key1);
				}
			}while(cursor.moveToNext());
		}
		cursor.close();

		// Users are deleted first. The groups delete then keeps the offline group row, so it
		// survives the reset.
		db.delete(dbHelper.USERS, null, null);//delete all users table
		db.delete(dbHelper.GROUPS, "groupname != 'zzzzofflineusers'", null);//delete all groups table
		db.delete(dbHelper.USERINFO, null, null);//delete userinfo table
		db.delete(dbHelper.MESSAGES, null, null);//delete all chatstable
		db.delete(dbHelper.RECENT, null, null);//delete recent table
		db.delete(dbHelper.ROOMS, null, null);//Delete Rooms table
		MyGroup.deleteTable(db);//Delete MyGroup table
		deleteAllDeliveredTable();
		deleteAllRecordsFromMessageStatus();
		deleteAllEntry();//Delete NOTES table
		app.deleteAllThumbnails();

		// Writes "" as the logged-in jabberid, which also resets myjabberid and myuserid.
		updateLoggedInfo_jabberid("");
		OutputWallConfig.deleteAll(); //output wall
		OutputTask.Companion.getInstance().clearAll(); // Output Tasks
		app.removeLastUpdateStatusPreference();
		app.removeLastReadedPreference();
		app.removeLastAcknowlededPrefrence();
		app.removeValueFromPreference("messagestatuscateogryid");
		app.removeValueFromPreference("userupdateddate");
		app.removeValueFromPreference("groupupdateddate");
		app.removeValueFromPreference("refreshdate");
		app.removeValueFromPreference("PreferenceWallUrl");
		app.removeValueFromPreference("PreferenceDeskConfig");
		app.removeValueFromPreference("pref_outputtask_confg");
		app.removeValueFromPreference("notes_revision");
		app.removeValueFromPreference("sharenotes_revision");
		clearLastMessageid();
		app.removeValueFromPreference("serverlastsyncedmessageid");
		app.removeValueFromPreference("pref_mygroup_refreshdate");
		app.removeValueFromPreference("pref_mygroup_updateddate");
		app.removeValueFromPreference("pref_last_login_date");
		app.removeValueFromPreference("pref_iprange_udate");
		app.removeValueFromPreference("pref_iprange_info");
		app.removeValueFromPreference("pref_last_selected_calendar_view");
		app.removeValueFromPreference("pref_last_successful_host");
		app.removeValueFromPreference("pref_event_selected_project_name");
		app.removeValueFromPreference("pref_remind_user_reminderId");
		app.removeValueFromPreference("pref_voice_call_cancelled_channel");
		app.removeValueFromPreference("pref_voice_call_channel_name");
		app.removeValueFromPreference("pref_leave_settings_sync_date");
		app.removeValueFromPreference("pref_leave_settings");
		app.removeValueFromPreference("pref_save_chat_log");
		app.removeValueFromPreference("pref_backup_notes_password");
		clearToken();
		app.removeValueFromPreference("pref_calendar_filter_task");
		app.removeValueFromPreference("pref_calendar_filter_meeting");
		app.removeValueFromPreference("pref_calendar_filter_leave");
		app.removeValueFromPreference("pref_calendar_filter_reminder");
		app.removeValueFromPreference("pref_calendar_filter_holiday");
		app.removeValueFromPreference("pref_calendar_settings_sync_date");
		app.removeValueFromPreference("pref_calendar_settings");

		app.removeValueFromPreference("pref_calendar_last_saved_event");

		// Remove the remote server ids and the notes and leave preference keys kept per remote server
		String remoteServerIds = app.valueForKeyFromPreference("pref_oum_remote_server_ids","");
		if(!remoteServerIds.isEmpty()) {
			String remoteIdArray[] = remoteServerIds.split(",");
			for (String item : remoteIdArray) {
				app.removeValueFromPreference(NotesHandler.revisionKey(item));
				app.removeValueFromPreference(LeaveSettings.getSyncDateKey(item));
				app.removeValueFromPreference(LeaveSettings.getLeaveSettingsKey(item));

			}
		}
		app.removeValueFromPreference("pref_oum_remote_server_ids");

		app.removeValueFromPreference("pref_oum_edit_delete_minutes");
		app.removeValueFromPreference("pref_oum_disable_personal_message");
		app.removeValueFromPreference("pref_oum_chat_appearance_sync_date");
		app.removeValueFromPreference("pref_oum_chat_preset_messages_sync_date");
		app.removeValueFromPreference("pref_oum_preset_messages");

	}

	/**
	 * Removes messages of the three chat types named here. Rows of any other chattype are kept.
	 */
	public void deleteExistingMessage(){
		db.delete(dbHelper.MESSAGES, "chattype = ? or chattype = ? or chattype = ?", new String[]{""+ChatType.SINGLE_CHAT.ordinal(), ""+ChatType.GROUP_CHAT.ordinal(),""+ChatType.ANNOUNCEMENT.ordinal()});
	}
	/**
	 * Beyond deleting all messages, it resets every marker that tracks sync progress: the last
	 * message id row, the log-file id list and file, two sync preferences, and each room's log
	 * files.
	 */
	public void deleteMessages(){
		db.delete(dbHelper.MESSAGES, null, null);
		clearLastMessageid();
		resetLogFilemessageids();
		app.removeValueFromPreference("serverlastsyncedmessageid");
		app.removeValueFromPreference("messagestatuscateogryid");
		resetAllRooms();
	}

	//Delete all expired reminder
	public void deleteExpiredReminder(){
		Calendar calendar = Calendar.getInstance();
		// The calendar is adjusted by getStart and then moved back 7 days. That moment is written
		// as a GMT string in the fixed-width "yyyy-MM-dd'T'HH:mm:ss" form, so the text comparison
		// on created dates follows time order.
		PrivaliaDateUtils.getStart(calendar);
		calendar.add(Calendar.DATE, -7);
		String currentdate= com.privalia.srimaxutility.Util.LocalToGmt(calendar.getTime(),"yyyy-MM-dd'T'HH:mm:ss");
		String where = Notes.COLUMN_TYPE+" = ? and "+Reminder.COLUMN_ARG1+" = ? and "+Reminder.COLUMN_MODULEID+" = ? and "+Reminder.COLUMN_CREATEDDATE+" < ?";
		String[] whereargs = new String[]{"R", "0", "0", currentdate};
		db.delete(dbHelper.NOTES, where, whereargs);
	}
	/**
	 * For each room the app holds, it resets the room's log files and removes its bottom-log
	 * preference key.
	 */
	public void resetAllRooms(){
		for(GroupChat room : app.getAllRooms()){
			room.resetAllLogFile();
			app.removeValueFromPreference(GroupChat.bottomLogKey(room.getChatId()));
		}
	}

	/**
	 * Keeps only the listed users. Each id is bound to its own placeholder, so three ids give
	 * "userid not in (?,?,?)".
	 */
	public void deleteUnwantedUsers(String[] userids){
		db.delete(dbHelper.USERS, "userid not in (" + makePlaceHolder((short) userids.length) + ")", userids);
	}
	/**
	 * Builds the list of bind markers for an IN clause. The first "?" is always written, so a size
	 * of 3 gives "?,?,?" and any size below 2 gives a single "?".
	 */
	public String makePlaceHolder(short size){
		StringBuilder sb = new StringBuilder(size);

		sb.append("?");

		for(short i = 1; i < size; i++){
			sb.append(",?");
		}
		return sb.toString();
	}

	//Groups onclose
	public void deleteGroupChatIds() {
		db.delete(dbHelper.GROUPCHATID, null, null);
	}

	//Offline messages
	public void clearMessage(){
		app.deleteAllThumbnails();
		db.delete(dbHelper.MESSAGES, null, null);
		db.delete(dbHelper.OFFLINEMESSAGES, null, null);
	}
	/**
	 * clearMessage followed by a reset of the log-file id list and of each room's log files.
	 */
	public void clearMessagesAndLogFiles(){
		clearMessage();
		resetLogFilemessageids();
		resetAllRooms();
	}
	/**
	 * Set in the constructor. Its table name fields name every table used here except MyGroup.
	 */
	private DataBaseHelper dbHelper=null;
	//user table variables
	private String[] column_visible={"visible"}, column_GroupAndPresence={"usergroup","presencetype"};	
	private String[] column_name={"name"},column_jabberid={"jabberid"},column_userid={"userid"};
	/**
	 * Scratch state for isUserThere. Each call overwrites it before reading it.
	 */
	private boolean isuserthere=false;
	private String linkserver1=null,linkserver2=null , isUserThere_userid = null;

	/**
	 * Returns the user's usergroup. When no row matches, _group keeps whatever it held before;
	 * updateUser clears it to null after each use, so within updateUser an unknown user gives
	 * null.
	 */
	private String getGroup(String userid){
		cursor_group=db.rawQuery("select usergroup from "+dbHelper.USERS+" where userid = ?", new String[]{userid});
		if(cursor_group.moveToFirst()){
			_group=cursor_group.getString(0);
		}
		cursor_group.close();
		return _group;
	}

	//insert one user in users table
	public void insertUser(ContentValues values, boolean visible){
		setGroupVisibility(values.getAsString("usergroup"), visible);
		db.insert(dbHelper.USERS, null, values);
	}
	//update user and show or hide the user's group by presence
	public void updateUser(ContentValues values, String userid, short presencetype){
		_group=getGroup(userid);
		db.update(dbHelper.USERS, values, "userid = ?", new String[]{userid});
		if(_group!=null){
			if(presencetype==Presence.Type.available.ordinal()){
				setGroupVisibility(_group, true);
			}else if(presencetype==Presence.Type.unavailable.ordinal()){
				hideGroup(_group);
			}
		}
		_group=null;
	}
	/**
	 * Updates without touching group visibility and returns the number of rows changed, which is 0
	 * for an unknown userid.
	 */
	public int updateUser(ContentValues values, String userid){
		return db.update(dbHelper.USERS, values, "userid = ?", new String[]{userid});
	}

	/**
	 * Sets every user's presence and clears remoteuser, then hides every group except the offline
	 * group row, even for a presence that is available.
	 */
	public void updateAllUser(short presencetype){
		ContentValues values=new ContentValues();
		values.put("presencetype", presencetype);
		values.put("remoteuser",false);
		db.update(dbHelper.USERS, values, null, null);
		updateAllGroup();
	}
	public void updateAllGroup(){
		db.execSQL("update "+dbHelper.GROUPS+" SET visible = 0 where groupname != 'zzzzofflineusers'");
	}

	/**
	 * Binds one placeholder per user id. For example, {"a","b"} gives "userid in (?,?)".
	 */
	public void updateUserLeave(LeaveWhen leaveWhen, String users[]){
		ContentValues values = new ContentValues();
		values.put("leaveWhen", leaveWhen.getUserValue());
		String where = "userid in (" + makePlaceHolder((short) users.length) + ")";
		db.update(dbHelper.USERS, values, where, users);
	}
	public void updateUserLeave(LeaveWhen leaveWhen, String user){
		ContentValues values = new ContentValues();
		values.put("leaveWhen", leaveWhen.getUserValue());
		db.update(dbHelper.USERS, values, "userid = ?", new String[]{user});
	}
	public void updateAllUserLeave(LeaveWhen leaveWhen) {
		ContentValues values = new ContentValues();
		values.put("leaveWhen", leaveWhen.getUserValue());
		db.update(dbHelper.USERS, values, null, null);
	}
	
	//check user in local db
	public boolean isUpdateUser(String userid){
		cursor_isupdate=db.rawQuery("select jabberid from "+dbHelper.USERS+" where userid = ?", new String[]{userid});
		boolean isUpdate=cursor_isupdate.moveToFirst();
		cursor_isupdate.close();
		return isUpdate;
	}
	/**
	 * Looks the user up by the local part of the given jid. If the stored jid has a different
	 * server part, the new jid is written to the user row, passed to the app, and written to every
	 * message row that used the old jid. For example, stored "bob@a" and incoming "bob@b" match on
	 * "bob", and all three updates run.
	 */
	public boolean isUserThere(String jabberid){
		isUserThere_userid = StringUtils.parseName(jabberid);
		cursor_isuserthere=db.rawQuery("select jabberid from "+dbHelper.USERS+" where userid = ?", new String[]{isUserThere_userid});
		if(cursor_isuserthere.moveToFirst()){
			isuserthere=true;
			linkserver1=StringUtils.parseServer(jabberid);
			linkserver2=StringUtils.parseServer(cursor_isuserthere.getString(0));

			if(!linkserver1.equalsIgnoreCase(linkserver2)){

				values_update.clear();
				values_update.put("jabberid",jabberid);
				db.update(dbHelper.USERS, values_update, "userid = ?", new String[]{isUserThere_userid});

				// The old jid is read from the still-open cursor, which holds the value fetched
				// before the update, so the message rows are matched on the old jid.
				app.changeJabberId(cursor_isuserthere.getString(0), jabberid);

				values_update.clear();
				values_update.put("jabberid", jabberid);
				db.update(dbHelper.MESSAGES, values_update, "jabberid = ?", new String[]{cursor_isuserthere.getString(0)});

			}
		}else{
			isuserthere=false;
		}
		cursor_isuserthere.close();
		return isuserthere;
	}	

	/**
	 * A missing group leaves value at 0, so booleanvalues[1] is false both for a hidden row and
	 * for no row at all. Callers read index 0 first to tell the two apart.
	 */
	private void groupValues(String group){
		short value=0;
		cursor_isgroup=db.query(dbHelper.GROUPS, column_visible, "groupname = ?", new String[]{group}, null, null, null);
		if(cursor_isgroup.moveToFirst()){
			value=cursor_isgroup.getShort(0);
			booleanvalues[0]=true;
		}else{
			booleanvalues[0]=false;
		}
		cursor_isgroup.close();

		if(0==value){
			booleanvalues[1]=false;
		}else{
			booleanvalues[1]=true;		
		}
	}
	
	//Get operation
	public Short getPresenceType(String jabberid){
		short presence=-1;
		Cursor cursor=db.query(dbHelper.USERS, columns_presencetype, "jabberid = ?", new String[]{jabberid}, null, null, null);
		if(cursor.moveToFirst()){
			presence=cursor.getShort(0);
		}
		cursor.close();
		return presence;
	}
	private String[] columns_presencetype={"presencetype"};
	
	/**
	 * Users in one group with one presence, sorted by name. getusers_where is overwritten on every
	 * call.
	 */
	public Cursor getUsers(String group, short presence){
	
		getusers_where = "usergroup = ? and presencetype = ?";
		return (db.query(dbHelper.USERS, null,getusers_where , new String[]{group,""+presence}, null, null, "name"));
	}
	/**
	 * The count is read with getShort, so it is returned as a short.
	 */
	public short getUserCount(String group, short presence){
		short value=0;
		Cursor cursor=db.rawQuery("select count(name) from "+dbHelper.USERS+" where usergroup = ? and presencetype = ?", new String[]{group,""+presence});
		if(cursor.moveToFirst()){
			value=cursor.getShort(0);
		}
		cursor.close();
		return value;
	}
	//Get all user's count
	public short getUserCount(short presence){
		short value=0;
		
		Cursor cursor=db.rawQuery("select count(name) from " + dbHelper.USERS + " where presencetype = "+presence, null);
		if(cursor.moveToFirst()){
			value=cursor.getShort(0);
		}
		cursor.close();
		return value;
	}
	
	//Get user count for Group
	public short getUserCount(String group){
		Cursor cursor = db.query(dbHelper.USERS, new String[]{"name"}, "usergroup = ?", new String[]{group}, null, null, null);
		short value = (short) cursor.getCount();
		cursor.close();
		return value;
	}
	//Get All users count
	public int getUserCount(){
		Cursor cursor = db.query(dbHelper.USERS, new String[]{"name"}, null, null, null, null, null);
		int value = cursor.getCount();
		cursor.close();
		return value;
	}
	
	
	/**
	 * The two patterns match names that start with the text or that have a word starting with it.
	 * For example, "jo" matches "John" and "Mary Jones".
	 */
	public Cursor getUsers(String group, short presence, CharSequence text){
		getusers_where = "usergroup = ? and presencetype = ? and (name like ? or name like ?)";
		return (db.query(dbHelper.USERS, null, getusers_where, new String[]{group, ""+presence,text+"%","% "+text+"%"}, null, null, "name"));
	}
	public Cursor getUsersFromGroup(String group){
		
		return (db.query(dbHelper.USERS, null, "usergroup = ?", new String[]{group}, null, null, "name COLLATE NOCASE "));
	}
	/**
	 * Same word-start matching as getUsers, limited to one group and sorted by name ignoring case.
	 */
	public Cursor getUsersFromGroup(String group, CharSequence Query){
		return (db.query(dbHelper.USERS, null, "usergroup = ? and (name like ? or name like ?)", new String[]{group, Query + "%","% " + Query + "%"}, null, null, "name COLLATE NOCASE "));
	}
	public Cursor getAllUsers(String[] row_key){
		return (db.query(dbHelper.USERS, row_key, null, null,null, null, null));
	}
	public Cursor getAllUsers(String[] row_key, String order){
		return (db.query(dbHelper.USERS, row_key, null, null,null, null, order));
	}
	/**
	 * The presence is written into the SQL, and users with a non-zero serverfilter are left out.
	 */
	public Cursor getUsers(short presence){
		return (db.query(dbHelper.USERS, null, "presencetype = "+presence+" and serverfilter = 0", null, null, null,"name"));
	}
	public Cursor getUsers(short presence, CharSequence text){
		return (db.query(dbHelper.USERS, null, "presencetype = "+presence+" and (name like ? or name like ?)",
				new String[]{text+"%","% "+text+"%"}, null, null, "name"));
	}
	/**
	 * Query is raw SQL with no bound arguments, and the rows are sorted by name.
	 */
	public Cursor getUsers(String Query, String[] row_key){
		return db.query(dbHelper.USERS, row_key, Query, null, null, null, "name");
	}
	public Cursor getUsers(String[] row_key, String Query, String[] args){
		return db.query(dbHelper.USERS, row_key, Query,args, null, null, null);
	}
	
	//user table operations
	public String getName(String jabberid){
		String name="";
		Cursor cursor=db.query(dbHelper.USERS, column_name, "userid = ?", new String[]{StringUtils.parseName(jabberid)}, null, null, null);
		if(cursor.moveToFirst()){
			name=cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	/**
	 * Returns the jid of the first user with this exact name, or null. When two users share a
	 * name, which one is returned depends on row order.
	 */
	public String getJabberidFromName(String name){
		String jabberid=null;
		Cursor cursor=db.query(dbHelper.USERS, column_jabberid, "name = ?", new String[]{name}, null, null, null);
		if(cursor.moveToFirst()){
			jabberid=cursor.getString(0);
		}
		cursor.close();
		return jabberid;
	}
	/**
	 * Collects the jid of each member of the group, or returns an empty list when there are none.
	 */
	public ArrayList<String> getJabberidFromGroup(String groupname){
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = db.query(dbHelper.USERS, column_jabberid, "usergroup = ?", new String[]{groupname}, null, null, null);
		if(cursor.moveToFirst()){
			do{
				list.add(cursor.getString(0));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	public ArrayList<String> getNameFromGroup(String groupname){
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = db.query(dbHelper.USERS, column_name, "usergroup = ?", new String[]{groupname}, null, null, null);
		if(cursor.moveToFirst()){
			do{
				list.add(cursor.getString(0));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	/**
	 * Like getName, but takes a userid that is already bare, so no parsing is done.
	 */
	public String getNameFromUserid(String userid){
		String name="";
		Cursor cursor=db.query(dbHelper.USERS, column_name, "userid = ?", new String[]{userid}, null, null, null);
		if(cursor.moveToFirst()){
			name=cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	/**
	 * Reverse lookup from a name; returns the first match, or null.
	 */
	public String getUserId(String name){
		String id=null;
		Cursor cursor=db.query(dbHelper.USERS, column_userid, "name = ?", new String[]{name}, null, null, null);
		if(cursor.moveToFirst()){
			id=cursor.getString(0);
		}
		cursor.close();
		return id;
	}
	public String getJabberid(String userid){
		String jabberid=null;
		Cursor cursor=db.query(dbHelper.USERS, column_jabberid, "userid = ?", new String[]{userid}, null, null, null);
		if(cursor.moveToFirst()){
			jabberid=cursor.getString(0);
		}
		cursor.close();
		return jabberid;
	}
	/**
	 * Returns column 0 usergroup and column 1 presencetype for the user.
	 */
	public Cursor getGroupAndPresence(String userid){
		return db.query(dbHelper.USERS, column_GroupAndPresence, "userid = ?", new String[]{userid}, null, null, null);
	}
	//user table operations
	public Cursor getUserInfo(String jabberid, String[] row_name){
		return db.query(dbHelper.USERS, row_name, "jabberid =?", new String[]{jabberid}, null, null, null);	
	}
	public Cursor getUserInfoFromUserid(String userid, String[] row_name){
		return db.query(dbHelper.USERS, row_name, "userid = ?", new String[]{userid}, null, null, null);
	}
	/**
	 * Reads the user's presencestatus column. Returns null both when the user is missing and when
	 * the column is NULL.
	 */
	public String getPersonalMessage(String jabberid){
		String status=null;
		Cursor cursor=db.query(dbHelper.USERS, new String[]{"presencestatus"}, "jabberid = ?", new String[]{jabberid}, null, null, null);
		if(cursor.moveToFirst()){
			status=cursor.getString(0);
		}
		cursor.close();
		return status;
	}
	/**
	 * Returns a group row when any of its users with presencetype 0 matches the text at the start
	 * of the name or at a word start. It also returns the 'zzzzofflineusers' row when at least one
	 * presencetype 1 user matches. The four arguments bind the two patterns twice, once for each
	 * subquery.
	 */
	public Cursor filter(CharSequence constraint){
		String wordStart=" "+constraint;
		return db.rawQuery("select groupname,favourite,_id from "+dbHelper.GROUPS+" where "
				+ "(groupname in " +
				" (select DISTINCT usergroup from "+dbHelper.USERS+" where "+
				"(name like ? or name like ?) and presencetype = 0 )) "
				+ "or "
				+ "(groupname = 'zzzzofflineusers' and "
				+ "(select count(name) from "+dbHelper.USERS+" where presencetype = 1 and (name like ? or name like ?))"
				+ " != 0) order by groupname", new String[]{constraint+"%","%"+wordStart+"%",constraint+"%","%"+wordStart+"%"});
	}
	
	/**
	 * Matches only names that start with the text, unlike the word-start search in getUsers.
	 */
	public Cursor filterUser(CharSequence constraint, String[] rows){
		return db.query(dbHelper.USERS, rows, "name like ?", new String[]{constraint+"%"}, null, null, "name");
	}
	
	//message table operations
	public long insertMessages(ContentValues values){
		return db.insert(dbHelper.MESSAGES, null, values);
	}
	
	public int updateMessage(ContentValues values, long rowid){
		return db.update(dbHelper.MESSAGES, values, "_id = "+rowid, null);
	}
	
	/**
	 * True when a row with this exact messageid exists and is not marked deleted.
	 */
	public boolean isMessageThere(String msgid) {
		boolean b=false;
		Cursor cursor = db.query(dbHelper.MESSAGES, null, "messageid = ? and deleted = 0", new String[]{msgid}, null, null, null);
		if(cursor.getCount()!=0) b=true;
		cursor.close();
		return b;
	}
	
	/**
	 * Also matches the id anywhere inside the messageids column, because the pattern is "%id%". An
	 * id that is a substring of another id therefore matches too.
	 */
	public boolean isMessageThere(String msgid, boolean room){
		boolean b=false;
		short rooms = (short) ((room)?1:0);
		 Cursor cursor=db.rawQuery("select messageids from "+dbHelper.MESSAGES+" where room = "+rooms+" and deleted = 0 and (messageid = ? or messageids like ? )", new String[]{msgid, "%"+msgid+"%"});
		if(cursor.getCount()!=0) b=true;
		cursor.close();
		return b;
	}
	/**
	 * Full rows of room messages that are not deleted and match the id exactly or inside
	 * messageids, with the same substring rule as isMessageThere.
	 */
	public Cursor getRoomMessage(String messageid){
		return db.rawQuery("select * from "+dbHelper.MESSAGES+" where room = 1 and deleted = 0 and (messageid = ? or messageids like ? )", new String[]{messageid, "%"+messageid+"%"});
	}
	
	public Cursor getMessages(String[] rows, String where, String[] whereargs) {
		return db.query(dbHelper.MESSAGES, rows, where, whereargs, null, null, null);
	}
	
	public Cursor getMessages(String[] rows, String where, String[] whereargs, String order) {
		return db.query(dbHelper.MESSAGES, rows, where, whereargs, null, null, order);
	}
	
	
	//get all incoming single chat messages with the given status
	public Cursor getMessages(String[] rows, short ack){
		return db.query(dbHelper.MESSAGES, rows, "isyou = 0 and room = 0 and status = "+ack, null, null, null, null);
	}
	//get incoming messages of a room with the given status
	public Cursor getRoomMessages(String room, String[] rows, short ack){
		return db.query(dbHelper.MESSAGES, rows, "jabberid = ? and isyou = 0 and room = 1 and status = "+ack, new String[]{room}, null, null, null);
	}
	//get incoming room messages with the given status for all rooms
	public Cursor getRoomMessages(String[] rows, short ack) {
		return db.query(dbHelper.MESSAGES, rows, "room = 1 and isyou = 0 and status = "+ack, null, null, null, null);
	}

	//messages table operations
	//check whether header has already printed 
	public boolean isDateHeaderThere(long time, String chatid){
		boolean b=false;
		Cursor cursor=db.query(dbHelper.MESSAGES, null, "time = "+time+" and jabberid = ?" +" and messagetype = "+MessageType.HEADER.getvalue()+" and deleted = 0", new String[]{chatid}, null, null, null);
		if(cursor.getCount()!=0) b=true;
		cursor.close();
		return b;
	}
	//update the status of all incoming messages
	public void updateAllMessageStatus(ContentValues values){
		db.update(dbHelper.MESSAGES, values, "isyou = 0 and status != " + MessageStatus.LOCAL.ordinal() + " and status != " + MessageStatus.NONE.ordinal()+" and status != "+ MessageStatus.DISPLAYED.ordinal(), null);
	}
	//update all incoming messages for particular jabberid
	public void updateAllMessageStatusForJabberid(ContentValues value,String jabberid)
	{
		String select="isyou = ? and jabberid = ? ";
		db.update(dbHelper.MESSAGES,value,select,new String[]{"0",jabberid});
	}
	//delete all messages in a particular chat screen
	public void deleteMessageOnBackground(final String jabberid){
		thread_delete=new Thread(){
			public void run(){
				deleteMessage(jabberid);
			}
		};
		thread_delete.start();
	}	
	
	//delete secure messages of a particular chat screen
	public int deleteSecuredMessage(String chatid){
		return db.delete(dbHelper.MESSAGES, "jabberid = ? and messagetype = "+ MessageType.SECURE_MESSAGE.ordinal(), new String[]{chatid});
	}
	//delete all secure message
	public void deleteAllSecureMessage(){
		db.delete(dbHelper.MESSAGES, "secure = ? or messagetype = ?", new String[]{"1",""+MessageType.SECURE_MESSAGE.ordinal()});
	}
	//delete messages older than the given time
	public int deleteMessage(long time){
		return db.delete(dbHelper.MESSAGES, "time < "+time , null);
	}
	//delete all messages
	public int deleteMessage(){
		return db.delete(dbHelper.MESSAGES, null, null);
	}
	//delete older messages of a chat type
	public int deleteMessage(long time, ChatType chatType){
		return db.delete(dbHelper.MESSAGES, "time < "+time + " and (chattype = "+chatType.ordinal() +" or chattype = "+ChatType.NONE.ordinal()+")", null);
	}
	//delete all messages of a chat screen
	public void forcedeleteMessage(final String chatid){
		Thread thread=new Thread(){
			public void run(){
				db.delete(dbHelper.MESSAGES, "jabberid = ?", new String[]{chatid});
			}
		};
		thread.start();
	}
	//mark messages of a chat screen as deleted
	public synchronized void deleteMessage(String chatid){
		ContentValues values = new ContentValues();
		values.put("deleted", true);
		db.update(dbHelper.MESSAGES, values, "(jabberid =  ?) and (messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or filestatus =  ? or filestatus = ? or filestatus = ? or filestatus = ? or filestatus = ? or filestatus = ?) and (deleted != ?)",
				new String[]{chatid, 
					""+MessageType.MESSAGE.ordinal(), 
					""+MessageType.HEADER.ordinal(),
					""+MessageType.SECURE_MESSAGE.ordinal(), 
					""+MessageType.MESSAGE_REPLY.ordinal(), 
					""+MessageType.FILE_REPLY.ordinal(),
					""+MessageType.MESSAGE_FORWARD.ordinal(),
					""+MessageType.MESSAGE_VOICECALL.ordinal(),
					""+MessageType.MESSAGE_DRIVE.ordinal(),
					""+MessageType.MESSAGE_VIDEO_CONFERENCE.ordinal(),
					""+MessageType.MESSAGE_POLL.ordinal(),
					""+FileStatus.Successful.ordinal(),
					""+FileStatus.Error.ordinal(),
					""+FileStatus.Canceled.ordinal(),
					""+FileStatus.Local.ordinal(),
					""+FileStatus.Denied.ordinal(),
					""+FileStatus.RemoteServerNotConnected.ordinal(),
					"1"});
		db.delete(dbHelper.OFFLINEMESSAGES, "_to = ?", new String[]{chatid});
	}
	public int deleteMessageFromMessageid(String messageid){
		return db.delete(dbHelper.MESSAGES, "messageid = ?", new String[]{messageid});
	}
	/**
	 * Deletes the message row first and then the received file at the given path.
	 */
	public void deleteForwardFileMessage(String messageid, String filepath){
		deleteMessageFromMessageid(messageid);
		app.deleteReceivedFile(filepath);
	}
	public int deleteSingleChatAndAnnouncement(){
		return db.delete(dbHelper.MESSAGES, "chattype = ? or chattype = ?", new String[]{""+ChatType.SINGLE_CHAT.ordinal(),""+ChatType.ANNOUNCEMENT.ordinal()});
	}
	public int deleteSingleChatAndGroupChatAndAnnouncement(){
		return db.delete(dbHelper.MESSAGES, "chattype = ? or chattype = ? or chattype = ?", new String[]{""+ChatType.SINGLE_CHAT.ordinal(),""+ChatType.GROUP_CHAT.ordinal(),""+ChatType.ANNOUNCEMENT.ordinal()});
	}
	public int deleteGroupChat(){
		return db.delete(dbHelper.MESSAGES, "chattype = ? ", new String[]{""+ChatType.GROUP_CHAT.ordinal()});
	}
	public int deleteRoomMessagesForJabberId(String jabberId){
		return db.delete(dbHelper.MESSAGES, "chattype = ? and jabberid = ?", new String[]{""+ChatType.ROOM.ordinal(), jabberId});
	}
	/**
	 * Counts the chat's rows with isunread = 1, deleted ones included, and returns the count as a
	 * short.
	 */
	public short getUnreadCount(String jabberid){
		short count=0;
		Cursor cursor=db.rawQuery("select count(jabberid) from "+dbHelper.MESSAGES+" where isunread = 1 and jabberid = ?", new String[]{jabberid});
		if(cursor.moveToFirst()){
			count=cursor.getShort(0);
		}
		cursor.close();
		return count;
	}
	//Get the count of a chat messages which needs to be acknowledged
	public short getAckCount(String jabberid){
		short count=0;
		Cursor cursor=db.rawQuery("select count(jabberid) from "+dbHelper.MESSAGES+" where deleted = ? and isyou = ? and ack = ? and jabberid = ?", new String[]{"0","1",""+Acknowledge.ACKNOWLEDGE.ordinal(),jabberid});
		if(cursor.moveToFirst()){
			count=cursor.getShort(0);
		}
		cursor.close();
		return count;
	}
	/**
	 * Same as getAckCount but also requires status DELIVERD_TO_SERVER, and it does not check the
	 * deleted flag.
	 */
	public short getGroupAckCount(String jabberid){
		short count=0;
		Cursor cursor=db.rawQuery("select count(jabberid) from "+dbHelper.MESSAGES+" where isyou = ? and jabberid = ? and ack = ? and status = ?", new String[]{"1",jabberid,""+Acknowledge.ACKNOWLEDGE.ordinal(),""+MessageStatus.DELIVERD_TO_SERVER.ordinal()});
		if(cursor.moveToFirst()){
			count=cursor.getShort(0);
		}
		cursor.close();
		return count;
	}
	private String[] columns_messageid={"messageid"};
	//Get all messageids of a chat which need to be acknowledged
	public Cursor getAckMessageid(String chatid){
		return db.query(dbHelper.MESSAGES, columns_messageid, "ack = ? and jabberid = ? ", new String[]{""+Acknowledge.ACKNOWLEDGE.ordinal(), chatid}, null, null, null);
	}
	
	public Cursor getUnreadMessageid(String jabberid){
		return db.query(dbHelper.MESSAGES, columns_messageid, "isunread = ? and jabberid = ?", new String[]{"1",jabberid}, null, null, null);
	}

	//get a message for particular message id
	public  Cursor getMessage(String messageid, String[] projection){
		return db.query(dbHelper.MESSAGES, projection, "messageid = ? and deleted != 1", new String[]{messageid}, null, null, null);
	}
	//
	public  Cursor getMessage(String messageid, String jabberid, String[] projection){
		return db.query(dbHelper.MESSAGES, projection, "deleted != 1 and jabberid = ? and messageid = ?", new String[]{jabberid, messageid}, null, null, null);
	}
	/**
	 * All non-deleted rows of the chat, oldest first by time.
	 */
	public Cursor getMessages(String chatid){
		return db.query(dbHelper.MESSAGES, null, "jabberid = ? and deleted = 0", new String[]{chatid}, null, null,"time");
	}	
	/**
	 * For a full address like "room@host/res", it also matches rows stored under the bare
	 * "room@host". When the bare address is empty, only the chatid is used. Grouping by messageid
	 * gives one row per id, ordered by time.
	 */
	public Cursor getMessagesWithDistinctMessageid(String chatid){
		String bareAddress = StringUtils.parseBareAddress(chatid);
		String where = null;
		String[] whereargs = null;
		if (bareAddress.isEmpty()) {
			where = "jabberid = ? and deleted = 0";
			whereargs = new String[]{chatid};
		} else {
			where = "(jabberid = ? or jabberid = ?) and deleted = 0";
			whereargs = new String[]{chatid, bareAddress};
		}
		return db.query(true, dbHelper.MESSAGES, null, where, whereargs, "messageid", null, "time", null);
	}
	public Cursor getMessagesWithDistinctMessageid(String chatid, String[] rows){
		String bareAddress = StringUtils.parseBareAddress(chatid);
		String where = null;
		String[] whereargs = null;
		if (bareAddress.isEmpty()) {
			where = "jabberid = ? and deleted = 0";
			whereargs = new String[]{chatid};
		} else {
			where = "(jabberid = ? or jabberid = ?) and deleted = 0";
			whereargs = new String[]{chatid, bareAddress};
		}
		return db.query(true, dbHelper.MESSAGES, rows, where, whereargs, "messageid", null, "time", null);
	}
	
	/**
	 * Drops a date header that directly follows another header and a header at the end,
	 * then loads the remaining messages of the chat.
	 * @param cursor
	 * @return
	 */
	private Cursor removeHeader(Cursor cursor, String chatid){
		ArrayList<String> list = new ArrayList<String>();
		// Scans the rows in time order and keeps a list of ids. A header that follows another
		// header replaces it, and a header in the last row is never added. For example, the types
		// H1,H2,M,H3 keep H2 and M.
		if(cursor.moveToFirst()){
			int messagetype_index = cursor.getColumnIndex("messagetype");
			int messageid_index = cursor.getColumnIndex("messageid");
			int type;
			String messageid = null;
			String last_messageid = null;
			int last_type = -1;
			do{
				type = cursor.getInt(messagetype_index);
				messageid = cursor.getString(messageid_index);
				if(type == MessageType.HEADER.ordinal()){
					// list.remove(Object) drops the first equal id, which is the previous header,
					// because ids are grouped to be distinct.
					if(type == last_type){
						list.remove(last_messageid);
					}
					
					// continue inside do-while jumps to moveToNext, which is false on the last
					// row, so the loop ends without adding it.
					if(cursor.isLast()){
						//do not add last header, no message after header, hence no need of header
						continue;
					}
					
				}
				last_type = type;
				last_messageid = messageid;
				list.add(messageid);
			}while(cursor.moveToNext());
		}
		cursor.close();
		if(list.size() != 0){
			// The ids are loaded in chunks of at most 998, so with the chat id no query binds more
			// than 999 variables, the smallest limit SQLite has. The list is in time order, so the
			// chunks follow one another in time too.
			final int chunk = 998;
			// Rounds up to the number of chunks. For example, 2500 ids give (2500+997)/998 = 3
			// cursors holding 998, 998 and 504 ids.
			Cursor[] cursors = new Cursor[(list.size() + chunk - 1) / chunk];
			for(int c = 0; c < cursors.length; c++){
				int from = c * chunk;
				int size = Math.min(chunk, list.size() - from);
				String[] args = new String[size + 1];
				args[0] = chatid;
				for(int i = 0; i < size; i++){
					args[i + 1] = list.get(from + i);
				}
				cursors[c] = getMessages(null, "jabberid = ? and messageid in ("+makePlaceHolder((short)size)+")", args, "time");
			}
			// A single chunk is returned as it is. Several chunks are joined with MergeCursor,
			// which reads them one after another.
			return cursors.length == 1 ? cursors[0] : new MergeCursor(cursors);
		}else{
			// With no ids, it returns an empty cursor with only an _id column, so callers always
			// get a non-null cursor.
			return new MatrixCursor(new String[] { "_id" });
		}
	}
	public Cursor getMessagesWithDistinctMessageIdAllFiles(String chatid){
		
		String[] values={
				"0",//deleted
				chatid, //chatid
				MessageType.FILE.ordinal()+"",//messagetype file or
				MessageType.HEADER.ordinal()+"", //messagetype 
				MessageType.AUDIO.ordinal()+"",//AUDIO MESSAGE TYPE			
				MessageType.MESSAGE.ordinal()+"",//MESSAGE TYPE FOR LINKS
				MessageType.MESSAGE_REPLY.ordinal()+"",//MESSAGE REPLY TYPE FOR LINKS
				MessageType.MESSAGE_FORWARD.ordinal()+"",//MESSAGE FORWARD TYPE FOR LINKS
				MessageType.SECURE_MESSAGE.ordinal()+"",//SECURE MESSAGE TYPE FOR LINKS
				MessageType.FILE_REPLY.ordinal()+"",//FILE TYPE WITH REPLY MESSAGE		
				"%http://%",//LINK
	            "%https://%",//LINK
	            "%www://%"//LINK
		};
		// Only the type and id columns are fetched, because removeHeader reloads the full rows by
		// id.
		Cursor c = db.query(true, dbHelper.MESSAGES, new String[]{"messagetype","messageid"}, 
				"deleted = ? and jabberid = ? and " +
				"((messagetype = ? or messagetype = ? or messagetype = ? ) " +
				"or " +
				"((messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ?) and (message like ? or message like ? or message like ?)))",
				values, "messageid", null, "time", null);
		return removeHeader(c, chatid);
	}
	/**
	 * Image files are FILE rows whose message text ends in one of the listed extensions, because
	 * each pattern starts with "%". SQLite LIKE ignores case for ASCII letters.
	 */
	public Cursor getMessagesWithDistinctMessageIdPhotos(String chatid){
		String[] values={
				"0",//deleted
				chatid, //chatid
				MessageType.FILE.ordinal()+"",//messagetype
				MessageType.HEADER.ordinal()+""
		};
		Cursor c = db.query(true,dbHelper.MESSAGES, new String[]{"messagetype","messageid"}, 
				"deleted = ? and jabberid = ? and " +
				"((messagetype = ? and (message like '%.png' or message like '%.jpg' or message like '%.jpeg' or message like '%.svg' or message like '%.tif' or message like '%.gif' or message like '%.bmp')) " +
				"or messagetype = ? )",
				values, "messageid", null, "time", null);
		return removeHeader(c, chatid);
	}
	/**
	 * Same pattern as the photo query with video extensions. Here all columns are fetched, but
	 * removeHeader still reloads the rows by id.
	 */
	public Cursor getMessagesWithDistinctMessageIdVideos(String chatid){
		String[] values={
				"0",//deleted
				chatid, //chatid
				MessageType.FILE.ordinal()+"",//messagetype
				MessageType.HEADER.ordinal()+""
		};
		return removeHeader(db.query(true, dbHelper.MESSAGES,null,
				"deleted = ? and jabberid = ? and " +
				"((messagetype = ?  and (message like '%.mp4' or message like '%.avi' or message like '%.ogg' or message like '%.wmv' or message like '%.webm' or message like '%.flv')) " +
				"or messagetype = ? )",
				values, "messageid", null, "time", null), chatid);
	}
	/**
	 * Audio rows are matched on AUDIO type and on one of the listed extensions at the end of the
	 * text.
	 */
	public Cursor getMessagesWithDistinctMessageIdAudios(String chatid){
		String[] values={
				"0",//deleted
				chatid, //chatid
				MessageType.AUDIO.ordinal()+"",//messagetype
				MessageType.HEADER.ordinal()+""
		};
		return removeHeader(db.query(true, dbHelper.MESSAGES,null,
				"deleted = ? and jabberid = ? and " +
				"((messagetype = ? and (message like '%.m4a' or message like '%.mp3' or message like '%.wav' or message like '%.aac' or message like '%.aax' or message like '%.aliff' or message like '%.m4p' or message like '%.m4b' or message like '%.gsm' or message like '%.au' or message like '%.dvf' or message like '%.msv' or message like '%.mmf' or message like '%.tta' or message like '%.wma' or message like '%.raw' or message like '%.ra' or message like '%.rm' or message like '%.aa' or message like '%.alac')) " +
				"or messagetype = ? )",
				values, "messageid", null, "time", null), chatid);
	}
	/**
	 * Documents are FILE rows ending in one of the listed extensions. The pattern "%.doc" does not
	 * match names ending in ".docx".
	 */
	public Cursor getMessagesWithDistinctMessageIdDocuments(String chatid){
		String[] values={
				"0",//deleted
				chatid, //chatid
				MessageType.FILE.ordinal()+"",//messagetype
				MessageType.HEADER.ordinal()+""
		};
		return removeHeader(db.query(true, dbHelper.MESSAGES,null,
				"deleted = ? and jabberid = ? and " +
				"((messagetype = ? and (message like '%.doc' or message like '%.xls' or message like '%.pdf' or message like '%.txt' or message like '%.rtf' or message like '%.apk' or message like '%.ppt' or message like '%.zip')) " +
				"or messagetype = ? )",
				values, "messageid", null, "time", null), chatid);
	}
	/**
	 * Link rows are the five text-bearing types whose text contains one of the three URL prefixes,
	 * plus headers for removeHeader to clean up.
	 */
	public Cursor getMessagesWithDistinctMessageIdLinks(String chatid){
		String[] values={
				"0",//deleted
				chatid,	//chatid	
				"" + MessageType.MESSAGE.ordinal(),//MESSAGE TYPE FOR LINKS
				"" + MessageType.MESSAGE_REPLY.ordinal(),//MESSAGE REPLY TYPE FOR LINKS 
				"" + MessageType.MESSAGE_FORWARD.ordinal(),//MESSAGE FORWARD TYPE FOR LINKS
				"" + MessageType.SECURE_MESSAGE.ordinal(),//SECURE MESSAGE TYPE FOR LINKS
				"" + MessageType.FILE_REPLY.ordinal(),//FILE TYPE WITH REPLY MESSAGE		
				"%http://%",//LINK
				"%https://%",//LINK
	            "%www://%",//LINK
	            "" + MessageType.HEADER.ordinal()
		};
		return removeHeader(db.query(true, dbHelper.MESSAGES,null,
				"deleted = ? and jabberid = ? and " +
				"(((messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ? or messagetype = ?) and (message like ? or message like ? or message like ?)) " +
				"or messagetype = ? )",
				values, "messageid", null, "time", null), chatid);
	}
	
	
	/**
	 * Rows of the chat strictly newer than the given time, with no deleted filter and no ordering.
	 */
	public Cursor getMessages(String chatid, long time){
		return db.query(dbHelper.MESSAGES, null, "jabberid = ? and time > "+time, new String[]{chatid}, null, null, null);
	}
	/**
	 * The inner query takes the newest rows by _id and the outer query puts them back in ascending
	 * order. For example, with 200 rows and a limit of 50, it returns rows 151 to 200, oldest
	 * first.
	 */
	public synchronized  Cursor getMessages(String chatid, short limit){
		return db.rawQuery("select * from (select * from "+dbHelper.MESSAGES+" where jabberid = ? order by _id desc limit "+limit+") alias order by _id" , new String[]{chatid});
	}
	//update all messages of a chat screen
	public void updateMessage(String chatid, ContentValues values){
		db.update(dbHelper.MESSAGES, values, "jabberid = ?", new String[]{chatid});
	}
	public int updateMessage(ContentValues values,String where){
		return db.update(dbHelper.MESSAGES, values, where, null);
	}
	public int updateMessage(ContentValues values,String where, String[] args){
		return db.update(dbHelper.MESSAGES, values, where, args);
	}
	//messages table operations
	public int updateMessageStatus(String chatid, String messageid, ContentValues state){
		return db.update(dbHelper.MESSAGES, state, "messageid = ? and status != "+MessageStatus.DISPLAYED.ordinal(), new String[]{messageid});
	}
	public int updateMessageStatus(String where, String[] whereargs, ContentValues values){
		return db.update(dbHelper.MESSAGES, values, where, whereargs);
	}
	public int updateMessageWithMessageid(String messageid , ContentValues values){
		return db.update(dbHelper.MESSAGES, values, "messageid = ?", new String[]{messageid});
	}
	//update the status of all incoming messages not yet displayed
	public int updateMessageStatus(ContentValues status){
		return db.update(dbHelper.MESSAGES, status, "deleted = 0 and isyou = 0 and status != "+MessageStatus.LOCAL.ordinal()+" and status != "+MessageStatus.DISPLAYED.ordinal(), null);
	}

	/**
	 * Column order used by both getLastMessageId overloads: 0 messageid, 1 jabberid, 2 messageids,
	 * 3 isyou.
	 */
	private String[] columns_messages={"messageid","jabberid","messageids","isyou"};
	/**
	 * Looks at the newest MESSAGE or FILE row that is not a room row, has a non-empty id and is
	 * not LOCAL. For a conference chat sent by this user with a messageids list, the last id in
	 * the list is used. For example, "acode000split0b" gives "b". Returns "" when nothing matches.
	 */
	public String getLastMessageId(){
		String id="";
		Cursor cursor=null;
		cursor=db.query(dbHelper.MESSAGES, columns_messages, "(messagetype = "+MessageType.MESSAGE.ordinal()+" or messagetype = "+MessageType.FILE.ordinal()+") and messageid != '' and room = 0 and status != "+MessageStatus.LOCAL.ordinal() , null, null, null, "time desc");
		if(cursor.moveToFirst()){
			String jabberid = cursor.getString(1);
			String messageids=cursor.getString(2);
			if(jabberid.contains("conference") && cursor.getShort(3)==1 && messageids!=null){
				String[] ids=messageids.split("code000split0");
				id=ids[ids.length-1];
			}else{
				id=cursor.getString(0);
			}
		}
		cursor.close();
		return id;
	}
	/**
	 * Newest non-deleted row with buzz = 0, leaving out FILE and AUDIO rows whose pid is '1'. Rows
	 * with any other pid, or a null pid, pass the filter.
	 */
	public Cursor getLastMessagedetail(String jabberid, String[] rows){
		return db.query(dbHelper.MESSAGES, rows, "jabberid = ? and deleted != 1 and buzz = 0 and ((pid = '1' and (messagetype != ? and messagetype != ?)) or pid != ? or pid is null )", new String[]{jabberid,""+MessageType.FILE.ordinal(),""+MessageType.AUDIO.ordinal(),"1"}, null, null, "time desc",
		           "1");
	}
	/**
	 * Same filter as getLastMessagedetail, plus isyou = 0.
	 */
	public Cursor getLastOutgoingMessage(String jabberid, String[] rows){
		return db.query(dbHelper.MESSAGES, rows, "isyou = 0 and jabberid = ? and deleted != 1 and buzz = 0 and ((pid = '1' and (messagetype != ? and messagetype != ?)) or pid != ? or pid is null )", new String[]{jabberid,""+MessageType.FILE.ordinal(),""+MessageType.AUDIO.ordinal(),"1"}, null, null, "time desc",
		           "1");
	}
	/**
	 * Newest non-deleted row of the chat with no type filter. fillLastMessageInfo builds the chat
	 * summary from it.
	 */
	public Cursor getLastMessageDetail(String jabberid, String[] rows){
		return db.query(dbHelper.MESSAGES, rows, "jabberid = ? and deleted != 1", new String[]{jabberid}, null, null, "time desc",
		           "1");
	}
	
	public Cursor getLastMessage(String jabberid, String[] rows){
		return db.query(dbHelper.MESSAGES, rows, "jabberid = ? and deleted != 1 and ((pid = '1' and (messagetype != ? and messagetype != ?)) or pid != ? or pid is null )", new String[]{jabberid,""+MessageType.FILE.ordinal(),""+MessageType.AUDIO.ordinal(),"1"}, null, null, "time desc",
		           "1");
	}
	
	
	/**
	 * Newest room row for this room that is not LOCAL and has a non-empty id. For outgoing rows,
	 * the last id in messageids is preferred, as in the no-argument version.
	 */
	public String getLastMessageId(String roomid){
		String id="";
		Cursor cursor=db.query(dbHelper.MESSAGES, columns_messages, "room = ? and jabberid = ? and buzz = ? and status != ? and messageid != ?", new String[]{"1",roomid,"0",""+MessageStatus.LOCAL.ordinal(),""}, null, null, "time desc");
		if(cursor.moveToFirst()){
			String messageids=cursor.getString(2);
			if(cursor.getShort(3)==1 && messageids!=null){
				String[] ids=messageids.split("code000split0");
				id=ids[ids.length-1];
			}else{
				id=cursor.getString(0);
			}
		}
		cursor.close();
		return id;
	}
	/**
	 * Finds non-deleted rows whose messageids contain the id as a substring, in rooms or in
	 * one-to-one chats as isroom selects.
	 */
	public Cursor getMessageInfo(String messageid, boolean isroom){
		short room=(short)((isroom)?1:0);
		return db.rawQuery("select messageids,message,messageid,title from "+dbHelper.MESSAGES+" where room = "+room+" and deleted = 0 and messageids like ?", new String[]{"%"+messageid+"%"});
	}
	//Get file path of a messageid
	private String[] columns_filepath={"filepath"};
	/**
	 * Returns the filepath of the first row with this messageid, or null. Deleted rows are
	 * included.
	 */
	public String getFilePath(String messageid){
		String filepath=null;
		Cursor cursor=db.query(dbHelper.MESSAGES, columns_filepath, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			filepath=cursor.getString(0);
		}
		cursor.close();
		return filepath;
	}
	
	private String[] columns_id={"_id"};
	//Get _id of a messageid
	public long getMessageRowId(String messageid){
		long id=0;
		Cursor cursor = db.query(dbHelper.MESSAGES, columns_id, "messageid=?", new String[]{messageid}, null, null, null);
		if(cursor.moveToNext()){
			id=cursor.getLong(0);
		}
		cursor.close();
		return id;
	}
	//Check the message is Room Message or not
	public boolean isRoomMessage(String messageid){
		boolean b=false;
		Cursor cursor=db.query(dbHelper.MESSAGES, columns_rooms, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			if(0!=cursor.getShort(0))b=true;
		}
		cursor.close();
		return b;
	}
	
	private String[] columns_rooms={"room"};
	//Get Jabberid for a messageid
	private String[] columns_msg_jabberid={"jabberid"};
	public String getJabberidForMessage(String messageid){
		String jabberid=null;
		Cursor cursor=db.query(dbHelper.MESSAGES, columns_msg_jabberid, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			jabberid=cursor.getString(0);
		}
		cursor.close();
		return jabberid;
	}
	//Get title for a messageid
	private String[] columns_title={"title"};
	public String getTitleForMessage(String messageid){
		String title=null;
		Cursor cursor=db.query(dbHelper.MESSAGES, columns_title, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			title=cursor.getString(0);
		}
		cursor.close();
		return title;
	}
	
	//User info table operations
	//insert user info in Userinfo table
	public void insertUserInfo(ContentValues values){
		db.insert(dbHelper.USERINFO, null, values);
	}
	
	//update user info in user info table
	public void updateUserInfo(ContentValues values, String userid){
		db.update(dbHelper.USERINFO, values, "userid =?", new String[]{userid});
	}
	
	/**
	 * count(name) skips NULL names, so rows whose name is NULL count as empty too.
	 */
	public boolean isUserInfoEmpty(){
		boolean isempty=false;
		Cursor cursor=db.rawQuery("select count(name) from "+dbHelper.USERINFO, null);
		if(cursor.moveToFirst()){
			if(cursor.getInt(0)==0){
				isempty=true;
			}
		}else{
			isempty=true;
		}
		cursor.close();
		return isempty;
	}
	public Cursor getUserInfo(String userid){
		return db.query(dbHelper.USERINFO, null, "userid = ?", new String[]{userid}, null, null, null);
	}
	public Cursor getInfo(String userid, String[] rows){
		return db.query(dbHelper.USERINFO, rows, "userid = ?", new String[]{userid}, null, null, null);
	}
	public String getNameFromInfoTable(String userid){
		String name="";
		Cursor cursor=db.query(dbHelper.USERINFO, new String[]{"name"}, "userid = ?", new String[]{userid}, null, null, null);
		if(cursor.moveToFirst()){
			name=cursor.getString(0);
		}
		cursor.close();
		return name;
	}
	public String getMobileNumber(String userid){
		String mob="";
		Cursor cursor=db.query(dbHelper.USERINFO, new String[]{"mobile"}, "userid = ?", new String[]{userid}, null, null, null);
		if(cursor.moveToFirst()){
			mob=cursor.getString(0);
		}
		cursor.close();
		return mob;
	}
	/**
	 * Matches the number anywhere in the stored mobile, so "1234" matches "+91 1234 5678". Returns
	 * the first matching userid, or null.
	 */
	public String getUserIdFromMobileNumber(String mobileNumber){
		String userid = null;
		Cursor cursor = db.rawQuery("select userid from "+dbHelper.USERINFO+" where mobile like ?", new String[]{"%"+mobileNumber+"%"});
		if(cursor.moveToFirst()){
			userid = cursor.getString(0);
		}
		cursor.close();
		return userid;
	}
	public Cursor getAllUserInfo(String[] row_name){
		return db.query(dbHelper.USERINFO, row_name, null, null, null, null, null);
	}
	public Cursor getAllUserInfo(String[] row_name, String query, String[] args){
		return db.query(dbHelper.USERINFO, row_name, query, args, null, null, null);
	}
	
	//offline messages table
	//insert offline message in Offline table
	public void insertOfflineMessage(ContentValues values){
		db.insert(dbHelper.OFFLINEMESSAGES, null, values);
	}
	//Read All offline messages from Offline table
	public Cursor readAllOfflineMessage(){
		return db.query(dbHelper.OFFLINEMESSAGES, null, "_from = ?", new String[]{myjabberid}, null, null, null);	
	}
	//delete all offline messages sent from the logged in user
	public void deleteOfflineMessage(){
		db.delete(dbHelper.OFFLINEMESSAGES, "_from = ?", new String[]{myjabberid});
	}
	
	//get OfflineFiles in which deleted not Equal 1
	public Cursor readOfflineFiles(String[] rows, boolean isroom){
		return db.query(dbHelper.MESSAGES, rows, "filestatus = "+FileStatus.Local.ordinal()+" and deleted != 1 and room = "+((isroom)?1:0), null, null, null, null);
	}
	public Cursor readSingleChatOfflineFiles(String[] rows){
		return db.query(dbHelper.MESSAGES, rows, "filestatus = "+FileStatus.Local.ordinal()+" and deleted != 1 and chattype = "+ChatType.SINGLE_CHAT.ordinal(), null, null, null, null);
	}
	//get OfflineFiles in which deleted not Equal 1 with chat screen id
	public Cursor readOfflineFilesFromChatid(String chatid, String[] rows){
		return db.query(dbHelper.MESSAGES,rows, "filestatus = "+FileStatus.Local.ordinal()+" and jabberid = ? and deleted != 1", new String[]{chatid}, null, null ,null);
	}
	//get OfflineFiles in which deleted not equal 1 with jabberid
	public Cursor readOfflineFilesFromJabberid(String[] rows, String jabberid ){
		return db.query(dbHelper.MESSAGES,rows,"filestatus = "+FileStatus.Local.ordinal()+" and deleted != 1 and room = 1 and jabberid = ?", new String[]{jabberid}, null, null, null);
	}

	//Mails
	private String mail_sortorder=null;
	public long insertMail(ContentValues values){
		return db.insert(dbHelper.MAILS, null, values);
	}

	/**
	 * Only mails whose myid equals the current myjabberid, newest first.
	 */
	public Cursor getAllMails(){
		return db.query(dbHelper.MAILS, null, "myid = ?", new String[]{myjabberid}, null, null, mail_sortorder);
	}

	public Cursor getMailInfo(long rowid){
		return db.query(dbHelper.MAILS, null, "_id = "+rowid, null, null, null, null);
	}
	public void deleteMail(long rowid){
		db.delete(dbHelper.MAILS, "_id = "+rowid, null);
	}
	public void updateMail(ContentValues values, long rowid){
		db.update(dbHelper.MAILS, values, "_id = "+rowid, null);
	}
	/**
	 * Matches mail names that start with the text, in every account's mails.
	 */
	public Cursor filterMail(CharSequence constraint){
		return db.rawQuery("select * from "+dbHelper.MAILS+" where name like ?", new String[]{constraint+"%"});
	}

	//Group ChatIds

	//return whether a groupchatid existing in db or not
	public boolean isGroupChatIdThere(String id){
		boolean b=false;
		Cursor cursor=db.rawQuery("select count(groupchatid) from "+dbHelper.GROUPCHATID+" where groupchatid = ?", new String[]{id});
		if(cursor.moveToFirst()){
			if(cursor.getShort(0)>0){
				b=true;
			}
		}
		cursor.close();
		return b;
	}

	//Insert recent into db
	public void insertRecentChat(ContentValues values){
		String chatid=values.getAsString("chatid");
		Cursor cursor= getRecentChat(chatid);

		if(cursor.getCount()==0){
			db.insert(dbHelper.RECENT, null, values);
		}
		cursor.close();
	}
	public Cursor getRecentChat(String chatid){
		return db.query(dbHelper.RECENT, null, "chatid = ?", new String[]{chatid}, null, null, null);
	}

	/**
	 * Same existence test that insertRecentChat makes, done with a count query.
	 */
	public boolean isRecentChat(String chatid){
		boolean b=false;
		Cursor cursor=db.rawQuery("select count(chatid) from "+dbHelper.RECENT+" where chatid = ?", new String[]{chatid});
		if(cursor.moveToFirst()){
			if(cursor.getShort(0)>0){
				b=true;
			}
		}
		cursor.close();
		return b;
	}
	
	/**
	 * Highest sortorder in the recent table. Returns 0 when the query gives no row, and the result
	 * is read as a short.
	 */
	public short getRecentMaxOrder(){
		short count=0;
		Cursor cursor=db.rawQuery("select max(sortorder) from "+dbHelper.RECENT, null);
		if(cursor.moveToFirst()){
			count=cursor.getShort(0);
		}
		cursor.close();
		return count;
	}
	public Cursor readAllRecent(){
		return db.query(dbHelper.RECENT, null, null, null, null, null, null);	
	}
	public int updateRecent(String chatid, ContentValues values){
		return db.update(dbHelper.RECENT, values, "chatid = ?", new String[]{chatid});
	}
	/**
	 * Removes every recent row whose order is above the given order, which trims the list to that
	 * length.
	 */
	public void deleteRecentFromOrder(short order){
		db.delete(dbHelper.RECENT, "sortorder > "+order, null);
	}
	public void deleteAllRecent(){
		db.delete(dbHelper.RECENT, null, null);
	}
	/**
	 * Like getMessagesWithDistinctMessageid, it also removes the bare-address row when the chatid
	 * has a resource. For example, "r@h/x" deletes both "r@h/x" and "r@h", while "r@h" only
	 * deletes itself.
	 */
	public void deleteRecent(String chatid) {
		String bareAddress = StringUtils.parseBareAddress(chatid);
		String where = null;
		String[] whereargs = null;
		if (bareAddress.isEmpty() || bareAddress.equals(chatid)) {
			where = "chatid = ?";
			whereargs = new String[]{chatid};
		} else {
			where = "chatid = ? or chatid = ?";
			whereargs = new String[]{chatid, bareAddress};
		}
		db.delete(dbHelper.RECENT, where, whereargs);
	}

	//Room related
	public void insertRoom(ContentValues values){
		db.insert(dbHelper.ROOMS, null, values);
	}
	
	public void updateRoom(String key, ContentValues values){
		db.update(dbHelper.ROOMS, values, "key = ?", new String[]{key});
	}
	/**
	 * Same update as updateRoom, but synchronized so that last-id writes to the rooms table run
	 * one at a time.
	 */
	public synchronized void updateLstMsgId(String key, ContentValues values){
		db.update(dbHelper.ROOMS, values, "key = ?", new String[]{key});
	}
	public void deleteRoom(String key){
		db.delete(dbHelper.ROOMS, "key = ?", new String[]{key});
	}
	public Cursor getAllRooms(){
		return getAllRooms(null);	
	}
	public Cursor getAllRooms(String[] columns){
		return db.query(dbHelper.ROOMS, columns, null, null, null, null, null);	
	}

	/**
	 * A null rsid selects rooms whose rsid is NULL or empty. Any other value must match exactly.
	 */
	public Cursor getRooms(String rsid, String[] columns){
		if(rsid==null){
			return db.query(dbHelper.ROOMS, columns, "rsid is null or rsid = ''", null, null, null, null);
		}else{
			return db.query(dbHelper.ROOMS, columns, "rsid = ?", new String[]{rsid}, null, null, null);
		}
		
	}

	public Cursor getAllRooms(String[] columns, String order){
		return db.query(dbHelper.ROOMS, columns, null, null, null, null, order);	
	}
	public Cursor getRoom(String key){
		return getRoom(key, null);
	}

	public Cursor getRoom(String key,String[] columns){
		return db.query(dbHelper.ROOMS, columns, "key = ?", new String[]{key}, null, null, null);	
	}
	public Cursor getQueryRoom(String query){
		return db.query(dbHelper.ROOMS, null, query,null, null, null, "name");
	}

	/**
	 * Returns "" when no room has the key. A room whose rsid is NULL returns null.
	 */
	public String getRemoteServerIdForRoomKey(String roomKey){
		String remoteServerId = "";
		Cursor cursor = db.query(dbHelper.ROOMS,new String[]{"rsid"},"key = ?",new String[]{roomKey},null,null,null);
		if(cursor.moveToFirst()){
			remoteServerId = cursor.getString(0);
		}
		cursor.close();
		return remoteServerId;
	}

	//FileHash insertion
	public void insertFileHash(ContentValues values){
		db.insert(dbHelper.FILEHASH, null, values);
	}
	
	private String[] column_filepath={"filepath"};
	/**
	 * Returns the stored path for a file hash, or null when the hash is unknown.
	 */
	public String filePathFromHash(String hash){
		String path=null;
		Cursor cursor= db.query(dbHelper.FILEHASH, column_filepath, "hash = ?", new String[]{hash}, null, null, null);
		if(cursor.moveToFirst()){
			path=cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	//Messages Delivered Sucessfully to server 

	//Inserting into table 
	public void insertIntoDeliveredTable(ContentValues values){
		db.insert(dbHelper.DELIVERED, null, values);
	}
	public int updateDeliveredTable(ContentValues values,String where,String[] whereargs){
		return db.update(dbHelper.DELIVERED, values, where, whereargs);
	}
	
	//get all messageids for jabberid
	private String[] columns_deliveredMsgid={"messageid"};
	public Cursor getMessageIdsFromDeliveredTable(String jabberid){
		return db.query(dbHelper.DELIVERED, columns_deliveredMsgid, "jabberid = ?", new String[]{jabberid}, null, null, null);
	}

	public Cursor getFromDeliveredTable(String where,String[] whereargs){
		return db.query(dbHelper.DELIVERED, null, where, whereargs, null, null, null);
	}

	public int deleteJabberidFromDeliveredTable(String jid){
		int x=db.delete(dbHelper.DELIVERED, "jabberid = ?", new String[]{jid});
		app.printLog("DataBaseAdapter", "delete count "+x);
		return x;
	}
	/**
	 * One row per jid with the number of its delivered-table rows, in column 1.
	 */
	public Cursor getDeliveredJabberids(){
		return db.rawQuery("select jabberid,count(jabberid) from "+dbHelper.DELIVERED+" group by jabberid", null);
	}

public  int deleteMessageidFromDeliveredTable(String messageid){
	return db.delete(dbHelper.DELIVERED, "messageid = ?", new String[]{messageid});
}
public void deleteAllDeliveredTable(){
	db.delete(dbHelper.DELIVERED, null, null);
}

	/**
	 * Writes the last id and the current time into the single 'single@jabberid' row, but only when
	 * the app allows it. When disabled, the call does nothing.
	 */
	public synchronized void updateLastMessageid(String messageid){
		if(app.isEnableUpdateLastMessageid()){
			values_messageids.clear();
			values_messageids.put("messageid", messageid);
			values_messageids.put("time", System.currentTimeMillis());
		    db.update(dbHelper.MESSAGEIDS, values_messageids, "jabberid = 'single@jabberid'", null);
		}
	}
	
	

	/**
	 * Empties the stored id without checking the app flag that updateLastMessageid checks, so
	 * resets always take effect.
	 */
	private void clearLastMessageid(){
		values_messageids.clear();
		values_messageids.put("messageid", "");
		values_messageids.put("time",System.currentTimeMillis());
		db.update(dbHelper.MESSAGEIDS, values_messageids, "jabberid = 'single@jabberid'", null);
	}
	/**
	 * Reads the id from the 'single@jabberid' row. Returns "" when the row is missing.
	 */
	public String lastMessageid(){
		String messageid="";
		Cursor cursor=db.query(dbHelper.MESSAGEIDS, null, "jabberid = 'single@jabberid'", null, null, null, null);
		if(cursor.moveToFirst()){
			messageid=cursor.getString(cursor.getColumnIndex("messageid"));
		}
		cursor.close();
		return messageid;
	}
	
	/**
	 * Inserts only when no row exists for the same messageid and userid. Returns 0 for a
	 * duplicate; otherwise it returns the new row id, or -1 on an insert failure.
	 */
	public long insertMessageStatus(ContentValues values) {
		long rowId=0;
		Cursor cursor = getMessageStatus(new String[]{"_id"}, "messageid = ? and userid = ?", new String[]{values.getAsString("messageid"), values.getAsString("userid")});
		boolean insert = cursor.getCount()>0?false:true;
		cursor.close();
		if(insert){
			rowId = db.insert(dbHelper.MESSAGESTATUS, null, values);
		}	
		return rowId;
	}
	
	/**
	 * Builds the status row with the status ordinal and passes it through insertMessageStatus, so
	 * a second status for the same message and user is dropped.
	 */
	public void saveStatusInfo(String jabberid,String userid,String messageid,MessageStatus status,long statusTime){
		ContentValues values=new ContentValues();
		values.put("jabberid", jabberid);
		values.put("userid", userid);
		values.put("messageid", messageid);
		values.put("messagestatus", status.ordinal());
		values.put("statustime", statusTime);
		insertMessageStatus(values);
	}

	public Cursor getMessageStatus(String[] rows, String where, String[] whereargs) {
		return db.query(dbHelper.MESSAGESTATUS, rows, where, whereargs, null, null, null);
	}

	public Cursor getMessageStatus(String[] rows, String where, String[] whereargs, String order) {
		return db.query(dbHelper.MESSAGESTATUS, rows, where, whereargs, null, null, order);
	}

	public int deleteAllRecordsFromMessageStatus(){
		return db.delete(dbHelper.MESSAGESTATUS, null, null);
	}

	public int delteRecordsFromMessageStatus(String where, String[] whereargs){
		return db.delete(dbHelper.MESSAGESTATUS, where, whereargs);
	}

	/**
	 * Sets ack to ACKNOWLEDGED on every row with this id. The int argument is not used.
	 */
	public int updateAcknowledgedToIncomingMessage(String messageid, int acknowledged){
		ContentValues values=new ContentValues();
		values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
		return updateMessage(values, "messageid = ?", new String[]{messageid});
	}
	
	/**
	 * The ack != ACKNOWLEDGED filter means rows already acknowledged are not counted again, so a
	 * repeat call returns 0.
	 */
	public int updateAcknowledgedToOutgoingMessage(String messageid, int AcknowledgeValue){
		ContentValues values=new ContentValues();
		values.put("ack", Acknowledge.ACKNOWLEDGED.ordinal());
		return updateMessage(values, "messageid = ? and ack != ?", new String[]{messageid, Acknowledge.ACKNOWLEDGED.ordinal()+""});
	}
	
	/**
	 * The same filter keeps an ACKNOWLEDGED row from being set back to ACKNOWLEDGE.
	 */
	public int updateMessageToAcknowledge(String messageid){
		ContentValues values=new ContentValues();
		values.put("ack", Acknowledge.ACKNOWLEDGE.ordinal());
		return updateMessage(values, "messageid = ? and ack != ?", new String[]{messageid, Acknowledge.ACKNOWLEDGED.ordinal()+""});
	}
	
	public  long insertEntry(ContentValues values){
		return db.insert(dbHelper.NOTES, null, values);	
	}

	public int updateEntry(ContentValues values, String messageId){
		return db.update(dbHelper.NOTES, values, "messageid = ?", new String[]{messageId});	
	}

	public boolean isContainsEntry(String messageId){
		boolean b=false;
		Cursor cursor=db.query(dbHelper.NOTES, null, "messageid = ?", new String[]{messageId}, null, null, null);
		if(cursor.getCount()>0)b=true;
		cursor.close();
		return b;	 
	}

	/**
	 * Rows with revision -1 and a userid other than "0".
	 */
	public Cursor getLocalEntry(){
		return db.query(dbHelper.NOTES,null,"revision = ? and userid != ?",new String[]{"-1","0"},null,null,null);
	}
    /**
     * Rows with revision -1 whose userid is "0" and whose remoteserverid matches. This is the
     * other half of the split made by getLocalEntry.
     */
    public Cursor getLocalSharedEntry(String remoteServerId){
		return db.query(dbHelper.NOTES,null,"revision = ? and userid = ? and remoteserverid = ?",new String[]{"-1","0",remoteServerId},null,null,null);
}
	/**
	 * Deletes every note and every shared-user row. deleteAll and resetNotes rely on this to clear
	 * both tables.
	 */
	public void deleteAllEntry(){
		db.delete(dbHelper.NOTES, null, null);	
		db.delete(dbHelper.NOTES_SHAREDUSERS, null, null);	
	}
	
	/**
	 * Deletes the note and then its shared-user rows, so no shared rows are left pointing at a
	 * removed id.
	 */
	public void deleteEntry(String messageId){
		db.delete(dbHelper.NOTES, "messageid = ?", new String[]{messageId});	
		deleteSharedUsers(messageId);
	}
	
	/**
	 * Cancels each active reminder before its rows are deleted, then removes both revision keys so
	 * the next sync starts from scratch.
	 */
	public void resetNotes(){
		//cancel all active reminders
		Cursor cursor = getAllActiveReminder();
		if(cursor.moveToFirst()){
			do{
				Reminder reminder = new Reminder(app, cursor);
				reminder.cancelReminder();
			}while(cursor.moveToNext());
		}
		cursor.close();

		deleteAllEntry();
		app.removeValueFromPreference("notes_revision");
		app.removeValueFromPreference("sharenotes_revision");
	}

	public Cursor getNotes(String messageId){
		return db.query(dbHelper.NOTES, null, "messageid = ? and deleted = ?", new String[]{messageId, "0"}, null, null, null);
	}

	/**
	 * Non-deleted rows with the plain notes type filter, newest modification first. The
	 * sort-by-star variant below puts starred rows first within the same filter.
	 */
	public Cursor getAllNotes(){
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+ Notes.COLUMN_TYPE+" = ?", new String[]{"0", ""}, null, null, "lastmodifieddate desc");
	}
	public Cursor getAllNotesSortByStar(){
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+ Notes.COLUMN_TYPE+" = ?", new String[]{"0", ""}, null, null, "star desc,lastmodifieddate desc");
	}

	public Cursor getAllNotes(String[] rows){
		return db.query(dbHelper.NOTES, rows, "deleted = ? and "+ Notes.COLUMN_TYPE+" = ?", new String[]{"0", ""}, null, null, "lastmodifieddate desc");
	}

	/**
	 * Word-start search over description and title, as in getUsers. The newest _id comes first.
	 */
	public Cursor filterNotes(String query){
		String queryStartsWith = query +"%";
		String query_StartsWith= "% "+query+"%";
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+ Notes.COLUMN_TYPE+" = ? and (description like ? or description like ? or title like ? or title like ?)", new String[]{"0","", queryStartsWith, query_StartsWith, queryStartsWith, query_StartsWith}, null, null, "_id desc");
	}

	// Active Reminders
	public Cursor getAllActiveReminder(){
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+Notes.COLUMN_TYPE+" = ?", new String[]{"0","R"}, null, null, null);
	}

	/**
	 * Looks up the reminder by message id, including deleted rows. Returns null when there is
	 * none.
	 */
	public Reminder getReminder(String messageId) {
		Cursor cursor = db.query(dbHelper.NOTES, null, Entry.COLUMN_TYPE+" = ? and messageid = ?", new String[]{"R", messageId}, null, null, null);
		Reminder reminder=null;
		if(cursor.moveToFirst()){
			reminder = new Reminder(app, cursor);
		}
		cursor.close();
		return reminder;
	}

	/**
	 * Looks up the reminder attached to a module id and module type, including deleted rows.
	 * Returns null when there is none.
	 */
	public Reminder getReminder(String moduleId, String moduleType){
		Cursor cursor = db.query(dbHelper.NOTES, null, Entry.COLUMN_TYPE+" = ? and "+Reminder.COLUMN_MODULEID+" = ? and "+Reminder.COLUMN_MODULETYPE+" = ?", new String[]{"R", moduleId, moduleType}, null, null, null);
		Reminder reminder=null;
		if(cursor.moveToFirst()){
			reminder = new Reminder(app, cursor);
		}
		cursor.close();
		return reminder;
	}
	
	/**
	 * Like getReminder(messageId), but skips rows marked deleted.
	 */
	public Reminder getActiveReminder(String messageId) {
		Cursor cursor = db.query(dbHelper.NOTES, null, "deleted = ? and "+Entry.COLUMN_TYPE+" = ? and messageid = ?", new String[]{"0","R", messageId}, null, null, null);
		Reminder reminder=null;
		if(cursor.moveToFirst()){
			reminder = new Reminder(app, cursor);
		}
		cursor.close();
		return reminder;
	}

	/**
	 * The module id is bound as a string, so it must match the stored text form of the number.
	 */
	public Reminder getActiveReminder(long moduleId, String moduleType){
		Cursor cursor = db.query(dbHelper.NOTES, null, "deleted = ? and "+Entry.COLUMN_TYPE+" = ? and "+Reminder.COLUMN_MODULEID+" = ? and "+Reminder.COLUMN_MODULETYPE+" = ? ", new String[]{"0","R", ""+moduleId, moduleType}, null, null, null);
		Reminder reminder=null;
		if(cursor.moveToFirst()){
			reminder = new Reminder(app, cursor);
		}
		cursor.close();
		return reminder;
	}

	/**
	 * Standalone reminders (moduleid "0") whose module type is not "OC", created within the range
	 * inclusive at both ends and sorted by creation date. The dates are compared as text, so they
	 * must share one format.
	 */
	public Cursor getReminderRange(String minDate, String maxDate){
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+Entry.COLUMN_TYPE+" = ? and "+ Reminder.COLUMN_MODULEID+" = ? and "+ Reminder.COLUMN_MODULETYPE+" != ? and "+
				"("+ Reminder.COLUMN_CREATEDDATE+" >= ? and "+ Reminder.COLUMN_CREATEDDATE+" <= ? )", new String[]{"0","R", "0", "OC", minDate,maxDate},null,null, Reminder.COLUMN_CREATEDDATE);
	}

	/**
	 * Same as getReminderRange, but the upper bound is exclusive: a reminder created exactly at
	 * maxDate is left out.
	 */
	public Cursor getReminderRangeExcludeToDate(String minDate, String maxDate) {
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+Entry.COLUMN_TYPE+" = ? and "+ Reminder.COLUMN_MODULEID+" = ? and "+ Reminder.COLUMN_MODULETYPE+" != ? and "+
				"("+ Reminder.COLUMN_CREATEDDATE+" >= ? and "+ Reminder.COLUMN_CREATEDDATE+" < ? )", new String[]{"0","R", "0", "OC", minDate,maxDate},null,null, Reminder.COLUMN_CREATEDDATE);
	}

	/**
	 * Standalone reminders whose arg1 is "1" that were created before minDate, sorted by creation
	 * date.
	 */
	public Cursor getRepeatReminderExcludeDate(String minDate){
		return db.query(dbHelper.NOTES, null, "deleted = ? and "+Entry.COLUMN_TYPE+" = ? and "+ Reminder.COLUMN_MODULEID+" = ? and "+
				Reminder.COLUMN_ARG1+" = ? and "+ Reminder.COLUMN_CREATEDDATE+" < ? ", new String[]{"0","R", "0", "1", minDate},null,null,Reminder.COLUMN_CREATEDDATE);
	}

	public  long insertEntrySharedUsers(ContentValues values){
		return db.insert(dbHelper.NOTES_SHAREDUSERS, null, values);	
	}

	public int updateEntrySharedUsers(ContentValues values, String messageId){
		return db.update(dbHelper.NOTES_SHAREDUSERS, values, "messageid = ?", new String[]{messageId});	
	}

	public int updateEntrySharedUsers(ContentValues values, String messageId, String userId){
		return db.update(dbHelper.NOTES_SHAREDUSERS, values, "userid = ? and messageid = ?", new String[]{userId, messageId});	
	}
	
	/**
	 * Narrows the update to one remote server, user and message.
	 */
	public int updateEntrySharedUsers(ContentValues values, String messageId, String userId,String remoteServerId){
		return db.update(dbHelper.NOTES_SHAREDUSERS, values, "remoteserverid = ? and userid = ? and messageid = ?", new String[]{remoteServerId,userId, messageId});
	}

	/**
	 * Matches on the note user id, not on userid, with the number bound as text.
	 */
	public int updateEntrySharedUsers(ContentValues values, String remoteServerId, String messageId, long noteUserId){
		return db.update(dbHelper.NOTES_SHAREDUSERS,values,"remoteserverid = ? and messageid = ? and noteuserid = ?",new String[]{remoteServerId,messageId,""+noteUserId});
	}

	/**
	 * Sorted by role.
	 */
	public Cursor getNotesSharedUsers(String userId, String messageId){
		return db.query(dbHelper.NOTES_SHAREDUSERS, null, "userid = ? and messageid = ?", new String[]{userId, messageId},null,null,"role");
	}

	public Cursor getEntrySharedUsers(String messageId){
		return db.query(dbHelper.NOTES_SHAREDUSERS, null, "messageid = ?", new String[]{messageId},null,null,null);
	}

	/**
	 * Matches the shared user by name. Returns "" when there is no row.
	 */
	public String getEntrySharedUserRole(String remoteServerId,String messageId,String noteUser){
		String role = "";
		Cursor cursor = db.query(dbHelper.NOTES_SHAREDUSERS,new String[]{"role"},"remoteserverid = ? and messageid = ? and name = ? ",new String[]{remoteServerId,messageId,noteUser},null,null,null);
		if(cursor.moveToFirst()){
			role = cursor.getString(0);
		}
		cursor.close();
		return role;
	}

	/**
	 * Returns "" when the user has no role on the message.
	 */
	public String getEntrySharedUserRole(String messageId, String userId){
		String role = "";
		Cursor cursor = db.query(dbHelper.NOTES_SHAREDUSERS, new String[]{"role"}, "userid = ? and messageid = ?", new String[]{userId, messageId},null,null,null);
		if(cursor.moveToFirst()){
			role = cursor.getString(0);
		}
		cursor.close();
		return role;
	}

	public String getEntrySharedUserRole(String remoteServerId, String messageId, long noteUserId) {
		String role = "";
		Cursor cursor = db.query(dbHelper.NOTES_SHAREDUSERS,new String[]{"role"},"remoteserverid = ? and messageid = ? and noteuserid = ?",new String[]{remoteServerId,messageId,noteUserId+""},null,null,null);
		if(cursor.moveToFirst()){
			role = cursor.getString(0);
		}
		cursor.close();
		return role;
	}

	public int deleteNotesSharedUser(String messageId, String userId){
		return db.delete(dbHelper.NOTES_SHAREDUSERS, "userid = ? and messageid = ?", new String[]{userId, messageId});
	}

	/**
	 * Removes only the shared-user rows of the message whose active column is "0".
	 */
	public int deleteEntrySharedInActiveUser(String messageId){
		return db.delete(dbHelper.NOTES_SHAREDUSERS, "messageid = ? and active = ?", new String[]{messageId, "0"});
	}

	public void deleteSharedUsers(String messageId){
		db.delete(dbHelper.NOTES_SHAREDUSERS, "messageid = ?", new String[]{messageId});	
	}

	/**
	 * Fills the chat's summary from the newest non-deleted row. The column indexes used below
	 * follow the order of the projection array on the next line.
	 */
	public void fillLastMessageInfo(Chat chat){
		boolean isyou,isleft,isunread;
		Cursor cursor=getLastMessageDetail(chat.getChatId(),new String[]{"message","status","isyou","time","isleft","title", "isunread", "messagetype", "_id","messageid"});
		if(cursor.moveToFirst()){
			chat.messageInfo.setMessageid(cursor.getString(9));
			// One-to-one chats take the text, status and time as stored.
			if(chat.getChatType()!=ChatType.GROUP_CHAT && chat.getChatType()!=ChatType.ROOM){
				chat.messageInfo.setMessage(cursor.getString(0));
				chat.messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(cursor.getShort(1)));
				chat.messageInfo.setTime(cursor.getLong(3));
			}else{
				((GroupChat)chat).clearCount();
				// Group and room rows hold segments separated by "code000split0", each written as
				// text plus "code000t" plus time. For example, "hicode000t12345" gives the last
				// message "hi" and time 12345. Without a time part, the row's time column is used.
				String []lastMessage = cursor.getString(0).split("code000split0");
				chat.messageInfo.setMessage(cursor.getString(0));
				if(lastMessage.length>0){
					String[]messageAndTime=lastMessage[lastMessage.length-1].split("code000t");
					chat.messageInfo.setLastMessage(messageAndTime[0]);
					if(messageAndTime.length>1){
						chat.messageInfo.setTime(Long.parseLong(messageAndTime[1]));
					}else{
						chat.messageInfo.setTime(cursor.getLong(3));
					}
				}else{
					chat.messageInfo.setMessage(lastMessage[0]);
					chat.messageInfo.setTime(cursor.getLong(3));
				}
				// Group and room summaries always show DELIVERD_TO_SERVER, whatever the row's
				// stored status.
				chat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
				// For desk chat ids, the chat is marked as a desk chat and gets a fixed name and a
				// subject from the app.
				if(app.isDeskChat(chat.getChatId())){
					chat.enableDeskChat();
					chat.setName("Output Desk");
					chat.setSubject(app.getSubjectFromDeskChatid(chat.getChatId()));
				}
			}
			// These flags are stored as numbers, and only an exact 1 counts as true.
			isyou=(cursor.getShort(2)==1);
			chat.messageInfo.setIsYou(isyou);
			isleft= (cursor.getShort(4)==1);
			chat.messageInfo.setIsLeft(isleft);
			chat.messageInfo.setName(cursor.getString(5));
			isunread= (cursor.getShort(6)==1);
			chat.messageInfo.setIsUnread(isunread);
			chat.messageInfo.setType(MessageType.fromValue(cursor.getShort(7)));
			chat.messageInfo.setId(cursor.getLong(8));
		}
		cursor.close();
	}

	//MyGroup related
	public long insertMyGroup(ContentValues values){
		if(!isMyGroupThere(values.getAsInteger(MyGroup.C_SERVERGROUPID),values.getAsString(MyGroup.C_MYFAVORITEID))){
			return db.insert(MyGroup.TABLE_NAME, null, values);
		}
		return 0;
	}
	public int updateMyGroup(ContentValues values, int servergroupid, String myfavoriteid){
		return db.update(MyGroup.TABLE_NAME, values, MyGroup.C_SERVERGROUPID+" = ? and "+MyGroup.C_MYFAVORITEID+" = ?", new String[]{""+servergroupid,myfavoriteid});
	}
	public boolean isMyGroupThere(int servergroupid, String myfavoriteid){
		boolean b=false;
		Cursor cursor = db.query(MyGroup.TABLE_NAME, new String[]{MyGroup.C_MYFAVORITEID}, MyGroup.C_SERVERGROUPID+" = ? and "+MyGroup.C_MYFAVORITEID+" = ?", new String[]{""+servergroupid,myfavoriteid}, null, null, null);
		if(cursor.getCount()!=0) b=true;
		cursor.close();
		return b;
	}
	public Cursor getMyGroup(){
		return db.query(MyGroup.TABLE_NAME, null, null, null, null, null, MyGroup.C_FAVORITE+" desc,"+MyGroup.C_CUSTOMGROUPNAME);
	}
	/**
	 * Column 1 is 1 for the names that belong to this favourite id and 0 for the distinct names of
	 * every other id. Because it uses union all, a name can appear once with each flag.
	 */
	public Cursor getMyGroup(String myfavoriteid){
		return db.rawQuery("select "+MyGroup.C_CUSTOMGROUPNAME+",1 from "+MyGroup.TABLE_NAME+" where "+MyGroup.C_MYFAVORITEID+" = ? union all select distinct("+MyGroup.C_CUSTOMGROUPNAME+"),0 from "+MyGroup.TABLE_NAME+" where "+MyGroup.C_MYFAVORITEID+" != ?", new String[]{myfavoriteid,myfavoriteid});
	}
	public Cursor getMyGroup(String []rows, String query,String[] args){
		return db.query(MyGroup.TABLE_NAME, rows, query, args, null, null, MyGroup.C_CUSTOMGROUPNAME);
	}
	/**
	 * Server group id of the first row with this custom name. Returns 0 when the name is unknown.
	 */
	public int getMyServerGroupId(String grpname){
		int id = 0;
		Cursor cursor = db.query(MyGroup.TABLE_NAME,new String[]{MyGroup.C_SERVERGROUPID}, MyGroup.C_CUSTOMGROUPNAME+" = ?", new String[]{grpname}, null, null, null,"1");
		if(cursor.moveToFirst()){
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}
	/**
	 * Favourite ids in one server group for one chat type, matched on the type's ordinal.
	 */
	public Cursor getMyMemberFavoriteId(int servergroupid, ChatType chatType){
		return db.query(MyGroup.TABLE_NAME, new String[]{MyGroup.C_MYFAVORITEID}, MyGroup.C_SERVERGROUPID+"= ? and "+MyGroup.C_TYPE+" = ?", new String[]{""+servergroupid,""+chatType.ordinal()}, null, null, null);
	}
	public int deleteMyGroup(int servergroupid){
		return db.delete(MyGroup.TABLE_NAME, MyGroup.C_SERVERGROUPID+"= ?", new String[]{""+servergroupid});
	}
	public int deleteMyGroup(String query,String[] args){
		return db.delete(MyGroup.TABLE_NAME, query, args);
	}
	
	public int deleteMyGroupMemberForChatType(int servergroupid, ChatType chatType){
		return deleteMyGroup(MyGroup.C_SERVERGROUPID+" = ? and "+MyGroup.C_TYPE+" = ?", new String[]{""+servergroupid,""+chatType.ordinal()});
	}
	
	public int deleteMyMemberFromMyGroup(int servergroupid, String myFavoriteId){
		return db.delete(MyGroup.TABLE_NAME, MyGroup.C_SERVERGROUPID+" = ? and "+MyGroup.C_MYFAVORITEID+" = ?", new String[]{""+servergroupid,myFavoriteId});
	}

	
	//Get all ids from Messageid log-file
	public void loadLogFileMessageidsIntoCollection(){
		String ids=app.getMessageidsFromLogFile();
		list_logfilemessageids=new ArrayList<String>(Arrays.asList(ids.split(",")));
		list_logfilemessageids.remove("");
		Log.v("DataBaseAdapter", "Messageids count "+list_logfilemessageids.size());
	}
	/**
	 * A matched id is removed from the list, so each logged id is reported only once.
	 */
	public boolean isMessagidInLogFileCollection(String id){
		if(list_logfilemessageids.contains(id)){
			list_logfilemessageids.remove(id);
			return true;
		}
		return false;
	}
	/**
	 * Clears both the in-memory list and the log file, so a later load starts empty.
	 */
	public void resetLogFilemessageids(){
		list_logfilemessageids.clear();
		app.resetMessageidLogFile();
	}



	/**
	 * Returns "" when no row has the id, and null when the reaction column is NULL.
	 */
	public String getReaction(String messageid){
		String reaction="";
		Cursor cursor=db.query(dbHelper.MESSAGES, new String[]{"reaction"}, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			reaction=cursor.getString(0);
		}
		cursor.close();
		return reaction;
	}

	/**
	 * Overwrites the reaction on every row with this id and returns how many rows changed.
	 */
	public int updateReaction(String reaction, String messageid){
		ContentValues values=new ContentValues();
		values.put("reaction", reaction);
		return updateMessage(values, "messageid = ? ", new String[]{messageid});
	}
	/**
	 * Returns "" when no row has the id, and null when the pollvote column is NULL.
	 */
	public String getPollVote(String messageid){
		String votes="";
		Cursor cursor=db.query(dbHelper.MESSAGES, new String[]{"pollvote"}, "messageid = ?", new String[]{messageid}, null, null, null);
		if(cursor.moveToFirst()){
			votes=cursor.getString(0);
		}
		cursor.close();
		return votes;
	}

	/**
	 * Replaces the stored vote value on each row with this id and returns how many rows changed.
	 */
	public int updatePollVote(String vote, String messageid){
		ContentValues values=new ContentValues();
		values.put("pollvote", vote);
		return updateMessage(values, "messageid = ? ", new String[]{messageid});
	}
}
