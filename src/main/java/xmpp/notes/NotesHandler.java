/*
 * Keeps the local notes database in step with the notes server, both for the user's own notes and
 * for shared notes, which may belong to a separate remote server. Each sync request is queued on a
 * dispatch queue. When it runs, it checks that the XMPP client is authenticated, sets the syncing
 * flag, broadcasts a start intent, and then runs a Notes subclass that uploads local rows together
 * with the last stored revision. If the server answers with a different revision, parseNotes
 * writes the returned data to the database and stores that revision in preferences; if it answers
 * with the same revision, a fetch follows, and over the socket a resend of the local changes.
 * Transport is either custom XMPP messages, each awaited for up to forty seconds, or HTTP requests
 * whose callbacks arrive later; outcomes are reported by broadcast intents, and a finished sync
 * starts the notes backup.
 */
package xmpp.notes;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.privalia.srimaxutility.DispatchQueue;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import notes.Entry;
import notes.NotesBackup;
import notes.Reminder;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * Process-wide handler, created once through initialize and reached through getInstance; the
 * fields below are shared by every Notes object it builds.
 */
public class NotesHandler {
	/**
	 * Path appended to the host and notes port for private notes HTTP requests; shareurlpath
	 * serves the shared notes requests.
	 */
	private static final String urlpath = "/ntapi/notes";
	private static final String shareurlpath = "/ntapi/sharednotes";
	/**
	 * Sent unchanged as the plugin id on every socket sync message.
	 */
	private final String PLUGINID = "C6/tDx3W2YWfmScpTrdeBQ==";
	/**
	 * Attribute carrying the protocol step: "1" uploads, "2" fetches and "3" resends the local
	 * notes.
	 */
	private final String ATTR_STEP = "step";
	/**
	 * Forty seconds, in milliseconds, that each blocking socket request waits for its reply before
	 * it counts as lost.
	 */
	private final int SOCKET_RESPONSE_TIMEOUT = 1000 * 40;
	/**
	 * Language tag under which the reply body is read from a response message.
	 */
	private final String KEY_BODY = "privalia";
	private MyApplication myApplication;
	/**
	 * Set while a sync runs; startSync reads it between the private and shared passes to decide
	 * whether to go on.
	 */
	private boolean syncing = false;
	private DispatchQueue dispatchQueue = null;
	private DataBaseAdapter dataBaseAdapter = null;
	/**
	 * One formatter both parses server dates and formats local ones, so the two directions agree.
	 * Every use is wrapped in synchronized(format) because SimpleDateFormat keeps mutable state
	 * and is not thread-safe.
	 */
	private SimpleDateFormat format = null;
	/**
	 * Only stored and returned here; nothing in this class reads it to start a sync.
	 */
	private boolean autoSync = false;
	private final String JSONKEY_NOTES = "Notes";
	private final String JSONKEY_TITLE = "Title";
	private final String JSONKEY_DESCRIPTON = "Description";
	private final String JSONKEY_DELETED = "IsDeleted";
	private final String JSONKEY_REVISION = "Revision";
	private final String JSONKEY_LASTMODIFIEDDATE = "LastModifiedDate";
	private final String JSONKEY_LASTMODIFIEDBY = "LastModifiedBy";
	private final String JSONKEY_USERID = "UserID";
	private final String JSONKEY_MESSAGEID = "MessageID";
	private final String JSONKEY_NOTESUSERLIST = "NotesUserList";
	private final String JSONKEY_ROLE = "Role";
	private final String JSONKEY_ACTIVE = "IsActive";
	private final String JSONKEY_DELETEDNOTES = "DeletedNotes";
	/**
	 * Lowercase revision key used by the shared fetch and resend, unlike the capitalised Revision
	 * that is read from responses.
	 */
	private final String JSONKEY_REMOTE_SERVER_REVISION = "revision";
	private final String JSONKEY_REMOTE_SERVER_USER_DISPLAY_NAME = "UserDisplayName";
	private final String JSONKEY_NOTEUSERID = "NoteUserID";
	private final String JSONKEY_IS_STAR = "IsStar";

	private static NotesHandler notesHandler = null;

	/**
	 * Only the first call creates the instance; later calls keep it and ignore their argument.
	 * getInstance returns null until this has run.
	 */
	public static void initialize(MyApplication application) {
		if (notesHandler == null) {
			notesHandler = new NotesHandler(application);
		}
	}

	public static NotesHandler getInstance() {
		return notesHandler;
	}

	/**
	 * Preference key for the last shared revision of one remote server; for example, id "7" gives
	 * "sharenotes_revision_7". The default shared pass uses "sharenotes_revision" with no suffix.
	 */
	public static String revisionKey(String remoteServerId) {
		return "sharenotes_revision_" + remoteServerId;
	}

	public NotesHandler(MyApplication application) {
		myApplication = application;
		dataBaseAdapter = myApplication.getDataBaseAdapter();
		// The pattern has no zone field, so dates are read and written in the device's default
		// time zone.
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		dispatchQueue = new DispatchQueue(20);
		// Starts the queue so that syncNotes can post work right after construction.
		reStart();
	}

	public void reStart() {
		dispatchQueue.stop();
		dispatchQueue.start();
	}

