package com.privalia.outputdesklib.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.srimaxutility.CursorUtil;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a ticket conversation: an email reply, a chat line, an internal note, a status
 * change or a notice. Messages written here are stored at once with SendStatus.Local and sent;
 * the server's answer (matched by cmsgid) gives them their message id.
 */
public class TicketMessage extends Model {
    public static final String TABLE_NAME = "TicketMessage";
    public static final String C_MESSAGEID = "messageid";
    public static final String C_TICKETID = "ticketid";
    public static final String C_CMSGID = "cmsgid";
    public static final String C_SRC = "src";
    public static final String C_CONTENT = "content";
    public static final String C_POSTEDON = "postedon";
    public static final String C_ISOP = "isop";
    public static final String C_FROM_ID = "from_id";
    public static final String C_FROM_NAME = "from_name";
    public static final String C_FROM_EMAIL = "from_email";
    public static final String C_ATT = "att";
    public static final String C_SEEN = "seen";
    public static final String C_STATUS_BEFORE = "status_before";
    public static final String C_STATUS_AFTER = "status_after";
    public static final String C_IS_INTERNAL_NOTE = "is_internal_note";
    public static final String C_ISHTML = "ishtml";
    public static final String C_ISNOTIFICATION = "isnotification";
    public static final String C_SENDSTATUS = "sendstatus";
    public static final String C_TICKET_ENTITYID = "ticket_entityid";
    public static final String C_STRIPMSG = "stripmsg";

    /**
     * JSON keys of a message that differ from the column names.
     */
    private static final String JSONKEY_HTML = "html";
    private static final String JSONKEY_NOTIFICATION = "notification";
    private static final String JSONKEY_SENT = "sent";

    /**
     * Signature choice of each email reply, by cmsgid, until its mail is sent.
     */
    private static final Map<String, Boolean> map_signature = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Messages sent and not yet answered by the server, by cmsgid.
     */
    private static final Map<String, TicketMessage> map_pending = Collections.synchronizedMap(new HashMap<String, TicketMessage>());

    public String messageid = "";
    public String ticketid = "";
    public String cmsgid = "";
    public String src = "";
    public String content = "";
    public String postedon = "";
    public boolean isOp = false;
    public String from_id = "";
    public String from_name = "";
    public String from_email = "";
    /**
     * JSON array text of the attachments ({"file": name, ...}), "" when there are none.
     */
    public String att = "";
    /**
     * JSON array text of {id, readon} entries, one per operator who read the message.
     */
    public String seen = "";
    public String status_before = "";
    public String status_after = "";
    public boolean is_internal_note = false;
    public boolean isHtml = false;
    public boolean isNotification = false;
    /**
     * Ordinal of SendStatus.
     */
    public int sendstatus = SendStatus.None.ordinal();
    public String ticket_entityid = "";
    public String stripmsg = "";

    /**
     * Fields of an email reply being sent: new status ("" = unchanged), CC list and the ticket's
     * c_updatedon.
     */
    public JSONArray snd_cc_array = new JSONArray();
    public String snd_status = "";
    public String snd_rt = "";

    private ArrayList<DeskFile> filesCollection = null;

    /**
     * None: received from the server. Local: written here, not yet mailed. Send: mailed.
     */
    public enum SendStatus {
        None, Local, Send;

        public static SendStatus fromValue(int value) {
            SendStatus[] values = values();
            if (value < 0 || value >= values.length)
                return None;
            return values[value];
        }
    }

    public TicketMessage() {
    }

    public TicketMessage(String ticketid) {
        this.ticketid = ticketid;
    }

