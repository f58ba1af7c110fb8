/*
 * Creates and migrates the app's local SQLite schema on top of Android's SQLiteOpenHelper. Table
 * names live in string fields that are spliced into prebuilt CREATE TABLE strings and into a set
 * of small private helpers, each issuing one or more CREATE or ALTER TABLE statements. onCreate
 * builds the base tables, runs every helper in turn so a fresh install gets the same shape as an
 * upgraded one, and then seeds one settings row, one group row and one logged-info row. onUpgrade
 * picks the helpers the old version lacks: an if-chain covers versions 1 to 31 and a fall-through
 * switch covers 32 onward. No helper checks whether its column or table already exists, so each
 * must run once per database.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import chats.ChatType;

import database.messengermodel.MyGroup;

import notes.Reminder;

/**
 * SQLiteOpenHelper opens the database lazily, so onCreate or onUpgrade runs on the first
 * getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "OUTPUT MESSENGER";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade(db,
	 * stored, 50) when the stored one is lower. The if-chain branches test newVersion against the
	 * literal 50, so they match only while this constant is 50.
	 */
	private static final short DATABASE_VERSION = 50;
	public static final Uri Uri_Message = Uri
			.parse("content://privalia.OutputMessenger//messages");
	/**
	 * These are instance fields, and the CREATE strings below read them during field
	 * initialization, in declaration order, so each name must be declared above the string that
	 * uses it. Changing a name after construction changes the ALTER statements, which read the
	 * field when they run, but not the CREATE strings already built.
	 */
	protected String SETTINGS = "Settings";
	protected String USERS = "Users";
	protected String GROUPS = "UserGroups";
	public String MESSAGES = "Messages";
	protected String USERINFO = "UserInfo";
	protected String LOGGEDINFO = "LoggedInfo";
	protected String OFFLINEMESSAGES = "OfflineMessages";
	protected String MAILS = "Mails";
	protected String GROUPCHATID = "GroupChats";
	protected String RECENT = "Recent";
	protected String ROOMS = "Rooms";
	protected String FILEHASH = "FileHash";
	protected String DELIVERED = "Delivered";
	protected String MESSAGEIDS = "MESSAGEIDS";
	protected String MESSAGESTATUS = "MessageStatus";
	protected String NOTES = "Notes";
	protected String NOTES_SHAREDUSERS = "NotesSharedUsers";

	/**
	 * Base settings columns. Later helpers add download, crturi, gcrturi, popupalert,
	 * separateofflinegroup, conversationtone, compress, preventautodisconnect, showmy,
	 * autobackupnotes and backupnotespassword.
	 */
	private String table_settings = "create table " + SETTINGS
			+ " (_id integer primary key autoincrement,host text,username text,password text,personalmsg text,showofflineusers boolean,vibrate boolean,pushnotification boolean)";
	/**
	 * The unique constraint on jabberid makes a second insert of the same jabberid fail;
	 * SQLiteDatabase.insert reports that by returning -1 rather than throwing.
	 */
	private String table_users = "create table "
			+ USERS
			+ " (_id integer primary key autoincrement,userid text,jabberid text unique,name text,usergroup text,presencetype integer,presencemode text,presencestatus text)";
	/**
	 * SQLite has no real boolean type, so these defaults are stored as the integers 1 and 0.
	 * favourite and serverfilter are added later with default 0.
	 */
	private String table_groups = "create table " + GROUPS
			+ " (_id integer primary key autoincrement,groupname text,visible boolean default 1,filter boolean default 0)";
	/**
	 * Base message columns. The add...ToMessages helpers append many more, all with defaults or
	 * null, so existing rows stay valid after each step.
	 */
	private String table_messages = "create table "
			+ MESSAGES
			+ " (_id integer primary key autoincrement,jabberid text,title text,message text,messagetype intenger,time integer,isyou boolean,isleft boolean,isunread boolean,messageid text,status integer, showtitle boolean,mode integer,filestatus integer,filesize text,filepath text)";
	/**
	 * Base user-info columns; title is added by addUserInfoTitleField with default ''.
	 */
	private String table_userinfo = "create table "
			+ USERINFO
			+ " (_id integer primary key autoincrement,name text,gender text,groupname text,userid text,email text,mobile text,photokey text,device text,lastupdated date)";
	/**
	 * Base offline-message columns; messageid and rid are appended later.
	 */
	private String table_offlinemessage = "create table "
			+ OFFLINEMESSAGES
			+ " (_id integer primary key autoincrement,_to text,_from text,message text,rowid integer)";
	/**
	 * onCreate seeds one row here with an empty jabberid and exit set to false.
	 */
	private String table_loggedinfo = "create table " + LOGGEDINFO
			+ " (_id integer primary key autoincrement,jabberid text,exit boolean)";
	private String table_mails = "create table "
			+ MAILS
			+ " (_id integer primary key autoincrement,fromaddress text,cc text,date text,message text,subject text,name text,unread boolean,myid text)";
	private String table_groupchat = "create table " + GROUPCHATID
			+ " (_id integer primary key autoincrement,groupchatid text)";
	/**
	 * RECENT has no _id column, so its rows carry only SQLite's implicit rowid. It is created by
	 * addRecentTable, and sortorder and messageid are appended afterward.
	 */
	private String table_recent = "create table " + RECENT
			+ " (chatid text,chattype integer)";
	/**
	 * Rooms base columns; LeaveRoom, pkey, rsid and pinMessage are added by later helpers.
	 * recreteRoomsTable builds the table again from this string.
	 */
	private String table_rooms = "create table "
			+ ROOMS
			+ " (_id integer primary key autoincrement,name text,key text,admins text,owner text,members text,date text,count integer)";
	/**
	 * No key or unique constraint, so the same hash can be stored more than once.
	 */
	private String table_filehash = "create table " + FILEHASH
			+ " (hash text,filepath text)";
	/**
	 * DELIVERED and MESSAGEIDS start with identical columns; DELIVERED later gains readed and
	 * MESSAGEIDS gains time.
	 */
	private String table_delivered = "create table " + DELIVERED
			+ " (jabberid text,messageid text)";
	private String table_messagids = "create table " + MESSAGEIDS
			+ " (jabberid text,messageid text)";
	/**
	 * Unlike the two tables above, this one has an autoincrement _id, so duplicate jabberid and
	 * messageid pairs are kept as separate rows.
	 */
	private String table_messagestatus = "create table "
			+ MESSAGESTATUS
			+ "(_id integer primary key autoincrement,jabberid text,userid text,messageid text,messagestatus integer,statustime integer)";
	/**
	 * Notes base columns; addNotesExtraField, addRemoteServerIdToNotes and addStarFieldToNotes
	 * extend it, so createNotesTable must run before them.
	 */
	private String table_notes = "create table "
			+ NOTES
			+ " (_id integer primary key autoincrement,title text,description text,deleted boolean,lastmodifieddate date,lastmodifiedby text,revision integer,messageid text,userid text)";
	/**
	 * Shares the messageid and userid column names with the notes table, and gains name,
	 * remoteserverid, noteuserid and star later.
	 */
	private String table_notessharedusers = "create table "
			+ NOTES_SHAREDUSERS
			+ " (_id integer primary key autoincrement,messageid text,role text,userid text,active boolean)";

	// constructor
	public DataBaseHelper(Context context) {
		// Passing null as the factory makes queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Base tables come first because the helpers below alter them. For example,
		// addDeletedField alters MESSAGES and would fail if that table did not exist yet.
		database.execSQL(table_settings);
		database.execSQL(table_users);
		database.execSQL(table_groups);
		database.execSQL(table_messages);
		database.execSQL(table_userinfo);
		database.execSQL(table_loggedinfo);
		database.execSQL(table_offlinemessage);
		database.execSQL(table_mails);
		database.execSQL(table_groupchat);

		// Called here and again at switch case 33 in onUpgrade, so every database reaches it once.
		MyGroup.createTable(database);
		// The helpers run in the same order as the upgrade path so the schema matches. The order
		// matters: addRecentTable precedes addSortOrder and addMessageIdFieldToRecents,
		// addRoomsTable precedes the rooms alterations, and addMessageIdsTable precedes
		// addTimeFieldToMessageIds.
		addFavouriteGroup(database);
		addDownloadSetting(database);
		addRingToneField(database);
		addRecentTable(database);
		addRoomsTable(database);
		addSortOrder(database);
		addFileHashTable(database);
		addDeletedField(database);
		addRoomField(database);
		addMessageIdsField(database);
		addDeliveredTable(database);
		// Besides creating the table, this inserts one seed row, which addTimeFieldToMessageIds
		// then gives time 0.
		addMessageIdsTable(database);
		addSeparateGroupField(database);
		addPopupAlertSetting(database);
		addMessageStatusDateField(database);
		addMessageIdFieldToRecents(database);
		addBuzzFieldToMessages(database);
		addChatTypeFieldToMessages(database);
		addConversationToneFieldToSettings(database);
		addTimeFieldToMessageIds(database);
		addReadedFieldToDelivered(database);
		addMessageIdToOfflineMessages(database);
		addCompressFieldToSettings(database);
		addAdditionalFieldsToMessages(database);
		addPreventAutoDisconnectFieldToSettings(database);
		addAckFieldToMessages(database);
		addMessageStatusTable(database);
		addRidFieldToOfflineMessage(database);
		addSecureFieldToMessages(database);
		addExtraFieldsToMessages(database);
		// Must come before addNotesExtraField, addRemoteServerIdToNotes and addStarFieldToNotes,
		// which all alter the notes tables.
		createNotesTable(database);
		addFdescriptionToMessages(database);
		addPresenceNidToUsers(database);
		addShowMyFieldToSettings(database);
		addLeaveRoomFieldToRooms(database);
		addPkeyRoomFieldToRooms(database);
		addBackUpNotesFieldToSettings(database);
		addPasswordProtectionFieldToSettngs(database);
		addNotesExtraField(database);
		addParentDriveToMessages(database);
		addUserInfoTitleField(database);
		addLeaveWhenToUser(database);
		addRSIDToMessages(database);
		addRSIDToRooms(database);
		addRemoteServerIdToNotes(database);
		addReactionToMessages(database);
		addPinMessageFieldToRooms(database);
		addPollVoteToMessages(database);
		addStarFieldToNotes(database);
		addServerFilterToGroup(database);
		addRemoteUserFieldToUser(database);
		addServerFilterToUser(database);

		// The default settings row is inserted after every helper because it sets download,
		// separateofflinegroup, popupalert and conversationtone. Those columns exist only once
		// their helpers have run, and inserting earlier would fail on an unknown column. Columns
		// not put here take their ALTER defaults, so compress becomes 1 and crturi becomes the
		// device's default notification URI.
		ContentValues values = new ContentValues();
		values.put("host", "");
		values.put("username", "");
		values.put("password", "");
		values.put("personalmsg", "");
		// One Boolean variable is reused, so each put records the value it holds at that moment.
		// ContentValues stores Boolean values that SQLite keeps as 1 or 0.
		Boolean bool = true;
		values.put("showofflineusers", bool);
		bool = false;
		values.put("vibrate", bool);
		bool = true;
		values.put("pushnotification", bool);
		// 2 overrides the column default of 0 that addDownloadSetting gives rows created during an
		// upgrade.
		values.put("download", 2);
		// bool was set back to true two steps earlier, so separateofflinegroup is stored as 1, the
		// same as that column's default.
		values.put("separateofflinegroup", bool);
		values.put("popupalert", false);
		values.put("conversationtone", false);
		database.insert(SETTINGS, null, values);

		// Clearing keeps the settings keys out of the group insert. The group row then gets
		// visible 1, filter 0, favourite 0 and serverfilter 0 from the column defaults.
		values.clear();
		// This lower-case name is the same one updateOfflineGroup writes over older spellings
		// during the version 13 upgrade.
		values.put("groupname", "zzzzofflineusers");
		database.insert(GROUPS, null, values);

		// Cleared again so the logged-info insert carries only its own two columns.
		values.clear();
		values.put("jabberid", "");
		values.put("exit", false);
		database.insert(LOGGEDINFO, null, values);
	}

	/**
	 * SQLiteOpenHelper runs onUpgrade inside a transaction. If any statement throws, the whole
	 * upgrade rolls back and the stored version stays at oldVersion, so the same step list runs
	 * again on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch holds the steps for features missing from that old version, up to the
		// version-32 shape. Branch n usually starts one step later than branch n-1. For example,
		// oldVersion 5 skips addFavouriteGroup, addDownloadSetting, addRingToneField and
		// addRecentTable and begins at addRoomsTable.
		if ((oldVersion == 1) && (newVersion == 50)) {
			addFavouriteGroup(db);
			addDownloadSetting(db);
			addRingToneField(db);
			addRecentTable(db);
			addRoomsTable(db);
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 2) && (newVersion == 50)) {
			addDownloadSetting(db);
			addRingToneField(db);
			addRecentTable(db);
			addRoomsTable(db);
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 3) && (newVersion == 50)) {
			addRingToneField(db);
			addRecentTable(db);
			addRoomsTable(db);
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 4) && (newVersion == 50)) {
			addRecentTable(db);
			addRoomsTable(db);
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 5) && (newVersion == 50)) {
			addRoomsTable(db);
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 6) && (newVersion == 50)) {
			addSortOrder(db);
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 7) && (newVersion == 50)) {
			addFileHashTable(db);
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 8) && (newVersion == 50)) {
			addDeletedField(db);
			addRoomField(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 9) && (newVersion == 50)) {
			addDeletedField(db);
			addRoomField(db);
			// Dropping and recreating rooms discards every stored room row; the new table has only
			// the base room columns.
			recreteRoomsTable(db);
			// Rebuilds settings around its first row; see recreateSettingsTable for which values
			// are carried over.
			recreateSettingsTable(db);
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 10) && (newVersion == 50)) {
			addMessageIdsField(db);
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 11) && (newVersion == 50)) {
			addDeliveredTable(db);
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 12) && (newVersion == 50)) {
			addMessageIdsTable(db);
			addSeparateGroupField(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 13) && (newVersion == 50)) {
			addSeparateGroupField(db);
			// Runs after addSeparateGroupField and renames any old offline group to the lower-case
			// name that new installs use.
			updateOfflineGroup(db);
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 14) && (newVersion == 50)) {
			addPopupAlertSetting(db);
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 15) && (newVersion == 50)) {
			addMessageStatusDateField(db);
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 16) && (newVersion == 50)) {
			addMessageIdFieldToRecents(db);
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 17) && (newVersion == 50)) {
			addBuzzFieldToMessages(db);
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 18) && (newVersion == 50)) {
			addChatTypeFieldToMessages(db);
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 19) && (newVersion == 50)) {
			addConversationToneFieldToSettings(db);
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 20) && (newVersion == 50)) {
			addTimeFieldToMessageIds(db);
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 21) && (newVersion == 50)) {
			addReadedFieldToDelivered(db);
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 22) && (newVersion == 50)) {
			addMessageIdToOfflineMessages(db);
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 23) && (newVersion == 50)) {
			addCompressFieldToSettings(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addAdditionalFieldsToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 24) && (newVersion == 50)) {
			addAdditionalFieldsToMessages(db);
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 25) && (newVersion == 50)) {
			addPreventAutoDisconnectFieldToSettings(db);
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 26) && (newVersion == 50)) {
			addAckFieldToMessages(db);
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 27) && (newVersion == 50)) {
			addMessageStatusTable(db);
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 28) && (newVersion == 50)) {
			addRidFieldToOfflineMessage(db);
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 29) && (newVersion == 50)) {
			addSecureFieldToMessages(db);
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 30) && (newVersion == 50)) {
			addExtraFieldsToMessages(db);
			createNotesTable(db);
		} else if ((oldVersion == 31) && (newVersion == 50)) {
			createNotesTable(db);
		}

		// The cases have no break on purpose. Execution enters at oldVersion (or at 32 for older
		// versions, which the if-chain has brought to the version-32 shape) and falls through
		// every later case. For example, oldVersion 44 runs addPinMessageFieldToRooms,
		// addPollVoteToMessages, addStarFieldToNotes, addServerFilterToGroup,
		// addRemoteUserFieldToUser and addServerFilterToUser, in that order.
		switch (oldVersion < 32 ? 32 : oldVersion) {
		case 32:
			addFdescriptionToMessages(db);
			addPresenceNidToUsers(db);
		case 33:
			// MyGroup's table is not built by any if-chain branch, so older databases reach it
			// through this case during the fall-through.
			MyGroup.createTable(db);
			addShowMyFieldToSettings(db);
		case 34:
			addLeaveRoomFieldToRooms(db);
		case 35:
			addPkeyRoomFieldToRooms(db);
		case 36:
			addBackUpNotesFieldToSettings(db);
			addPasswordProtectionFieldToSettngs(db);
		case 37:
			addNotesExtraField(db);
		case 38:
			addParentDriveToMessages(db);
		case 39:
			addUserInfoTitleField(db);
		case 40:
			addLeaveWhenToUser(db);
		case 41:
			addRSIDToMessages(db);
			addRSIDToRooms(db);
		case 42:
			addRemoteServerIdToNotes(db);
		case 43:
			addReactionToMessages(db);
		case 44:
			addPinMessageFieldToRooms(db);
		case 45:
			addPollVoteToMessages(db);
		case 46:
			addStarFieldToNotes(db);
		case 47:
			addServerFilterToGroup(db);
		case 48:
			addRemoteUserFieldToUser(db);
		case 49:
			addServerFilterToUser(db);
		// The empty last case is where a stored version of 50 would land, so no step runs.
		case 50:

		}

	}

	/**
	 * ALTER TABLE ADD COLUMN fails with a duplicate column error if the column exists, which is
	 * why each helper runs once per database. The default fills every existing group row with 0.
	 */
	private void addFavouriteGroup(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + GROUPS
				+ " ADD COLUMN favourite boolean default 0");
	}

	/**
	 * Existing settings rows get download 0; onCreate's seed row instead sets 2 explicitly.
	 */
	private void addDownloadSetting(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN download integer default 0");
	}

	/**
	 * A column DEFAULT has to be a constant, so the system default notification URI string is read
	 * at upgrade time and spliced in quotes. Both new columns, and every existing settings row,
	 * receive that same URI text.
	 */
	private void addRingToneField(SQLiteDatabase db) {
		String defaultTone = Settings.System.DEFAULT_NOTIFICATION_URI
				.toString();
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN crturi text default '" + defaultTone + "'");
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN gcrturi text default '" + defaultTone + "'");
	}

	private void addPopupAlertSetting(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN popupalert boolean default 0");
	}

	/**
	 * Creates RECENT from the prebuilt string; addSortOrder and addMessageIdFieldToRecents need it
	 * to exist first.
	 */
	private void addRecentTable(SQLiteDatabase db) {
		db.execSQL(table_recent);
	}

	private void addRoomsTable(SQLiteDatabase db) {
		db.execSQL(table_rooms);
	}

	/**
	 * RECENT rows that already exist get sortorder 0.
	 */
	private void addSortOrder(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + RECENT
				+ " ADD COLUMN sortorder integer default 0");
	}

	private void addFileHashTable(SQLiteDatabase db) {
		db.execSQL(table_filehash);
	}

	/**
	 * Existing message rows take deleted = 0, and new rows do too unless a value is given.
	 */
	private void addDeletedField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN deleted boolean default 0");
	}

	private void addRoomField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN room boolean default 0");
	}

	/**
	 * No default, so this column is null for every message row that existed before the step.
	 */
	private void addMessageIdsField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN messageids text");
	}

	private void addDeliveredTable(SQLiteDatabase db) {
		db.execSQL(table_delivered);
	}

	/**
	 * After creating the table, this inserts one seed row with jabberid "single@jabberid" and an
	 * empty messageid. A fresh install and every upgrade below version 13 get this row exactly
	 * once, because the helper runs once.
	 */
	private void addMessageIdsTable(SQLiteDatabase db) {
		db.execSQL(table_messagids);
		ContentValues contentValues = new ContentValues();
		contentValues.put("jabberid", "single@jabberid");
		contentValues.put("messageid", "");
		db.insert(MESSAGEIDS, null, contentValues);
	}

	private void addSeparateGroupField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN separateofflinegroup boolean default 1");
	}

	/**
	 * Matches rows whose groupname equals 'ZZZZOfflineUsers' exactly; SQLite's default text
	 * comparison is case-sensitive, so other spellings are not touched. If no row matches, the
	 * update changes nothing and raises no error.
	 */
	private void updateOfflineGroup(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("groupname", "zzzzofflineusers");
		db.update(GROUPS, cv, "groupname = 'ZZZZOfflineUsers'", null);
	}

	/**
	 * Existing message rows get statusdate 0.
	 */
	private void addMessageStatusDateField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN statusdate integer default 0");
	}

	private void addMessageIdFieldToRecents(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + RECENT + " ADD COLUMN messageid text");
	}

	private void addBuzzFieldToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN buzz boolean default 0");
	}

	/**
	 * The default is the ordinal of ChatType.NONE read when this ALTER runs. A later change to
	 * that enum's order does not change the default already written into the schema.
	 */
	private void addChatTypeFieldToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN chattype integer default " + ChatType.NONE.ordinal());
	}

	private void addConversationToneFieldToSettings(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN conversationtone boolean default 0");
	}

	/**
	 * The MESSAGEIDS seed row and any other existing rows get time 0.
	 */
	private void addTimeFieldToMessageIds(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGEIDS
				+ " ADD COLUMN time integer default 0");
	}

	/**
	 * Existing delivery rows are marked readed = 0.
	 */
	private void addReadedFieldToDelivered(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + DELIVERED
				+ " ADD COLUMN readed boolean default 0");
	}

	private void addMessageIdToOfflineMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + OFFLINEMESSAGES
				+ " ADD COLUMN messageid text");
	}

	/**
	 * Default 1, so settings rows that exist before this step come out with compress on.
	 */
	private void addCompressFieldToSettings(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN compress boolean default 1");
	}

	/**
	 * Four columns in one step: parenttime defaults to 0, and pid, parentmessage and parenttitle
	 * are null on existing rows.
	 */
	private void addAdditionalFieldsToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN pid text");
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parentmessage text");
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN parenttime integer default 0");
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parenttitle text");
	}

	/**
	 * Default 1, so preventautodisconnect is on for existing settings rows.
	 */
	private void addPreventAutoDisconnectFieldToSettings(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN preventautodisconnect boolean default 1");
	}

	/**
	 * Existing message rows get ack 0.
	 */
	private void addAckFieldToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN ack integer default 0");
	}

	/**
	 * Creates MessageStatus from the prebuilt string; it has no later alterations here.
	 */
	private void addMessageStatusTable(SQLiteDatabase db) {
		db.execSQL(table_messagestatus);
	}

	private void addRidFieldToOfflineMessage(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + OFFLINEMESSAGES + " ADD COLUMN rid text");
	}

	/**
	 * No default, so secure is null rather than 0 on rows that existed before this step.
	 */
	private void addSecureFieldToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN secure boolean");
	}

	/**
	 * Adds three text columns at once; all are null on existing rows.
	 */
	private void addExtraFieldsToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN fileid text");
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN filehash text");
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parentkey text");
	}

	/**
	 * DROP TABLE IF EXISTS lets the call succeed whether or not rooms exists, but all room rows
	 * are lost. The recreated table has the base columns only, and the switch cases later add the
	 * newer ones.
	 */
	private void recreteRoomsTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + ROOMS);
		addRoomsTable(db);
	}

	/**
	 * Reads the settings table and, if it has a first row, copies the connection,
	 * personal-message, ringtone and three flag values, then drops and recreates the table and
	 * reinserts that row. If the table is empty, nothing is dropped and the table is left as it
	 * was. Rows after the first, and columns not copied such as download, do not survive; download
	 * comes back at its default 0.
	 */
	private void recreateSettingsTable(SQLiteDatabase database) {
		Cursor cursor = database.query(SETTINGS, null, null, null, null, null,
				null);
		String host = "", username = "", password = "", psnlmsg = "";
		String curi = "", gcuri = "";
		short vibrate = 0, pushnotification = 0, offlineusers = 0;
		// Everything that drops or rebuilds sits inside this branch, so an empty settings table is
		// never rebuilt.
		if (cursor.moveToFirst()) {
			host = cursor.getString(cursor.getColumnIndex("host"));
			username = cursor.getString(cursor.getColumnIndex("username"));
			password = cursor.getString(cursor.getColumnIndex("password"));
			psnlmsg = cursor.getString(cursor.getColumnIndex("personalmsg"));
			curi = cursor.getString(cursor.getColumnIndex("crturi"));
			gcuri = cursor.getString(cursor.getColumnIndex("gcrturi"));
			// The flags are read as shorts because SQLite stores them as 0 or 1 integers, and they
			// are written back the same way.
			vibrate = cursor.getShort(cursor.getColumnIndex("vibrate"));
			pushnotification = cursor.getShort(cursor
					.getColumnIndex("pushnotification"));
			offlineusers = cursor.getShort(cursor
					.getColumnIndex("showofflineusers"));
			Log.v("values", "host " + host + "," + username);
			Log.v("values", "psnlmsg " + psnlmsg);
			Log.v("values", "curi " + curi + ", " + gcuri);
			Log.v("value ", "vibrate " + vibrate + "," + pushnotification + ","
					+ offlineusers);
			// The values are collected before the drop because the cursor's row belongs to the
			// table about to be removed.
			ContentValues values = new ContentValues();
			values.put("host", host);
			values.put("username", username);
			values.put("password", password);
			values.put("personalmsg", psnlmsg);
			values.put("crturi", curi);
			values.put("gcrturi", gcuri);
			values.put("vibrate", vibrate);
			values.put("pushnotification", pushnotification);
			values.put("showofflineusers", offlineusers);
			database.execSQL("DROP TABLE IF EXISTS " + SETTINGS);
			// The base settings string lacks download, crturi and gcrturi. Those columns are added
			// back before the insert, because the values include crturi and gcrturi and the insert
			// would fail without them.
			database.execSQL(table_settings);
			addDownloadSetting(database);
			addRingToneField(database);
			// insert returns the new row id, or -1 on failure; it is written to the log only.
			long id = database.insert(SETTINGS, null, values);
			Log.v("values ", "inserted " + id);
		}
		// Closed after the branch so the cursor is released whether or not a row was found.
		cursor.close();
	}

	/**
	 * Both notes tables are created together, and the notes alterations below touch both.
	 */
	private void createNotesTable(SQLiteDatabase db) {
		db.execSQL(table_notes);
		db.execSQL(table_notessharedusers);
	}

	private void addFdescriptionToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES
				+ " ADD COLUMN fdescription text");
	}

	/**
	 * No default, so presencenid is null for user rows that already exist.
	 */
	private void addPresenceNidToUsers(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + USERS
				+ " ADD COLUMN presencenid integer");
	}

	/**
	 * showmy has no default, so it is null on the existing settings row rather than false.
	 */
	private void addShowMyFieldToSettings(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN showmy boolean");
	}

	private void addLeaveRoomFieldToRooms(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + ROOMS
				+ " ADD COLUMN LeaveRoom boolean");
	}

	private void addPkeyRoomFieldToRooms(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + ROOMS
				+ " ADD COLUMN pkey text");
	}

	private void addBackUpNotesFieldToSettings(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN autobackupnotes boolean");
	}

	private void addPasswordProtectionFieldToSettngs(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + SETTINGS
				+ " ADD COLUMN backupnotespassword boolean");
	}

	/**
	 * Column names come from Reminder's constants. The text columns default to '', the
	 * created-date column to '' as well, and the module id to 0, so existing notes get those
	 * values.
	 */
	private void addNotesExtraField(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MSGFORMAT + " text default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_TYPE + " text default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_ARG1 + " text default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_ARG2 + " text default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_CREATEDDATE + " date default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MODULETYPE+ " text default ''");
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN " + Reminder.COLUMN_MODULEID + " integer default 0");
	}

	/**
	 * Existing message rows get parentDrive 0.
	 */
	private void addParentDriveToMessages(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN parentDrive boolean default 0");
	}

	private void addUserInfoTitleField(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + USERINFO + " ADD COLUMN title text default ''");
	}

	/**
	 * Stored as text, so the default is the string '0' rather than the integer 0.
	 */
	private void addLeaveWhenToUser(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + USERS + " ADD COLUMN leaveWhen text default '0'");
	}

	/**
	 * The log line is written after the ALTER, so it appears only if the statement did not throw.
	 */
	private void addRSIDToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN rsid text default ''");
		Log.v("DatabaseHelper", "Message rsid created");
	}

	/**
	 * Runs in the same switch case as addRSIDToMessages, so rooms and messages gain rsid in one
	 * upgrade step.
	 */
	private void addRSIDToRooms(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + ROOMS + " ADD COLUMN rsid text default ''");
		Log.v("DatabaseHelper", "Room rsid created");
	}

	/**
	 * One step extends both notes tables: notes gets remoteserverid, and shared users get name,
	 * remoteserverid and noteuserid, defaulting to '', '' and 0.
	 */
	private void addRemoteServerIdToNotes(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN remoteserverid text default ''");

		db.execSQL("ALTER TABLE " + NOTES_SHAREDUSERS + " ADD COLUMN name text default ''");
		db.execSQL("ALTER TABLE " + NOTES_SHAREDUSERS + " ADD COLUMN remoteserverid text default ''");
		db.execSQL("ALTER TABLE " + NOTES_SHAREDUSERS + " ADD COLUMN noteuserid integer default 0");
	}

	/**
	 * Existing message rows get an empty reaction string.
	 */
	private void addReactionToMessages(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN reaction text default ''");
	}

	private void addPinMessageFieldToRooms(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + ROOMS + " ADD COLUMN pinMessage text default ''");
	}

	/**
	 * Existing message rows get an empty pollvote string.
	 */
	private void addPollVoteToMessages(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + MESSAGES + " ADD COLUMN pollvote text default ''");
	}

	/**
	 * Adds the same star flag, default 0, to both notes tables in one step.
	 */
	private void addStarFieldToNotes(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + NOTES + " ADD COLUMN star boolean default 0");
		db.execSQL("ALTER TABLE " + NOTES_SHAREDUSERS + " ADD COLUMN star boolean default 0");
	}

	/**
	 * serverfilter is added to groups here and to users in addServerFilterToUser, both defaulting
	 * to 0.
	 */
	private void addServerFilterToGroup(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + GROUPS + " ADD COLUMN serverfilter boolean default 0");
	}

	private void addRemoteUserFieldToUser(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + USERS + " ADD COLUMN remoteuser boolean default 0");
	}

	/**
	 * This is the last step of the switch (case 49), so a database that completes it matches the
	 * schema onCreate builds at version 50.
	 */
	private void addServerFilterToUser(SQLiteDatabase db){
		db.execSQL("ALTER TABLE " + USERS + " ADD COLUMN serverfilter boolean default 0");
	}


}