	public void stop() {
		dispatchQueue.stop();
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	public boolean isAutoSync() {
		return autoSync;
	}

	private void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	public boolean isSyncing() {
		return syncing;
	}

	/**
	 * Joins code, detail and message; for example, code 404 with detail "x" and message "y" gives
	 * "Code 404\n,x,y".
	 */
	private String getErrorMessage(final ANError e) {
		return "Code " + e.getErrorCode() + "\n," + e.getErrorDetail() + "," + e.getMessage();
	}

	/**
	 * Shared base for one sync pass. remoteServerId stays empty for the user's own notes and is
	 * set by SharedNotes for a remote server; it is copied into new note rows and used in shared
	 * user lookups.
	 */
	private class Notes {
		protected String remoteServerId = "";
		protected boolean enableSocketSync = false;

		Notes() {
			// The transport is fixed when each Notes object is built: any result other than 1
			// selects the XMPP socket protocol, and a result of 1 selects HTTP. Every sync creates
			// new objects, so the choice is made afresh each time.
			if (myApplication.compareToCurrentVersion("1.9.18") != 1) {
				enableSocketSync = true;
			} else {
				enableSocketSync = false;
			}
		}

		/**
		 * Applies one server response: it upserts each note in Notes, then removes the ids in
		 * DeletedNotes. Any exception is swallowed, so an error partway through leaves earlier
		 * rows written and skips the deletions.
		 */
		protected void parseNotes(final JSONObject jsonObject, final String revisionKey) {
			try {
				// The revision is read and saved before any note is written, so a later failure
				// still advances the stored revision. If Revision is missing, nothing is saved at
				// all.
				final int revision = jsonObject.getInt(JSONKEY_REVISION);
				myApplication.saveToPreference(revisionKey, revision);
				if (jsonObject.has(JSONKEY_NOTES)) {
					JSONArray jsonArray = jsonObject.getJSONArray(JSONKEY_NOTES);
					if (jsonArray != null && jsonArray.length() > 0) {
						for (short i = 0, isize = (short) jsonArray.length(); i < isize; i++) {
							saveNotes(jsonArray.getJSONObject(i));
						}
					}
				}
				if (jsonObject.has(JSONKEY_DELETEDNOTES)) {
					deleteNotes(jsonObject.getJSONArray(JSONKEY_DELETEDNOTES));
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Each element is a message id whose row is removed; a failing element ends the loop
		 * silently, leaving the ids after it in place.
		 */
		protected void deleteNotes(final JSONArray deletednotes) {
			if (deletednotes != null) {
				try {
					for (short i = 0, isize1 = (short) deletednotes.length(); i < isize1; i++) {
						dataBaseAdapter.deleteEntry(deletednotes.getString(i));
					}
				} catch (Exception e) {
				}
			}

		}

		/**
		 * Upserts one note keyed by MessageID. An existing row gets its content, revision, date,
		 * owner, deleted flag and star replaced; a new row also records lastmodifiedby, messageid
		 * and this pass's remoteServerId. A missing required key or an unparsable date aborts the
		 * note with no write.
		 */
		private void saveNotes(final JSONObject note) {
			try {
				final String msgid = note.getString(JSONKEY_MESSAGEID);
				ContentValues contentValues = new ContentValues();
				long lmdate;
				// The date is parsed before any database work, so a bad LastModifiedDate throws
				// before the row is touched.
				synchronized (format) {
					lmdate = format.parse(note.getString(JSONKEY_LASTMODIFIEDDATE)).getTime();
				}

				// Existing rows keep their original lastmodifiedby and remoteserverid; only the
				// insert branch sets them.
				if (dataBaseAdapter.isContainsEntry(msgid)) {
					contentValues.put("title", note.getString(JSONKEY_TITLE));
					contentValues.put("description", note.getString(JSONKEY_DESCRIPTON));
					contentValues.put("revision", note.getInt(JSONKEY_REVISION));
					contentValues.put("lastmodifieddate", lmdate);
					contentValues.put("userid", note.getString(JSONKEY_USERID));
					contentValues.put("deleted", note.getBoolean(JSONKEY_DELETED));
					// IsStar is optional; a note without it is stored as not starred.
					contentValues.put("star", Model.getBoolean(note, JSONKEY_IS_STAR, false));
					updateReminderValues(contentValues, note);
					dataBaseAdapter.updateEntry(contentValues, msgid);
				} else {
					contentValues.put("title", note.getString(JSONKEY_TITLE));
					contentValues.put("description", note.getString(JSONKEY_DESCRIPTON));
					contentValues.put("deleted", note.getBoolean(JSONKEY_DELETED));
					contentValues.put("lastmodifiedby", note.getString(JSONKEY_LASTMODIFIEDBY));
					contentValues.put("messageid", note.getString(JSONKEY_MESSAGEID));
					contentValues.put("revision", note.getInt(JSONKEY_REVISION));
					contentValues.put("userid", note.getString(JSONKEY_USERID));
					contentValues.put("lastmodifieddate", lmdate);
					contentValues.put("remoteserverid", remoteServerId);
					contentValues.put("star", Model.getBoolean(note, JSONKEY_IS_STAR, false));
					updateReminderValues(contentValues, note);
					dataBaseAdapter.insertEntry(contentValues);
				}
				// Reminder registration runs after the row is written because processReminder
				// reads the reminder back from the database by message id.
				if (Model.getString(note, Reminder.COLUMN_TYPE).equals("R")) {
					processReminder(note.getString(JSONKEY_MESSAGEID));
				}
				// The shared user list is replaced as a whole. Every user of the note is first
				// marked inactive, each listed user is then inserted or updated with its own
				// IsActive flag, and inactive rows are deleted last. For example, local users A
				// and B with a list of A active and C active ends with A and C; A would also be
				// removed if the list marked it inactive.
				if (note.has(JSONKEY_NOTESUSERLIST)) {
					JSONArray jsonArray = note.getJSONArray(JSONKEY_NOTESUSERLIST);
					if (jsonArray != null) {
						// The note's ContentValues are cleared and reused, so this update touches
						// only the active column.
						contentValues.clear();
						contentValues.put("active", false);
						dataBaseAdapter.updateEntrySharedUsers(contentValues, msgid);
						for (short i = 0, isize1 = (short) jsonArray.length(); i < isize1; i++) {
							saveSharedUsers(jsonArray.getJSONObject(i), msgid);
						}
						// remove users that are no longer active
						dataBaseAdapter.deleteEntrySharedInActiveUser(msgid);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Copies the reminder fields from the note JSON into the row values through Model helpers;
		 * a missing module id becomes 0.
		 */
		private void updateReminderValues(ContentValues contentValues, final JSONObject note) throws Exception {
			// reminder
			contentValues.put(Reminder.COLUMN_TYPE, Model.getString(note, Reminder.COLUMN_TYPE));
			contentValues.put(Reminder.COLUMN_ARG1, Model.getString(note, Reminder.COLUMN_ARG1));
			contentValues.put(Reminder.COLUMN_ARG2, Model.getString(note, Reminder.COLUMN_ARG2));
			contentValues.put(Reminder.COLUMN_MSGFORMAT, Model.getString(note, Reminder.COLUMN_MSGFORMAT));
			contentValues.put(Reminder.COLUMN_CREATEDDATE, Model.getString(note, Reminder.COLUMN_CREATEDDATE));
			contentValues.put(Reminder.COLUMN_MODULETYPE, Model.getString(note, Reminder.COLUMN_MODULETYPE));
			contentValues.put(Reminder.COLUMN_MODULEID, Model.getLong(note, Reminder.COLUMN_MODULEID, 0L));
		}

		/**
		 * Does nothing without calendar support or without a stored reminder. A deleted reminder
		 * is cancelled; an expired one registers only its repeat alarm, and only if it repeats;
		 * any other reminder is registered.
		 */
		private void processReminder(final String msgId) {
			if (!myApplication.isCalendarSupport())
				return;
			Reminder reminder = dataBaseAdapter.getReminder(msgId);
			if (reminder == null)
				return;
			if (reminder.deleted) {
				reminder.cancelReminder();
				return;
			}
			if (reminder.isReminderExpired()) {
				// expired
				if (reminder.isRepeat()) {
					reminder.registerRepeatAlarm();
				}
				return;
			}
			reminder.registerReminder();
		}

		/**
		 * Inserts or updates one shared user of a note. A failure on a required key such as
		 * UserID, Role or IsActive skips only this user, so an existing row for that user stays
		 * inactive from the reset in saveNotes and is deleted with the others.
		 */
		private void saveSharedUsers(final JSONObject jsonObject, final String msgid) {
			try {
				ContentValues contentValues = new ContentValues();

				final String userid = jsonObject.getString(JSONKEY_USERID);
				final String role = jsonObject.getString(JSONKEY_ROLE);
				final long noteUserId = Model.getLong(jsonObject, JSONKEY_NOTEUSERID, 0L);
				final boolean isStared = Model.getBoolean(jsonObject, JSONKEY_IS_STAR, false);

				// my star
				if (userid.equals(myApplication.client.getUserid())) {
					ContentValues contentValues2 = new ContentValues();
					contentValues2.put("star", isStared);
					dataBaseAdapter.updateEntry(contentValues2, msgid);
				}
				final String localSharedEntryRole;
				// Rows of a remote server are matched by server id, message id and NoteUserID;
				// local rows are matched by message id and user id.
				if (myApplication.isRemoteServerIdValid(remoteServerId)) {
					localSharedEntryRole = dataBaseAdapter.getEntrySharedUserRole(remoteServerId, msgid, noteUserId);
				} else {
					localSharedEntryRole = dataBaseAdapter.getEntrySharedUserRole(msgid, userid);
				}
				// An empty role means no local row exists. A new row is created only when the
				// server lists the user as active, so unknown inactive users are ignored.
				if (localSharedEntryRole.isEmpty()) {
					if (jsonObject.getBoolean(JSONKEY_ACTIVE)) {
						contentValues.put("userid", userid);
						contentValues.put("messageid", msgid);
						contentValues.put("role", role);
						contentValues.put("active", true);

						contentValues.put("name", Model.getString(jsonObject, JSONKEY_REMOTE_SERVER_USER_DISPLAY_NAME));
						contentValues.put("remoteserverid", remoteServerId);
						contentValues.put("noteuserid", noteUserId);
						contentValues.put("star", isStared);

						dataBaseAdapter.insertEntrySharedUsers(contentValues);
					}
				} else {
					// The role is rewritten only when it differs, ignoring case. Active and star
					// are always rewritten, which also restores active after the reset in
					// saveNotes.
					if (!localSharedEntryRole.equalsIgnoreCase(role)) {
						contentValues.put("role", role);
					}
					contentValues.put("active", jsonObject.getBoolean(JSONKEY_ACTIVE));
					contentValues.put("star", isStared);

					if (myApplication.isRemoteServerIdValid(remoteServerId)) {
						dataBaseAdapter.updateEntrySharedUsers(contentValues, remoteServerId, msgid, noteUserId);
					} else {
						dataBaseAdapter.updateEntrySharedUsers(contentValues, msgid, userid);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A valid remote server id runs only that server's shared pass. Otherwise the private pass
	 * runs first, and the default shared pass follows only while the syncing flag is still set.
	 * Over HTTP, startNotesSync returns once the request is posted, so this check does not wait
	 * for the private reply.
	 */
	private void startSync(String remoteServerId) {
		if (myApplication.isRemoteServerIdValid(remoteServerId)) {
			// shared to remote server
			new SharedNotes(remoteServerId).startSharedNotesSync();
		} else {
			new PrivateNotes().startNotesSync();
			if (isSyncing()) {
				new SharedNotes().startSharedNotesSync();
			}
		}
	}

	/**
	 * Clears the flag, broadcasts completion and asks for a calendar refresh, then posts the notes
	 * backup start through Util.postRunnable with no delay.
	 */
	private void syncFinished() {
		sendNotesBroadCast("Notes Sync Done");
		setSyncing(false);
		refreshCalendar();

		Util.postRunnable(new Runnable() {
			@Override
			public void run() {
				// start notes backup
				NotesBackup.getSharedInstance(myApplication).start();
			}
		}, 0L);
	}

	/**
	 * Same as syncFinished, but without starting the backup.
	 */
	private void syncFailed() {
		sendNotesBroadCast("Notes Sync Failed");
		setSyncing(false);
		refreshCalendar();
	}

	private void refreshCalendar() {
		// Sent on both success and failure.
		myApplication.sendBroadcast(new Intent("CalendarForceRefresh"));
	}

	/**
	 * Walks every active reminder and auto-deletes those that have expired; the cursor is closed
	 * after the loop, including when it has no rows.
	 */
	private void deleteExpiredReminder() {
		Cursor cursor = dataBaseAdapter.getAllActiveReminder();
		Reminder reminder = null;
		if (cursor.moveToFirst()) {
			do {
				reminder = new Reminder(myApplication, cursor);
				if (reminder.isReminderExpired()) {
					reminder.autoDeleteReminder();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Queues the local sync first, then one sync per id in the comma-separated list; for example,
	 * "3,7" queues ids "3" and "7". An empty list queues only the local sync.
	 */
	public void fullSync() {
		syncNotes();
		String remoteServerIds = myApplication.allRemoteServerId();
		if (!remoteServerIds.isEmpty()) {
			String[] remoteServerIdsSplit = remoteServerIds.split(",");
			for (String id : remoteServerIdsSplit) {
				syncNotes(id);
			}
		}
	}

	/**
	 * A null remote server id selects the private pass followed by the default shared pass.
	 */
	public void syncNotes() {
		syncNotes(null);
	}

	/**
	 * Returns at once; the work runs later on the dispatch queue. If the client is not
	 * authenticated by then, the sync is skipped with no broadcast, and the flag is left
	 * untouched.
	 */
	public void syncNotes(final String remoteServerId) {
		dispatchQueue.add(new Runnable() {
			@Override
			public void run() {
				if (!myApplication.client.isAuthenticated()) {
					return;
				}
				setSyncing(true);
				myApplication.sendBroadcast(new Intent("Notes Sync Start"));

				startSync(remoteServerId);
			}
		});
	}

	/**
	 * Private notes sync. Socket mode runs step 1 (upload), step 2 (fetch, when the revision is
	 * unchanged) and step 3 (resend), each blocking the queue thread; HTTP mode posts and then
	 * fetches, using callbacks.
	 */
	private class PrivateNotes extends Notes {

		PrivateNotes() {
			super();
		}

		/**
		 * Builds the upload from the stored notes_revision and the rows returned by getLocalEntry,
		 * sends it by socket or HTTP, and hands the reply to startNotesSyncResponse. Any exception
		 * while building or sending is only printed.
		 */
		private void startNotesSync() {
			final int revision = myApplication.intValueForKeyFromPreference("notes_revision");
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("revision", revision);
				jsonObject.put("userid", dataBaseAdapter.myuserid);
				jsonObject.put("deletednotes", JSONObject.NULL);

				JSONArray jsonArray = new JSONArray();
				Cursor cursor = dataBaseAdapter.getLocalEntry();
				JSONObject jsonObject2 = null;
				if (cursor.moveToFirst()) {
					// Column indexes are looked up once per cursor and reused for every row.
					final short title = (short) cursor.getColumnIndex("title");
					final short description = (short) cursor.getColumnIndex("description");
					final short userid = (short) cursor.getColumnIndex("userid");
					final short lastmodifiedby = (short) cursor.getColumnIndex("lastmodifiedby");
					final short lastmodifieddate = (short) cursor.getColumnIndex("lastmodifieddate");
					final short isdeleted = (short) cursor.getColumnIndex("deleted");
					final short messageid = (short) cursor.getColumnIndex("messageid");
					final short isstar = (short) cursor.getColumnIndex("star");

					final short type = (short) cursor.getColumnIndex(Entry.COLUMN_TYPE);
					final short msgFormat = (short) cursor.getColumnIndex(Reminder.COLUMN_MSGFORMAT);
					final short arg1 = (short) cursor.getColumnIndex(Reminder.COLUMN_ARG1);
					final short arg2 = (short) cursor.getColumnIndex(Reminder.COLUMN_ARG2);
					final short createdDate = (short) cursor.getColumnIndex(Reminder.COLUMN_CREATEDDATE);
					final short moduleType = (short) cursor.getColumnIndex(Reminder.COLUMN_MODULETYPE);
					final short moduleId = (short) cursor.getColumnIndex(Reminder.COLUMN_MODULEID);

					do {
						jsonObject2 = new JSONObject();
						jsonObject2.put(JSONKEY_TITLE, cursor.getString(title));
						jsonObject2.put(JSONKEY_DESCRIPTON, cursor.getString(description));
						// User ids are read from the cursor as integers and sent as JSON numbers.
						jsonObject2.put(JSONKEY_USERID, cursor.getInt(userid));
						jsonObject2.put(JSONKEY_MESSAGEID, cursor.getString(messageid));
						jsonObject2.put(JSONKEY_LASTMODIFIEDBY, cursor.getInt(lastmodifiedby));
						jsonObject2.put(JSONKEY_DELETED, cursor.getShort(isdeleted) != 0);
						// Every uploaded note carries revision -1 and a null NotesUserList.
						jsonObject2.put(JSONKEY_REVISION, -1);
						synchronized (format) {
							// Formats the stored millisecond time with the same pattern that
							// saveNotes parses, so dates round-trip in this format.
							jsonObject2.put(JSONKEY_LASTMODIFIEDDATE, format.format(cursor.getLong(lastmodifieddate)));
						}
						jsonObject2.put(JSONKEY_NOTESUSERLIST, JSONObject.NULL);

						jsonObject2.put(JSONKEY_IS_STAR, cursor.getShort(isstar) != 0);
						jsonObject2.put(Entry.COLUMN_TYPE, cursor.getString(type));
						jsonObject2.put(Reminder.COLUMN_MSGFORMAT, cursor.getString(msgFormat));
						jsonObject2.put(Reminder.COLUMN_ARG1, cursor.getString(arg1));
						jsonObject2.put(Reminder.COLUMN_ARG2, cursor.getString(arg2));
						jsonObject2.put(Reminder.COLUMN_CREATEDDATE, cursor.getString(createdDate));
						jsonObject2.put(Reminder.COLUMN_MODULETYPE, cursor.getString(moduleType));
						jsonObject2.put(Reminder.COLUMN_MODULEID, cursor.getLong(moduleId));
						jsonArray.put(jsonObject2);
					} while (cursor.moveToNext());
				}
				cursor.close();
				// An empty database still sends an empty notes array, so the revision check still
				// happens.
				jsonObject.put("notes", jsonArray);

				if (enableSocketSync) {
					final Message message = new Message();
					message.setType(Message.Type.custom);
					message.setFrom(dataBaseAdapter.myjabberid);
					// In Smack, getPacketID assigns a generated id when none is set, so the filter
					// below matches the id actually sent.
					message.getPacketID();
					message.setMt("5");
					message.setCmd("109");
					message.setPluginid(PLUGINID);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ATTR_STEP, "1");
					message.setAttribute(map);
					message.setBody(jsonObject.toString());

					// The collector is registered before sending, so a quick reply is not missed;
					// it picks the reply out by packet id.
					PacketCollector responseCollector = myApplication.client.getConnection()
							.createPacketCollector(new PacketIDFilter(message.getPacketID()));
					try {
						myApplication.client.getConnection().sendPacket(message);
						// Blocks this queue thread for up to forty seconds; null means no reply
						// arrived in time.
						final Packet packet = responseCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
						if (packet != null) {
							Message message2 = (Message) packet;
							startNotesSyncResponse(new JSONObject(message2.getBody(KEY_BODY)), jsonArray);
						} else {
							startNotesSyncResponseError("Time Out");
						}
					} finally {
						// Cancelling in finally removes the collector even when sending or parsing
						// throws.
						responseCollector.cancel();
					}
				} else {
					// Plain HTTP to the client's host on the notes port.
					final String url = "http://" + myApplication.client.getFormatedHost() + ":" + XmppClient.PORTNO_NOTES + urlpath;
					ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post(url);
					postRequestBuilder.addJSONObjectBody(jsonObject);
					// Each request gets a new single-thread executor of its own, so callbacks run
					// off the queue thread.
					postRequestBuilder.setExecutor(Executors.newSingleThreadExecutor());
					// Keeps the uploaded notes so that a same-revision reply can start the fetch
					// with them.
					final JSONArray notes_array = jsonArray;
					postRequestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {

						@Override
						public void onResponse(JSONObject jsonObject) {
							startNotesSyncResponse(jsonObject, notes_array);
						}

						@Override
						public void onError(ANError anError) {
							startNotesSyncResponseError(getErrorMessage(anError));
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Equal revisions go to requestPrivateNotes with the uploaded notes; a different revision
		 * is applied directly by parseNotes, which also stores it. A reply without Revision is
		 * dropped silently.
		 */
		private void startNotesSyncResponse(final JSONObject jsonObject, final JSONArray jsonArray) {
			try {
				final int revision = jsonObject.getInt(JSONKEY_REVISION);
				if (revision == myApplication.intValueForKeyFromPreference("notes_revision")) {
					// request notes
					requestPrivateNotes(jsonArray);
				} else {
					parseNotes(jsonObject, "notes_revision");
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Reports the failure with the message as an extra and clears the flag, without the
		 * calendar refresh that syncFailed adds.
		 */
		private void startNotesSyncResponseError(final String errormessage) {
			sendNotesBroadCast("Notes Sync Failed", errormessage);
			setSyncing(false);
		}

		/**
		 * Step 2: asks for notes newer than the stored revision. Over the socket, the reply is
		 * applied and the same upload is then resent as step 3 with the reply's revision; over
		 * HTTP, only the reply is applied.
		 */
		private void requestPrivateNotes(final JSONArray jsonArray) {
			final int revision = myApplication.intValueForKeyFromPreference("notes_revision");
			final String url = "http://" + myApplication.client.getFormatedHost() + ":" + XmppClient.PORTNO_NOTES + urlpath;
			if (enableSocketSync) {
				try {
					JSONObject jsonObject = new JSONObject();
					// The revision goes out as a string here, while step 1 sends a number.
					jsonObject.put("revision", "" + revision);
					jsonObject.put("userid", dataBaseAdapter.myuserid);

					final Message message = new Message();
					message.setType(Message.Type.custom);
					message.setFrom(dataBaseAdapter.myjabberid);
					message.getPacketID();
					message.setPluginid(PLUGINID);
					message.setMt("5");
					message.setCmd("109");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ATTR_STEP, "2");
					message.setAttribute(map);
					message.setBody(jsonObject.toString());

					PacketCollector responseCollector = myApplication.client.getConnection()
							.createPacketCollector(new PacketIDFilter(message.getPacketID()));
					myApplication.client.getConnection().sendPacket(message);
					final Packet packet = responseCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
					responseCollector.cancel();
					if (packet != null) {
						Message message2 = (Message) packet;
						// The reply body is parsed twice into separate objects: one is applied and
						// the other feeds the resend.
						parseNotes(new JSONObject(message2.getBody(KEY_BODY)), "notes_revision");
						resendPrivateNotes(new JSONObject(message2.getBody(KEY_BODY)), jsonArray);
					} else {
						// A timeout ends the sync as failed.
						syncFailed();
					}
				} catch (JSONException e) {
				}
			} else {
				ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get(url);
				getRequestBuilder.addQueryParameter("revision", "" + revision);
				getRequestBuilder.addQueryParameter("userid", dataBaseAdapter.myuserid);
				getRequestBuilder.setExecutor(Executors.newSingleThreadExecutor());
				getRequestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						parseNotes(jsonObject, "notes_revision");
					}

					@Override
					public void onError(ANError anError) {
						sendNotesBroadCast("Notes Sync Failed");
						setSyncing(false);
					}
				});
			}

		}

		/**
		 * Step 3: resends the step 1 notes with the revision from the step 2 reply and applies any
		 * answer. With no answer or on a JSON error, nothing more happens.
		 */
		private void resendPrivateNotes(final JSONObject jsonObject, final JSONArray jsonArray) {
			try {
				final int revision = jsonObject.getInt(JSONKEY_REVISION);
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("revision", revision);
				jsonObject2.put("userid", dataBaseAdapter.myuserid);
				jsonObject2.put("deletednotes", JSONObject.NULL);
				jsonObject2.put("notes", jsonArray);

				Message message2 = new Message();
				message2.setType(Message.Type.custom);
				message2.setFrom(dataBaseAdapter.myjabberid);
				message2.setMt("5");
				message2.setCmd("109");
				message2.setPluginid(PLUGINID);
				message2.getPacketID();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(ATTR_STEP, "3");
				message2.setAttribute(map);
				message2.setBody(jsonObject2.toString());

				PacketCollector packetCollector = myApplication.client.getConnection()
						.createPacketCollector(new PacketIDFilter(message2.getPacketID()));
				myApplication.client.getConnection().sendPacket(message2);
				final Packet packet2 = packetCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
				packetCollector.cancel();
				if (packet2 != null) {
					Message message3 = (Message) packet2;
					parseNotes(new JSONObject(message3.getBody(KEY_BODY)), "notes_revision");
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Shared notes sync, for either the default shared set or one remote server's set. It mirrors
	 * PrivateNotes but uses command 110, its own revision key, the rsid attribute for remote
	 * servers, and shared user lists attached to each note.
	 */
	private class SharedNotes extends Notes {

		/**
		 * Preference key for this pass's revision, set once by the constructor.
		 */
		private String keyRevision = "";

		SharedNotes() {
			// An empty id selects the default shared set, with the plain "sharenotes_revision"
			// key.
			this("");
		}

		SharedNotes(String remoteServerId) {
			super();
			this.remoteServerId = remoteServerId;
			if (myApplication.isRemoteServerIdValid(remoteServerId)) {
				keyRevision = revisionKey(remoteServerId);
			} else {
				keyRevision = "sharenotes_revision";
			}
		}

		/**
		 * Uploads the rows of getLocalSharedEntry for this pass's server id with their shared
		 * users, then hands the reply to startSharedNotesSyncResponse. Any exception while
		 * building or sending ends the sync through syncFailed.
		 */
		private void startSharedNotesSync() {
			final int revision = myApplication.intValueForKeyFromPreference(keyRevision);
			final String url = "http://" + myApplication.client.getFormatedHost() + ":" + XmppClient.PORTNO_NOTES + shareurlpath;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("revision", revision);
				jsonObject.put("userid", dataBaseAdapter.myuserid);
				jsonObject.put("deletednotes", JSONObject.NULL);

				JSONArray jsonArray = new JSONArray();
				Cursor cursor = dataBaseAdapter.getLocalSharedEntry(remoteServerId);
				JSONObject jsonObject2 = null;
				if (cursor.moveToFirst()) {
					final short title = (short) cursor.getColumnIndex("title");
					final short description = (short) cursor.getColumnIndex("description");
					final short userid = (short) cursor.getColumnIndex("userid");
					final short lastmodifiedby = (short) cursor.getColumnIndex("lastmodifiedby");
					final short lastmodifieddate = (short) cursor.getColumnIndex("lastmodifieddate");
					final short isdeleted = (short) cursor.getColumnIndex("deleted");
					final short messageid = (short) cursor.getColumnIndex("messageid");

					final short type = (short) cursor.getColumnIndex(Entry.COLUMN_TYPE);
					final short msgFormat = (short) cursor.getColumnIndex(Reminder.COLUMN_MSGFORMAT);
					final short arg1 = (short) cursor.getColumnIndex(Reminder.COLUMN_ARG1);
					final short arg2 = (short) cursor.getColumnIndex(Reminder.COLUMN_ARG2);
					final short createdDate = (short) cursor.getColumnIndex(Reminder.COLUMN_CREATEDDATE);
					final short moduleType = (short) cursor.getColumnIndex(Reminder.COLUMN_MODULETYPE);
					final short moduleId = (short) cursor.getColumnIndex(Reminder.COLUMN_MODULEID);

					do {
						jsonObject2 = new JSONObject();
						final String localType = cursor.getString(type);
						final String description2 = cursor.getString(description);

						jsonObject2.put(JSONKEY_TITLE, cursor.getString(title));
						jsonObject2.put(JSONKEY_DESCRIPTON, description2);
						jsonObject2.put(JSONKEY_USERID, cursor.getInt(userid));
						jsonObject2.put(JSONKEY_MESSAGEID, cursor.getString(messageid));
						jsonObject2.put(JSONKEY_LASTMODIFIEDBY, cursor.getInt(lastmodifiedby));
						jsonObject2.put(JSONKEY_DELETED, cursor.getShort(isdeleted) != 0);
						jsonObject2.put(JSONKEY_REVISION, -1);
						synchronized (format) {
							jsonObject2.put(JSONKEY_LASTMODIFIEDDATE, format.format(cursor.getLong(lastmodifieddate)));
						}
						// Shared notes always upload IsStar as false; each user's star travels in
						// the user list instead.
						jsonObject2.put(JSONKEY_IS_STAR, false);
						// reminder
						jsonObject2.put(Entry.COLUMN_TYPE, localType);
						jsonObject2.put(Reminder.COLUMN_MSGFORMAT, cursor.getString(msgFormat));
						jsonObject2.put(Reminder.COLUMN_ARG1, cursor.getString(arg1));
						jsonObject2.put(Reminder.COLUMN_ARG2, cursor.getString(arg2));
						jsonObject2.put(Reminder.COLUMN_CREATEDDATE, cursor.getString(createdDate));
						jsonObject2.put(Reminder.COLUMN_MODULETYPE, cursor.getString(moduleType));
						// ModuleID is sent as the cursor's string here, while the private upload
						// sends a long.
						jsonObject2.put(Reminder.COLUMN_MODULEID, cursor.getString(moduleId));
						addSharedUsers(jsonObject2, cursor.getString(messageid));
						jsonArray.put(jsonObject2);
					} while (cursor.moveToNext());
				}
				cursor.close();
				jsonObject.put("notes", jsonArray);
				if (enableSocketSync) {
					final Message message = new Message();
					message.setType(Message.Type.custom);
					message.setFrom(dataBaseAdapter.myjabberid);
					message.getPacketID();
					message.setMt("5");
					message.setCmd("110");
					message.setPluginid(PLUGINID);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ATTR_STEP, "1");
					// Only a valid remote server id adds rsid, so the default shared pass sends
					// none.
					if (myApplication.isRemoteServerIdValid(remoteServerId)) {
						map.put("rsid", remoteServerId);
					}
					message.setAttribute(map);
					message.setBody(jsonObject.toString());

					PacketCollector responseCollector = myApplication.client.getConnection()
							.createPacketCollector(new PacketIDFilter(message.getPacketID()));
					myApplication.client.getConnection().sendPacket(message);
					final Packet packet = responseCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
					responseCollector.cancel();
					if (packet != null) {
						Message message2 = (Message) packet;
						startSharedNotesSyncResponse(new JSONObject(message2.getBody(KEY_BODY)), jsonArray);
					} else {
						// No reply within the timeout fails the sync with this message.
						startSharedNotesSyncResponseError("No Response!");
					}
				} else {
					ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post(url);
					postRequestBuilder.addJSONObjectBody(jsonObject);
					postRequestBuilder.setExecutor(Executors.newSingleThreadExecutor());
					final JSONArray notesarray = jsonArray;
					postRequestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							startSharedNotesSyncResponse(jsonObject, notesarray);
						}

						@Override
						public void onError(ANError anError) {
							startSharedNotesSyncResponseError(getErrorMessage(anError));
						}
					});
				}
			} catch (Exception e) {
				syncFailed();
			}

		}

		/**
		 * Adds NotesUserList only when the note has shared user rows; with none, the key is left
		 * out. Errors are swallowed, leaving the note without a list.
		 */
		private void addSharedUsers(final JSONObject jsonObject2, final String msgid) {
			try {
				Cursor cursor = dataBaseAdapter.getEntrySharedUsers(msgid);
				if (cursor.moveToFirst()) {
					final short userid = (short) cursor.getColumnIndex("userid");
					final short messageid = (short) cursor.getColumnIndex("messageid");
					final short role = (short) cursor.getColumnIndex("role");
					final short active = (short) cursor.getColumnIndex("active");
					final short star = (short) cursor.getColumnIndex("star");

					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = null;
					do {
						jsonObject = new JSONObject();
						jsonObject.put(JSONKEY_USERID, cursor.getInt(userid));
						jsonObject.put(JSONKEY_MESSAGEID, cursor.getString(messageid));
						jsonObject.put(JSONKEY_ROLE, cursor.getString(role));
						jsonObject.put(JSONKEY_ACTIVE, cursor.getShort(active) != 0);
						jsonObject.put(JSONKEY_IS_STAR, cursor.getShort(star) != 0);
						jsonArray.put(jsonObject);
					} while (cursor.moveToNext());
					jsonObject2.put(JSONKEY_NOTESUSERLIST, jsonArray);
				}
				cursor.close();
			} catch (Exception e) {
			}
		}

		/**
		 * An unchanged revision applies the reply's DeletedNotes and then fetches; a changed
		 * revision is applied by parseNotes and the sync is finished. A reply without Revision is
		 * only printed.
		 */
		private void startSharedNotesSyncResponse(final JSONObject jsonObject, final JSONArray jsonArray) {
			try {
				final int revision = jsonObject.getInt(JSONKEY_REVISION);
				if (revision == myApplication.intValueForKeyFromPreference(keyRevision)) {
					if (jsonObject.has(JSONKEY_DELETEDNOTES)) {
						deleteNotes(jsonObject.getJSONArray(JSONKEY_DELETEDNOTES));
					}
					// request notes
					requestSharedNotes(jsonArray);
				} else {
					parseNotes(jsonObject, keyRevision);
					syncFinished();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void startSharedNotesSyncResponseError(final String errormessage) {
			sendNotesBroadCast("Notes Sync Failed", errormessage);
			setSyncing(false);
		}

		/**
		 * Step 2 for shared notes; the revision travels as a string under the lowercase "revision"
		 * key. Over the socket, the reply is applied and resent as step 3, and a timeout
		 * broadcasts failure and clears the flag without a calendar refresh. Over HTTP, the reply
		 * is applied and the sync is finished.
		 */
		private void requestSharedNotes(final JSONArray jsonArray2) {
			final int revision = myApplication.intValueForKeyFromPreference(keyRevision);
			final String url = "http://" + myApplication.client.getFormatedHost() + ":" + XmppClient.PORTNO_NOTES + shareurlpath;
			if (enableSocketSync) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(JSONKEY_REMOTE_SERVER_REVISION, "" + revision);
					jsonObject.put("userid", dataBaseAdapter.myuserid);

					final Message message = new Message();
					message.setType(Message.Type.custom);
					message.setFrom(dataBaseAdapter.myjabberid);
					message.getPacketID();
					message.setMt("5");
					message.setCmd("110");
					message.setPluginid(PLUGINID);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ATTR_STEP, "2");
					if (myApplication.isRemoteServerIdValid(remoteServerId)) {
						map.put("rsid", remoteServerId);
					}
					message.setAttribute(map);
					message.setBody(jsonObject.toString());

					PacketCollector packetCollector = myApplication.client.getConnection()
							.createPacketCollector(new PacketIDFilter(message.getPacketID()));
					myApplication.client.getConnection().sendPacket(message);
					final Packet packet = packetCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
					packetCollector.cancel();
					if (packet != null) {
						Message message2 = (Message) packet;
						parseNotes(new JSONObject(message2.getBody(KEY_BODY)), keyRevision);
						resendSharedNotes(new JSONObject(message2.getBody(KEY_BODY)), jsonArray2);
					} else {
						sendNotesBroadCast("Notes Sync Failed");
						setSyncing(false);
					}
				} catch (Exception e) {
					syncFailed();
				}
			} else {
				ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get(url);
				getRequestBuilder.addQueryParameter(JSONKEY_REMOTE_SERVER_REVISION, "" + revision);
				getRequestBuilder.addQueryParameter("userid", dataBaseAdapter.myuserid);
				getRequestBuilder.setExecutor(Executors.newSingleThreadExecutor());
				getRequestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						parseNotes(jsonObject, keyRevision);
						syncFinished();
					}

					@Override
					public void onError(ANError anError) {
						syncFailed();
					}
				});
			}
		}

		/**
		 * Step 3 for shared notes: resends the step 1 notes with the revision from the step 2
		 * reply and applies any answer.
		 */
		private void resendSharedNotes(final JSONObject jsonObject, final JSONArray jsonArray) {
			try {
				final int revision = jsonObject.getInt(JSONKEY_REVISION);
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put(JSONKEY_REMOTE_SERVER_REVISION, revision);
				jsonObject2.put("userid", dataBaseAdapter.myuserid);
				jsonObject2.put("deletednotes", JSONObject.NULL);
				jsonObject2.put("notes", jsonArray);

				Message message2 = new Message();
				message2.setType(Message.Type.custom);
				message2.setFrom(dataBaseAdapter.myjabberid);
				message2.setMt("5");
				message2.setCmd("110");
				message2.setPluginid(PLUGINID);
				message2.getPacketID();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(ATTR_STEP, "3");
				if (myApplication.isRemoteServerIdValid(remoteServerId)) {
					map.put("rsid", remoteServerId);
				}
				message2.setAttribute(map);
				message2.setBody(jsonObject2.toString());

				PacketCollector packetCollector = myApplication.client.getConnection()
						.createPacketCollector(new PacketIDFilter(message2.getPacketID()));
				myApplication.client.getConnection().sendPacket(message2);
				final Packet packet2 = packetCollector.nextResult(SOCKET_RESPONSE_TIMEOUT);
				packetCollector.cancel();
				if (packet2 != null) {
					Message message3 = (Message) packet2;
					parseNotes(new JSONObject(message3.getBody(KEY_BODY)), keyRevision);
				}
			} catch (JSONException e) {
			}
			// Outside the try, so the sync is completed here whether the answer came, timed out,
			// or hit a JSON error.
			syncFinished();
		}

	}

	/**
	 * Broadcasts an intent whose action is the given text.
	 */
	private void sendNotesBroadCast(final String broadcast) {
		myApplication.sendBroadcast(new Intent(broadcast));
	}

	/**
	 * Adds the error text as an extra under a fixed key for receivers of the failure action.
	 */
	private void sendNotesBroadCast(final String broadcast, final String extra) {
		Intent intent = new Intent(broadcast);
		intent.putExtra("privalia.outputmessenger.errormsg", extra);
		myApplication.sendBroadcast(intent);
	}
}
