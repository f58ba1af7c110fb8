package database.messengermodel;

import android.content.ContentValues;
import android.database.Cursor;

import chats.Acknowledge;
import chats.ChatType;
import chats.MessageMode;

import database.DataBaseAdapter;

/**
 * One row of the Messages table. bind reads the columns every row has; bindExtra the reply,
 * forward, drive, reaction, poll and read-receipt columns.
 */
public class Message extends Model {
    public long autoid = 0;
    public String jabberid = null;
    public String title = null;
    public String message = "";
    public long time = 0;
    /** True for a row that came from the other side. */
    public boolean isyou = false;
    public boolean isUnRead = false;
    public String messageid = null;
    public short msgStatus = 0;
    public MessageMode mode = MessageMode.NONE;
    public ChatType chatType = ChatType.NONE;
    public boolean secure = false;
    public Acknowledge acknowledge = Acknowledge.NONE;

    public String parentMessage = null;
    public String parentMessageId = null;
    public String parentName = null;
    public long parentTime = 0;
    public boolean parentDrive = false;
    public String parentKey = null;
    public String fileHash = null;
    public String fileId = null;
    public String reactions = "";
    public String pollVotes = "";
    public long readTime = 0;
    public String remoteServerId = "";

    public Message(DataBaseAdapter dbAdapter) {
        super(dbAdapter);
    }

    public Message(Cursor c) {
        bind(c);
    }

    @Override
    public void bind(Cursor c) {
        autoid = columnLong(c, "_id");
        jabberid = columnString(c, "jabberid");
        title = columnString(c, "title");
        String text = columnString(c, "message");
        message = text == null ? "" : text;
        time = columnLong(c, "time");
        isyou = columnBoolean(c, "isyou");
        isUnRead = columnBoolean(c, "isunread");
        messageid = columnString(c, "messageid");
        msgStatus = columnShort(c, "status");
        mode = MessageMode.fromShortValue(columnShort(c, "mode"));
        chatType = ChatType.fromValue(columnShort(c, "chattype"));
        secure = columnBoolean(c, "secure");
        acknowledge = Acknowledge.ackfromValue(columnShort(c, "ack"));
    }

    public void bindExtra(Cursor c) {
        parentMessage = columnString(c, "parentmessage");
        parentMessageId = columnString(c, "pid");
        parentName = columnString(c, "parenttitle");
        parentTime = columnLong(c, "parenttime");
        parentDrive = columnBoolean(c, "parentDrive");
        parentKey = columnString(c, "parentkey");
        fileHash = columnString(c, "filehash");
        fileId = columnString(c, "fileid");
        String text = columnString(c, "reaction");
        reactions = text == null ? "" : text;
        text = columnString(c, "pollvote");
        pollVotes = text == null ? "" : text;
        readTime = columnLong(c, "statusdate");
        text = columnString(c, "rsid");
        remoteServerId = text == null ? "" : text;
    }

    /** Stores a new acknowledgement state for every row with this message id. */
    public void updateAcknowledge(Acknowledge acknowledge) {
        ContentValues values = new ContentValues();
        values.put("ack", acknowledge.ordinal());
        dbAdapter.updateMessage(values, "messageid = ?", new String[]{messageid});
        this.acknowledge = acknowledge;
    }

    @Override
    public String toString() {
        return message;
    }
}