    public TicketMessage(String ticketid, String entityid) {
        this.ticketid = ticketid;
        this.ticket_entityid = entityid;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (" + ROW_ID + " integer primary key autoincrement,"
                + C_MESSAGEID + " text," + C_TICKETID + " text," + C_CMSGID + " text," + C_SRC + " text,"
                + C_CONTENT + " text," + C_POSTEDON + " text," + C_ISOP + " integer," + C_FROM_ID + " text,"
                + C_FROM_NAME + " text," + C_FROM_EMAIL + " text," + C_ATT + " text," + C_SEEN + " text,"
                + C_STATUS_BEFORE + " text," + C_STATUS_AFTER + " text," + C_IS_INTERNAL_NOTE + " integer,"
                + C_ISHTML + " integer," + C_ISNOTIFICATION + " integer," + C_SENDSTATUS + " integer,"
                + C_TICKET_ENTITYID + " text," + C_STRIPMSG + " text)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void setMap_signature(String cmsgid, boolean signature) {
        map_signature.put(cmsgid, signature);
    }

    /**
     * Returns and forgets the signature choice of a reply; false when none was stored.
     */
    public static boolean removeSignature(String cmsgid) {
        Boolean value = map_signature.remove(cmsgid);
        return value != null && value;
    }

    /**
     * Returns and forgets the message sent with this cmsgid, or null.
     */
    public static TicketMessage removePending(String cmsgid) {
        return map_pending.remove(cmsgid);
    }

    /**
     * A message of the server. Own email replies come back as sent.
     */
    @Override
    public void bind(JSONObject object) throws JSONException {
        messageid = getString(object, jsonkey__id);
        ticketid = getString(object, C_TICKETID);
        cmsgid = getString(object, C_CMSGID);
        src = getString(object, C_SRC);
        content = getString(object, C_CONTENT);
        postedon = getString(object, C_POSTEDON);
        isOp = object.optBoolean(C_ISOP, false);
        JSONObject from = getJsonObject(object, jsonkey_from);
        if (from != null) {
            from_id = getString(from, jsonkey_from_id);
            from_name = getString(from, jsonkey_from_name);
            from_email = getString(from, jsonkey_from_email);
        }
        JSONArray attachments = getJsonArray(object, C_ATT);
        att = attachments.length() == 0 ? "" : attachments.toString();
        seen = getJsonArray(object, C_SEEN).toString();
        status_before = getString(object, C_STATUS_BEFORE);
        status_after = getString(object, C_STATUS_AFTER);
        is_internal_note = object.optBoolean(C_IS_INTERNAL_NOTE, false);
        isHtml = object.optBoolean(JSONKEY_HTML, false);
        isNotification = object.optBoolean(JSONKEY_NOTIFICATION, false);
        stripmsg = getString(object, C_STRIPMSG);
        // An operator's email reply that the server holds but has not mailed yet comes with
        // "sent": false and can still be edited or discarded.
        if (isOp && Ticket.TicketSource.EMAIL.equals(src))
            sendstatus = object.optBoolean(JSONKEY_SENT, true) ? SendStatus.Send.ordinal() : SendStatus.Local.ordinal();
        else
            sendstatus = SendStatus.None.ordinal();
    }

    @Override
    public void bind(Cursor cursor) {
        messageid = CursorUtil.getString(cursor, C_MESSAGEID);
        ticketid = CursorUtil.getString(cursor, C_TICKETID);
        cmsgid = CursorUtil.getString(cursor, C_CMSGID);
        src = CursorUtil.getString(cursor, C_SRC);
        content = CursorUtil.getString(cursor, C_CONTENT);
        postedon = CursorUtil.getString(cursor, C_POSTEDON);
        isOp = cursor.getInt(cursor.getColumnIndex(C_ISOP)) == 1;
        from_id = CursorUtil.getString(cursor, C_FROM_ID);
        from_name = CursorUtil.getString(cursor, C_FROM_NAME);
        from_email = CursorUtil.getString(cursor, C_FROM_EMAIL);
        att = CursorUtil.getString(cursor, C_ATT);
        seen = CursorUtil.getString(cursor, C_SEEN);
        status_before = CursorUtil.getString(cursor, C_STATUS_BEFORE);
        status_after = CursorUtil.getString(cursor, C_STATUS_AFTER);
        is_internal_note = cursor.getInt(cursor.getColumnIndex(C_IS_INTERNAL_NOTE)) == 1;
        isHtml = cursor.getInt(cursor.getColumnIndex(C_ISHTML)) == 1;
        isNotification = cursor.getInt(cursor.getColumnIndex(C_ISNOTIFICATION)) == 1;
        sendstatus = cursor.getInt(cursor.getColumnIndex(C_SENDSTATUS));
        ticket_entityid = CursorUtil.getString(cursor, C_TICKET_ENTITYID);
        stripmsg = CursorUtil.getString(cursor, C_STRIPMSG);
    }

    private ContentValues contentValues() {
        ContentValues cv = new ContentValues();
        cv.put(C_MESSAGEID, messageid);
        cv.put(C_TICKETID, ticketid);
        cv.put(C_CMSGID, cmsgid);
        cv.put(C_SRC, src);
        cv.put(C_CONTENT, content);
        cv.put(C_POSTEDON, postedon);
        cv.put(C_ISOP, isOp ? 1 : 0);
        cv.put(C_FROM_ID, from_id);
        cv.put(C_FROM_NAME, from_name);
        cv.put(C_FROM_EMAIL, from_email);
        cv.put(C_ATT, att);
        cv.put(C_SEEN, seen);
        cv.put(C_STATUS_BEFORE, status_before);
        cv.put(C_STATUS_AFTER, status_after);
        cv.put(C_IS_INTERNAL_NOTE, is_internal_note ? 1 : 0);
        cv.put(C_ISHTML, isHtml ? 1 : 0);
        cv.put(C_ISNOTIFICATION, isNotification ? 1 : 0);
        cv.put(C_SENDSTATUS, sendstatus);
        cv.put(C_TICKET_ENTITYID, ticket_entityid);
        cv.put(C_STRIPMSG, stripmsg);
        return cv;
    }

    /**
     * Replaces the row with the same message id, else the row with the same cmsgid (an own
     * message coming back), else inserts a new row.
     */
    @Override
    public void save() {
        DatabaseAdapter db = DatabaseAdapter.getInstance();
        ContentValues cv = contentValues();
        int rows = 0;
        if (!messageid.isEmpty())
            rows = db.updateTicketMessage(cv, C_MESSAGEID + " = ?", new String[]{messageid});
        if (rows == 0 && !cmsgid.isEmpty())
            rows = db.updateTicketMessage(cv, C_CMSGID + " = ?", new String[]{cmsgid});
        if (rows == 0)
            db.insertTicketMessage(cv);
    }

    @Override
    public void update() {
        save();
    }

    /**
     * Removes the row, by message id when it has one, else by cmsgid.
     */
    @Override
    public void delete() {
        if (!messageid.isEmpty())
            DatabaseAdapter.getInstance().deleteTicketMessage(C_MESSAGEID + " = ?", new String[]{messageid});
        else if (!cmsgid.isEmpty())
            DatabaseAdapter.getInstance().deleteTicketMessage(C_CMSGID + " = ?", new String[]{cmsgid});
    }

    /**
     * Stores the message as not yet mailed, shows it and sends it. Only email replies ("E") and
     * notes ("N") are sent this way.
     */
    public void send() {
        OutputDesk desk = OutputDesk.getInstance();
        if (postedon.isEmpty())
            postedon = Util.localToGMT("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isOp = true;
        from_id = desk.user_id;
        from_name = desk.myname;
        from_email = desk.myEmail;
        sendstatus = SendStatus.Local.ordinal();
        map_pending.put(cmsgid, this);
        save();
        desk.sendRefreshTicketMessage(ticketid, "desk_refresh_ticketmessages");
        OutputDeskHandler.getInstance().sendTicketMessage(this);
    }

    /**
     * Drops an unsent email reply here and, when the server already holds it, there too.
     */
    public void discardMessage() {
        delete();
        if (!messageid.isEmpty())
            OutputDeskHandler.getInstance().sendDeleteEmailReply(this);
        OutputDesk.getInstance().sendRefreshTicketMessage(ticketid, "desk_refresh_ticketmessages_notscroll");
    }

    public void setFilesCollection(ArrayList<DeskFile> files) {
        filesCollection = files;
    }

    public ArrayList<DeskFile> getFilesCollectionToSend() {
        return filesCollection == null ? new ArrayList<DeskFile>() : filesCollection;
    }

    public boolean hasFilesToSend() {
        return filesCollection != null && !filesCollection.isEmpty();
    }

    /**
     * The attachments as an array; empty when there are none.
     */
    public JSONArray getAttachment() {
        try {
            return new JSONArray(att);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public boolean isMailReply() {
        return isOp && Ticket.TicketSource.EMAIL.equals(src);
    }

    public boolean isNotification() {
        return isNotification;
    }

    public boolean isSeenEmpty() {
        try {
            return new JSONArray(seen).length() == 0;
        } catch (JSONException e) {
            return true;
        }
    }
}
