package chats;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

/**
 * What a message row and a file row of a chat have in common. MessageInfo and FileInfo add their
 * own fields; getDataType tells which one an instance is.
 */
public abstract class DataInfo {

    public enum DataType {
        TYPE_MESSAGE, TYPE_FILE
    }

    /** Sender name as stored in the title column; "Me" for this user's own rows. */
    private static final String NAME_ME = "Me";

    /** True for a row that came from the other side (the title is shown). */
    public boolean isyou = false;

    private String name = null;
    private boolean isEditable = false;
    private MessageMode messageMode = MessageMode.NONE;
    private MessageStatus messageStatus = MessageStatus.NONE;
    private String reactions = "";
    private long readTime = 0;
    private String remoteServerId = "";
    private long pTime = 0;

    public abstract DataType getDataType();

    /** Message id the server knows the row by. */
    public abstract String getDataId();

    /** Time of the row in milliseconds. */
    public abstract long getDataTime();

    /**
     * A forwarded file is saved as a second row whose message id is the forward's id, "@", and
     * the file name.
     */
    public static String getForwardFileMessageId(String messageId, String fileName) {
        return messageId + "@" + fileName;
    }

    public MessageInfo castToMessageInfo() {
        return (MessageInfo) this;
    }

    public FileInfo castToFileInfo() {
        return (FileInfo) this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sender as shown to others: own rows are stored under "Me" and read as this user's display
     * name.
     */
    public String getFullName() {
        if (name == null || name.equalsIgnoreCase(NAME_ME)) {
            MyApplication app = MyApplication.appInstance;
            if (app != null && app.MyDisplayName != null) {
                return app.MyDisplayName;
            }
        }
        return name;
    }

    public boolean isYou() {
        return isyou;
    }

    public void setIsYou(boolean isyou) {
        this.isyou = isyou;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public MessageMode getMessageMode() {
        return messageMode;
    }

    public void setMessageMode(MessageMode messageMode) {
        this.messageMode = messageMode == null ? MessageMode.NONE : messageMode;
    }

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus == null ? MessageStatus.NONE : messageStatus;
    }

    /** The stored JSON array of reactions, "" when none. */
    public String getReactions() {
        return reactions;
    }

    public void setReactions(String reactions) {
        this.reactions = reactions == null ? "" : reactions;
    }

    /**
     * Each distinct reaction of the stored array once, in the order first given; "" when none.
     */
    public String getReactionEmojis() {
        if (reactions.isEmpty()) {
            return "";
        }
        LinkedHashSet<String> emojis = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(reactions);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                String reaction = object.optString("reaction", "");
                if (!reaction.isEmpty()) {
                    emojis.add(reaction);
                }
            }
        } catch (JSONException e) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String emoji : emojis) {
            sb.append(emoji);
        }
        return sb.toString();
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public String getRemoteServerId() {
        return remoteServerId;
    }

    public void setRemoteServerId(String remoteServerId) {
        this.remoteServerId = remoteServerId == null ? "" : remoteServerId;
    }

    public long getpTime() {
        return pTime;
    }

    public void setpTime(long pTime) {
        this.pTime = pTime;
    }

    protected void copyBaseTo(DataInfo other) {
        other.isyou = isyou;
        other.name = name;
        other.isEditable = isEditable;
        other.messageMode = messageMode;
        other.messageStatus = messageStatus;
        other.reactions = reactions;
        other.readTime = readTime;
        other.remoteServerId = remoteServerId;
        other.pTime = pTime;
    }

    protected void clearBase() {
        isyou = false;
        name = null;
        isEditable = false;
        messageMode = MessageMode.NONE;
        messageStatus = MessageStatus.NONE;
        reactions = "";
        readTime = 0;
        remoteServerId = "";
        pTime = 0;
    }
}
