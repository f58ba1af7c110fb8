/*
 * Represents a help-desk ticket in three forms: parsed from a server JSON object by
 * bind(JSONObject), read back from the local SQLite Ticket table by bind(Cursor), and written to
 * that table by save(). Many column-name constants also serve as the JSON keys in
 * bind(JSONObject). List-like fields such as cc, tags, followers, contacttags and seenusers are
 * kept as JSON array text, which the getters reparse and the update methods rewrite. Most update
 * methods write only the changed columns through DatabaseAdapter, and several then send an
 * OutputDesk broadcast. Two static synchronized collections hold per-ticket visitor-online and
 * chat-attachment state shared by every instance, and outgoing replies are built here and handed
 * to TicketMessage or OutputDeskHandler.
 */
package com.privalia.outputdesklib.database.models;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.common.ReplyType;
import com.privalia.outputdesklib.common.TicketLocalCategory;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.model.MergeTicket;
import com.privalia.outputdesklib.util.DeskUtil;
import com.privalia.srimaxutility.CursorUtil;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends Model {
    private static final String JSONKEY_SEEN = "seen";
    private static final String JSONKEY_LAST_REPLIED = "last_replied";
    /**
     * Ticket ids of visitors currently online, shared across all instances and threads; being a
     * list, an id added twice stays present until it has been removed twice.
     */
    private static final List<String> list_visitoronline = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Per-ticket chat attachment value keyed by ticket id, shared across all instances; a later
     * put for the same ticket replaces the earlier value.
     */
    private static final Map<String, String> collections_chatattachments = Collections.synchronizedMap
            (new HashMap<String, String>());
    /**
     * Table and column names used by createTable, save, both bind methods and the single-column
     * updates; several of them are also read as JSON keys in bind(JSONObject).
     */
    public static String TABLE_NAME = "Ticket";
    public static String C_TICKET_ID = "ticket_id";
    public static String C_TICKET_CODE = "ticket_code";
    public static String C_ASSIGNEE = "assignee";
    public static String C_UPDATEDON = "updatedon";
    public static String C_C_UPDATEDON = "c_updatedon";
    public static String C_SRC = "src";
    public static String C_NAME = "name";
    public static String C_SUBJECT = "subject";
    public static String C_STATUS = "status";
    public static String C_REPLY_COUNT = "reply_count";
    public static String C_FROM_NAME = "from_name";
    public static String C_FROM_ID = "from_id";
    public static String C_FROM_EMAIL = "from_email";
    public static String C_ENTITY_ID = "entity_id";
    public static String C_SEENBYME = "seenbyme";
    public static String C_SEENUSERS = "seenusers";
    public static String C_CONTENT = "content";
    public static String C_CC = "cc";
    public static String C_TAGS = "tags";
    public static String C_FOLLOWERS = "followers";
    public static String C_DEPARTMENT_ID = "department_id";
    public static String C_LOCAL_CATEGORY = "local_category";
    public static String C_LAST_REPLY_SENDER_ID = "last_reply_senderid";
    public static String C_OTHER_TICKET_CNT = "otherticketcnt";
    public static String C_CONTACTTAGS = "contacttags";
    public static String C_MERGEDWITH = "mergedwith";
    public static String C_DEPARTMENT_PID = "department_pid";

    public String ticket_id = "";
    public String assignee = "";
    public String name = "";
    public String subject = "";
    public String src = "";
    public String status = "";
    public String from_id = "";
    public String from_name = "";
    public String from_email = "";
    public int reply_count;
    public int ticket_code;
    public String updatedon = "";
    public String c_updatedon = "";
    public String entity_id = "";
    /**
     * Only bind(JSONObject), setSeenbyme and updateSeenByMe change this; a fresh Ticket starts
     * unseen.
     */
    public boolean seenbyme = false;
    public String seenusers = "";
    public String content = "";
    public String cc = "";
    public String tags = "";
    public String followers = "";
    public String department_id = "";
    public String last_reply_senderid = "";
    public int otherticketcnt;
    public String contacttags = "";
    public String mergedwith = "";
    public String department_pid = "";
    private boolean typing = false;
    /**
     * Decides in save() whether the row is force-inserted or inserted-or-updated, and is stored as
     * its enum ordinal in local_category.
     */
    private TicketLocalCategory ticketLocalCategory;
    private String typingMessage = "";
    private boolean searchResult = false;
    private boolean mention = false;


    /**
     * Plain tickets default to the None category, so save() takes the insert-then-update path.
     */
    public Ticket() {
        ticketLocalCategory = TicketLocalCategory.None;
    }

    public Ticket(boolean searchResult) {
        ticketLocalCategory = TicketLocalCategory.None;
        this.searchResult = searchResult;
    }

    /**
     * The given category replaces None and later selects the save() path; for example, Recent
     * makes save() call forceInsertTicket.
     */
    public Ticket(TicketLocalCategory category) {
        ticketLocalCategory = TicketLocalCategory.None;
        this.ticketLocalCategory = category;
    }

    /**
     * Writes both department columns for the row with this ticket id, with no broadcast; the
     * instance overload wraps this and adds the desk_department_saved intent.
     */
    public static void updateDepartment(String ticketid, String pid, String department_id) {
        ContentValues cv_ = new ContentValues();
        cv_.put(C_DEPARTMENT_PID, pid);
        cv_.put(C_DEPARTMENT_ID, department_id);
        DatabaseAdapter.getInstance().updateTicket(ticketid, cv_);
    }

    /**
     * Strips HTML from the reply text before storing it as content, records who sent the reply and
     * when, then broadcasts desk_refresh_tikcetlist so list views can redraw.
     */
    public static void updateContent(String ticketId, String content, String c_updatedon, String
            senderId) {
        String dataFormat = DeskUtil.jsoup_striphtml(content);
        ContentValues cv_ = new ContentValues();
        cv_.put(C_CONTENT, dataFormat);
        cv_.put(C_C_UPDATEDON, c_updatedon);
        cv_.put(C_LAST_REPLY_SENDER_ID, senderId);
        DatabaseAdapter.getInstance().updateTicket(ticketId, cv_);
        OutputDesk.getInstance().sendBroadCast("desk_refresh_tikcetlist");
    }

    /**
     * Returns updateTicket's result unchanged and broadcasts the list refresh only when that
     * result is non-zero, so a zero result sends no broadcast.
     */
    public static int updateTicketStatus(String ticketid, String status) {
        ContentValues cv_ = new ContentValues();
        cv_.put(C_STATUS, status);
        int res = DatabaseAdapter.getInstance().updateTicket(ticketid, cv_);
        if (res != 0) OutputDesk.getInstance().sendBroadCast("desk_refresh_tikcetlist");
        return res;
    }

    public static void addToVisitorOnlineList(String ticketId) {
        list_visitoronline.add(ticketId);
    }

    public static void removeFromVistorOnlineList(String ticketId) {
        list_visitoronline.remove(ticketId);
    }

    public static boolean isVisitorOnline(String ticketId) {
        return list_visitoronline.contains(ticketId);
    }

    public static void clearVisitorOnlineList() {
        list_visitoronline.clear();
    }

    public static void addTicketChatAttachments(String ticketId, String attachments) {
        collections_chatattachments.put(ticketId, attachments);
    }

    /**
     * Returns the stored string, or null when nothing was added for this ticket or it has been
     * removed or cleared.
     */
    public static String getTicketChatAttachmentsCount(String ticketId) {
        return collections_chatattachments.get(ticketId);
    }

    public static void removeChatAttachmentCount(String ticketId) {
        collections_chatattachments.remove(ticketId);
    }

    public static void clearAllTicketChatAttachmentsCount() {
        collections_chatattachments.clear();
    }

    /**
     * Maps spam, closed and trash codes to the character code of their letter, for example "C" to
     * 'C'; every other status, open included, gives 0. A null argument throws NullPointerException
     * from the string switch.
     */
    public static int getStatusIntValue(String string) {
        switch (string) {
            case TicketStatus.SPAM:
                return TicketStatus.SPAM_ASCII;
            case TicketStatus.CLOSED:
                return TicketStatus.CLOSED_ASCII;
            case TicketStatus.TRASH:
                return TicketStatus.TRASH_ASCII;
            default:
                break;
        }
        return 0;
    }

    /**
     * Turns a one-letter status code into its display label, for example "H" to "Pending"; unknown
     * codes give an empty string.
     */
    public static String getStatusString(String string) {
        switch (string) {
            case TicketStatus.OPEN:
                return TicketStatus.STRING_OPEN;
            case TicketStatus.PROGRESS:
                return TicketStatus.STRING_PROGRESS;
            case TicketStatus.PENDING:
                return TicketStatus.STRING_PENDING;
            case TicketStatus.CLOSED:
                return TicketStatus.STRING_CLOSED;
            case TicketStatus.SPAM:
                return TicketStatus.STRING_SPAM;
            case TicketStatus.TRASH:
                return TicketStatus.STRING_TRASH;
            default:
                break;
        }
        return "";
    }

    /**
     * Inverse of getStatusString, so "Progress" gives "P" and "P" maps back to "Progress"; labels
     * are matched exactly, so "open" in lower case gives "".
     */
    public static String getStatusFromString(String string) {
        switch (string) {
            case TicketStatus.STRING_OPEN:
                return TicketStatus.OPEN;
            case TicketStatus.STRING_PROGRESS:
                return TicketStatus.PROGRESS;
            case TicketStatus.STRING_PENDING:
                return TicketStatus.PENDING;
            case TicketStatus.STRING_CLOSED:
                return TicketStatus.CLOSED;
            case TicketStatus.STRING_TRASH:
                return TicketStatus.TRASH;
            case TicketStatus.STRING_SPAM:
                return TicketStatus.SPAM;
            default:
                break;
        }
        return "";
    }

    /**
     * ROW_ID comes from Model and is the autoincrement key; updatedon and c_updatedon use the
     * datetime type name, and seenbyme the boolean type name, which SQLite treats by affinity
     * rather than as strict types.
     */
    public static void createTable(SQLiteDatabase db) {
        String sql = "create table " + TABLE_NAME + " (" +
                ROW_ID + " integer primary key autoincrement," +
                C_TICKET_ID + " text," +
                C_ASSIGNEE + " text," +
                C_NAME + " text," +
                C_SUBJECT + " text," +
                C_SRC + " text," +
                C_STATUS + " text," +
                C_REPLY_COUNT + " integer," +
                C_TICKET_CODE + " integer," +
                C_UPDATEDON + " datetime," +
                C_C_UPDATEDON + " datetime," +
                C_FROM_ID + " text," +
                C_FROM_NAME + " text," +
                C_FROM_EMAIL + " text," +
                C_ENTITY_ID + " text," +
                C_SEENBYME + " boolean," +
                C_SEENUSERS + " text," +
                C_CONTENT + " text," +
                C_CC + " text," +
                C_TAGS + " text," +
                C_FOLLOWERS + " text," +
                C_DEPARTMENT_ID + " text," +
                C_LOCAL_CATEGORY + " integer," +
                C_LAST_REPLY_SENDER_ID + " text," +
                C_OTHER_TICKET_CNT + " integer," +
                C_CONTACTTAGS + " text," +
                C_MERGEDWITH + " text," +
                C_DEPARTMENT_PID + " text" +
                ")";
        db.execSQL(sql);
        Log.v("Ticket", "Ticket Table created");
    }

    /**
     * Safe to call when the table is absent because of IF EXISTS; any stored tickets are lost.
     */
    public static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);

    }

    public static int statusDrawable(String status) {
        return 0;
    }

    /**
     * Requires reply_count and ticket_code to be present as numbers, because JSONObject.getInt
     * throws JSONException otherwise; the other fields go through Model's helper getters.
     */
    @Override public void bind(JSONObject object) throws JSONException {
        ticket_id = getString(object, jsonkey__id);
        name = getString(object, C_NAME);
        subject = getString(object, C_SUBJECT);
        src = getString(object, C_SRC);
        status = getString(object, C_STATUS);
        assignee = getString(object, C_ASSIGNEE);
        entity_id = getString(object, C_ENTITY_ID);
        // The sender block is optional; when it is absent the from_* fields keep their previous
        // values, which are empty strings on a new Ticket.
        if (object.has(jsonkey_from)) {
            JSONObject fromObject = object.getJSONObject(jsonkey_from);
            from_id = getString(fromObject, jsonkey_from_id);
            from_email = getString(fromObject, jsonkey_from_email);
            from_name = getString(fromObject, jsonkey_from_name);
        }
        reply_count = object.getInt(C_REPLY_COUNT);
        ticket_code = object.getInt(C_TICKET_CODE);
        updatedon = getString(object, C_UPDATEDON);
        c_updatedon = getString(object, C_C_UPDATEDON);
        // seen and content come from the last reply rather than the ticket itself, so content
        // holds the latest reply as plain text.
        JSONObject lastRepliedObject = getJsonObject(object, JSONKEY_LAST_REPLIED);
        if (lastRepliedObject != null) {
            JSONArray seenArray = getJsonArray(lastRepliedObject, JSONKEY_SEEN);
            if (seenArray != null) {
                // seenusers keeps the whole array as JSON text, and seenbyme is set when the
                // current OutputDesk user id appears in it; for example, if the user id is "u7"
                // and seen is ["u3","u7"], seenbyme becomes true.
                seenusers = seenArray.toString();
                for (int i = 0; i < seenArray.length(); i++) {
                    if (OutputDesk.getInstance().user_id.equals(seenArray.getString(i))) {
                        seenbyme = true;
                        break;
                    }
                }
            }
            content = getString(lastRepliedObject, C_CONTENT);
            content = DeskUtil.jsoup_striphtml(content);
            last_reply_senderid = getString(lastRepliedObject, "id");
        }
        cc = getJsonArray(object, C_CC).toString();
        tags = getJsonArray(object, C_TAGS).toString();
        department_id = getString(object, C_DEPARTMENT_ID);
        department_pid = getString(object, C_DEPARTMENT_PID);
        followers = getJsonArray(object, C_FOLLOWERS).toString();
        // The other-ticket count arrives as text; an empty value means 0, and any other value must
        // parse as an int or Integer.parseInt throws NumberFormatException.
        String str_otherticketcnt = getString(object, C_OTHER_TICKET_CNT);
        if (str_otherticketcnt.isEmpty()) otherticketcnt = 0;
        else otherticketcnt = Integer.parseInt(str_otherticketcnt);
        contacttags = getJsonArray(object, C_CONTACTTAGS).toString();
        mergedwith = getString(object, C_MERGEDWITH);
    }

    /**
     * Reads the columns that save() writes, except local_category, so ticketLocalCategory keeps
     * its constructor value; getColumnIndex assumes each column is in the cursor's projection.
     */
    @Override public void bind(Cursor cursor) {
        ticket_code = cursor.getInt(cursor.getColumnIndex(C_TICKET_CODE));
        reply_count = cursor.getInt(cursor.getColumnIndex(C_REPLY_COUNT));
        ticket_id = cursor.getString(cursor.getColumnIndex(C_TICKET_ID));
        name = cursor.getString(cursor.getColumnIndex(C_NAME));
        subject = cursor.getString(cursor.getColumnIndex(C_SUBJECT));
        src = cursor.getString(cursor.getColumnIndex(C_SRC));
        status = cursor.getString(cursor.getColumnIndex(C_STATUS));
        assignee = cursor.getString(cursor.getColumnIndex(C_ASSIGNEE));
        from_id = cursor.getString(cursor.getColumnIndex(C_FROM_ID));
        from_name = cursor.getString(cursor.getColumnIndex(C_FROM_NAME));
        from_email = cursor.getString(cursor.getColumnIndex(C_FROM_EMAIL));
        updatedon = cursor.getString(cursor.getColumnIndex(C_UPDATEDON));
        c_updatedon = cursor.getString(cursor.getColumnIndex(C_C_UPDATEDON));
        entity_id = cursor.getString(cursor.getColumnIndex(C_ENTITY_ID));
        // ContentValues stores the boolean as an integer, so 1 means seen and any other value
        // means unseen.
        seenbyme = cursor.getShort(cursor.getColumnIndex(C_SEENBYME)) == 1;
        seenusers = cursor.getString(cursor.getColumnIndex(C_SEENUSERS));
        content = cursor.getString(cursor.getColumnIndex(C_CONTENT));
        cc = cursor.getString(cursor.getColumnIndex(C_CC));
        tags = cursor.getString(cursor.getColumnIndex(C_TAGS));
        department_id = cursor.getString(cursor.getColumnIndex(C_DEPARTMENT_ID));
        department_pid = CursorUtil.getString(cursor, C_DEPARTMENT_PID);
        followers = cursor.getString(cursor.getColumnIndex(C_FOLLOWERS));
        last_reply_senderid = cursor.getString(cursor.getColumnIndex(C_LAST_REPLY_SENDER_ID));
        otherticketcnt = cursor.getInt(cursor.getColumnIndex(C_OTHER_TICKET_CNT));
        contacttags = cursor.getString(cursor.getColumnIndex(C_CONTACTTAGS));
        mergedwith = cursor.getString(cursor.getColumnIndex(C_MERGEDWITH));
    }

    /**
     * Copies every persisted field into one ContentValues, so a partly filled Ticket overwrites
     * the stored columns with empty strings or zeros.
     */
    @Override public void save() {
        ContentValues cv = new ContentValues();
        cv.put(C_TICKET_ID, ticket_id);
        cv.put(C_NAME, name);
        cv.put(C_SUBJECT, subject);
        cv.put(C_SRC, src);
        cv.put(C_STATUS, status);
        cv.put(C_ASSIGNEE, assignee);
        cv.put(C_FROM_ID, from_id);
        cv.put(C_FROM_NAME, from_name);
        cv.put(C_FROM_EMAIL, from_email);
        cv.put(C_REPLY_COUNT, reply_count);
        cv.put(C_TICKET_CODE, ticket_code);
        cv.put(C_UPDATEDON, updatedon);
        cv.put(C_C_UPDATEDON, c_updatedon);
        cv.put(C_SEENBYME, seenbyme);
        cv.put(C_SEENUSERS, seenusers);
        cv.put(C_CONTENT, content);
        cv.put(C_CC, cc);
        cv.put(C_TAGS, tags);
        cv.put(C_ENTITY_ID, entity_id);
        cv.put(C_DEPARTMENT_ID, department_id);
        cv.put(C_DEPARTMENT_PID, department_pid);
        cv.put(C_FOLLOWERS, followers);
        // The enum ordinal is what is stored, so reordering TicketLocalCategory changes the
        // meaning of rows already saved.
        cv.put(C_LOCAL_CATEGORY, ticketLocalCategory.ordinal());
        cv.put(C_LAST_REPLY_SENDER_ID, last_reply_senderid);
        cv.put(C_OTHER_TICKET_CNT, otherticketcnt);
        cv.put(C_CONTACTTAGS, contacttags);
        cv.put(C_MERGEDWITH, mergedwith);
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        // Search result, mention and recent tickets always go through forceInsertTicket; other
        // categories try insertTicket first and, when it returns 0, update the existing row
        // matched by ticket_code.
        switch (ticketLocalCategory) {
            case Search_Result:
            case Mention:
            case Recent:
                db.forceInsertTicket(cv);
                break;
            default:
                long id = db.insertTicket(cv);
                if (id == 0) {
                    db.updateTicket(ticket_code, cv);
                }
                Log.v("Ticket", "Ticket inserted " + id);
                break;
        }
    }

    @Override public void update() {
    }

    @Override public void delete() {
    }

    /**
     * Writes entity_id, tags and cc together using the int updateTicket overload, keyed by
     * ticket_code rather than ticket_id.
     */
    public void updateEntityId() {
        ContentValues cv = new ContentValues();
        cv.put(C_ENTITY_ID, entity_id);
        cv.put(C_TAGS, tags);
        cv.put(C_CC, cc);
        int id = DatabaseAdapter.getInstance().updateTicket(ticket_code, cv);
        Log.v("Ticket", "Entity id updated " + id);
    }

    /**
     * Changes only the in-memory flag; updateSeenByMe is the variant that also writes the column
     * and broadcasts.
     */
    public void setSeenbyme(boolean val) {
        seenbyme = val;
    }

    public boolean isActive() {
        return OutputDesk.getInstance().isActiveTicket(ticket_id);
    }

    public String getTypingMessage() {
        return typingMessage;
    }

    public synchronized void setTypingMessage(String typingMessage) {
        this.typingMessage = typingMessage;
    }

    /**
     * When the state is true and the ticket is active, each call broadcasts desk_show_typing, but
     * the 2.5 second reset timer is only scheduled on the change from not typing to typing. Calls
     * at 0 s and 1 s therefore share one reset at 2.5 s, and a call at 3 s starts a new one.
     */
    public void setTyping(final boolean state) {
        if (state) if (isActive()) {
            OutputDesk.getInstance().sendBroadCast("desk_show_typing");
            if (!typing) {
                // Clear the typing indicator after 2.5 seconds
                final Timer timer = new Timer();
                // The task cancels its own Timer so the timer thread ends after one run, then
                // clears the flag and, if the ticket is still active, blanks the message and
                // broadcasts again.
                timer.schedule(new TimerTask() {
                    @Override public void run() {
                        timer.cancel();
                        typing = false;
                        if (isActive()) {
                            typingMessage = "";
                            OutputDesk.getInstance().sendBroadCast("desk_show_typing");
                        }
                    }
                }, 2500L);
            }
        }
        // Assigned after the check above, so the check sees the state from before this call.
        typing = state;
    }

    public void updateSeenByMe(boolean val) {
        seenbyme = val;
        ContentValues cv = new ContentValues();
        cv.put(C_SEENBYME, seenbyme);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
        OutputDesk.getInstance().sendBroadCast("desk_refresh_tikcetlist");
    }

    /**
     * Counts entries of the parsed tags array; text that fails to parse counts as 0.
     */
    public int getTagCount() {
        return getTagAsJsonarray().length();
    }

    /**
     * Appends each tag in order without checking for ones already present, so adding "a" to ["a"]
     * yields ["a","a"]; only the tags column is written, with no broadcast.
     */
    public void updateTag(ArrayList<String> tag_array) {
        JSONArray tags_array = getTagAsJsonarray();
        for (int i = 0; i < tag_array.size(); i++) tags_array.put(tag_array.get(i));
        tags = tags_array.toString();
        ContentValues cv = new ContentValues();
        cv.put(C_TAGS, tags);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
    }

    /**
     * For each requested tag only the first matching entry is removed; for example, removing ["a"]
     * from ["a","b","a"] leaves ["b","a"]. Requested tags that are absent are skipped, and entries
     * that getString rejects count as no match.
     */
    public void removeTags(ArrayList<String> tagsArray) {
        JSONArray arrayTag = getTagAsJsonarray();
        for (int i = 0; i < tagsArray.size(); i++) {
            int index = -1;
            String tag = tagsArray.get(i);
            for (int j = 0; j < arrayTag.length(); j++) try {
                if (tag.equals(arrayTag.getString(j))) {
                    index = j;
                    break;
                }
            } catch (JSONException e) {
                index = -1;
            }
            if (index != -1) arrayTag.remove(index);
        }
        tags = arrayTag.toString();
        ContentValues cv = new ContentValues();
        cv.put(C_TAGS, tags);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
    }

    /**
     * Display form of the numeric code, for example 42 becomes "#42".
     */
    public String getcTicketCode() {
        return "#" + ticket_code;
    }

    /**
     * A count of 0 stays 0, and any other count gets one added, so 3 is shown as 4.
     */
    public int getTicketReplyCount() {
        return reply_count == 0 ? reply_count : reply_count + 1;
    }

    /**
     * Content longer than 100 characters is cut to its first 90; for example, 150 characters give
     * 90, while exactly 100 are returned whole.
     */
    public String displayContent() {
        if (content == null) return "";
        return (content.length() > 100) ? content.substring(0, 90) : content;
    }

    /**
     * Reparses the stored tags text on every call and falls back to an empty array when parsing
     * fails, so callers always get an array to read.
     */
    public JSONArray getTagAsJsonarray() {
        JSONArray array;
        try {
            array = new JSONArray(tags);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Replaces the whole cc JSON text in memory and in the database, then broadcasts
     * desk_update_cc_count.
     */
    public void updateCC(String cc) {
        this.cc = cc;
        ContentValues cv = new ContentValues();
        cv.put(C_CC, this.cc);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
        OutputDesk.getInstance().sendBroadCast("desk_update_cc_count");
    }

    public JSONArray getCCAsJsonArray() {
        JSONArray array;
        try {
            array = new JSONArray(cc);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    public JSONArray getFollowersAsJsonArray() {
        JSONArray array;
        try {
            array = new JSONArray(followers);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    public int getCCCount() {
        return getCCAsJsonArray().length();
    }

    public String subDepartmentId() {
        return department_id;
    }

    public String parentDepartmentId() {
        return department_pid;
    }

    /**
     * Updates the fields, writes them through the static overload, then broadcasts
     * desk_department_saved carrying the ticket id and both department ids as extras.
     */
    public void updateDepartment(String department_pid, String department_id) {
        this.department_pid = department_pid;
        this.department_id = department_id;
        updateDepartment(ticket_id, department_pid, department_id);
        Intent intent = new Intent("desk_department_saved");
        intent.putExtra("com.privalia.outputdesklib.ticketid", ticket_id);
        intent.putExtra("com.privalia.outputlib.ticketdepartmentid", department_id);
        intent.putExtra("com.privalia.outputlib.ticketParentId", department_pid);
        OutputDesk.getInstance().sendBroadCast(intent);
    }

    /**
     * Keeps the in-memory fields in step with the row, then delegates the database write and list
     * broadcast to the static overload.
     */
    public void updateContent(String data, String c_updatedon, String replitid) {
        content = DeskUtil.jsoup_striphtml(data);
        this.c_updatedon = c_updatedon;
        last_reply_senderid = replitid;
        updateContent(ticket_id, content, c_updatedon, replitid);
    }

    /**
     * Chat replies go straight to OutputDeskHandler and return null; email and notes replies
     * return a TicketMessage whose send is posted with a delay. Any other reply type also returns
     * null.
     */
    public TicketMessage send(final String messsage, ReplyType type) {
        TicketMessage chat = null;
        switch (type) {
            case REPLY_CHAT:
                sendChatMessage(messsage, null);
                break;
            case REPLY_EMAIL:
                chat = sendEmailMessage(messsage);
                break;
            case REPLY_NOTES:
                chat = sendNotesMessage(messsage);
                break;
        }
        return chat;
    }

    /**
     * Same dispatch as the two-argument send, but passes files to chat and email and the signature
     * flag to email; notes ignore both.
     */
    public TicketMessage send(final String messsage, ReplyType type, ArrayList<DeskFile> files,
                              boolean signature) {
        TicketMessage chat = null;
        switch (type) {
            case REPLY_CHAT:
                sendChatMessage(messsage, files);
                break;
            case REPLY_EMAIL:
                chat = sendEmailMessage(messsage, files, signature);
                break;
            case REPLY_NOTES:
                chat = sendNotesMessage(messsage);
                break;
        }
        return chat;
    }

    public void sendChatMessage(String messsage, ArrayList<DeskFile> files) {
        OutputDeskHandler outputDeskHandler = OutputDeskHandler.getInstance();
        outputDeskHandler.sendChatMessage(ticket_id, from_id, messsage, files);
    }

    /**
     * Builds the outgoing email with a random client message id, the current time in GMT in the
     * given ISO pattern, an empty CC array and c_updatedon as snd_rt. It then posts chat.send()
     * after 100 ms, so the message is returned before it is sent.
     */
    private TicketMessage sendEmailMessage(final String messsage) {
        final TicketMessage chat = new TicketMessage(ticket_id, entity_id);
        chat.cmsgid = Util.randomMessageid();
        chat.src = TicketSource.EMAIL;
        chat.content = messsage;
        chat.postedon = Util.localToGMT("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        chat.isOp = true;
        chat.snd_cc_array = new JSONArray();
        chat.snd_status = "";
        chat.snd_rt = c_updatedon;
        Util.postRunnable(new Runnable() {
            @Override public void run() {
                chat.send();
            }
        }, 100L);
        return chat;
    }

    /**
     * Notes carry only the ticket id, a client id, the source and the text, and are sent 100 ms
     * after this returns.
     */
    private TicketMessage sendNotesMessage(final String message) {
        final TicketMessage chat = new TicketMessage(ticket_id);
        chat.cmsgid = Util.randomMessageid();
        chat.src = TicketSource.NOTES;
        chat.content = message;
        Util.postRunnable(new Runnable() {
            @Override public void run() {
                chat.send();
            }
        }, 100L);
        return chat;
    }

    private TicketMessage sendEmailMessage(final String messsage, ArrayList<DeskFile> files,
                                           final boolean signature) {
        final TicketMessage chat = new TicketMessage(ticket_id, entity_id);
        chat.cmsgid = Util.randomMessageid();
        chat.src = TicketSource.EMAIL;
        chat.content = messsage;
        chat.postedon = Util.localToGMT("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        chat.isOp = true;
        chat.snd_cc_array = new JSONArray();
        chat.snd_status = "";
        chat.snd_rt = c_updatedon;
        // Attaches files only when the list is non-null and non-empty; an empty list is treated
        // like none.
        if (files != null) if (files.size() > 0) {
            chat.setFilesCollection(files);
        }
        // The signature choice is registered under the message's cmsgid before the send is posted
        // 200 ms later.
        TicketMessage.setMap_signature(chat.cmsgid, signature);
        Util.postRunnable(new Runnable() {
            @Override public void run() {
                chat.send();
            }
        }, 200L);
        return chat;
    }

    /**
     * Hands this whole ticket to OutputDeskHandler, which sends the typing notification.
     */
    public void typingMessage() {
        OutputDeskHandler.getInstance().sendTypingNotification(this);
    }

    public void mergeWithTicket(MergeTicket mergeTicket) {
        OutputDeskHandler.getInstance().sendSaveMergeTicket(this, mergeTicket);
    }

    public JSONArray getContactTagsAsJsonarray() {
        JSONArray array;
        try {
            array = new JSONArray(contacttags);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Appends the tag without checking for duplicates and writes only the contacttags column.
     */
    public void addContactTag(String tag) {
        JSONArray array = getContactTagsAsJsonarray();
        array.put(tag);
        contacttags = array.toString();
        ContentValues cv = new ContentValues();
        cv.put(C_CONTACTTAGS, contacttags);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
    }

    /**
     * Removes only the first entry equal to the tag, and still rewrites the column when nothing
     * matched.
     */
    public void removeContactTag(String tag) {
        JSONArray arrayTag = getContactTagsAsJsonarray();
        int index = -1;
        for (int j = 0; j < arrayTag.length(); j++) try {
            if (arrayTag.getString(j).equals(tag)) {
                index = j;
                break;
            }
        } catch (JSONException ignore) {
        }
        if (index != -1) arrayTag.remove(index);
        contacttags = arrayTag.toString();
        ContentValues cv = new ContentValues();
        cv.put(C_CONTACTTAGS, contacttags);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
    }

    /**
     * Updates the field and its column but sends no broadcast, unlike the status and seen updates.
     */
    public void updateAssignee(String assignee) {
        this.assignee = assignee;
        ContentValues cv = new ContentValues();
        cv.put(C_ASSIGNEE, this.assignee);
        DatabaseAdapter.getInstance().updateTicket(ticket_id, cv);
    }

    /**
     * One-letter status codes are what the status column and JSON carry; the *_ASCII values are
     * the character codes of three of those letters, and the STRING_* labels are their display
     * forms.
     */
    public interface TicketStatus {
        String OPEN = "O";
        String PROGRESS = "P";
        String PENDING = "H";
        String CLOSED = "C";
        String SPAM = "S";
        String TRASH = "T";

        int SPAM_ASCII = 'S';
        int CLOSED_ASCII = 'C';
        int TRASH_ASCII = 'T';

        String STRING_OPEN = "Open";
        String STRING_PROGRESS = "Progress";
        String STRING_PENDING = "Pending";
        String STRING_CLOSED = "Closed";
        String STRING_TRASH = "Trash";
        String STRING_SPAM = "Spam";
    }

    /**
     * One-letter source codes, assigned to TicketMessage.src when replies are built.
     */
    public interface TicketSource {
        String EMAIL = "E";
        String CHAT = "C";
        String NOTES = "N";
        String WEBTICKET = "W";
        String LINK = "L";
    }
}
