package chats;

import android.content.res.Resources;

import model.Poll;

import privalia.outputmessenger.R;
import tallario.VoiceChat;

/**
 * A text-like message of a chat (plain, reply, forward, drive, poll, call, conference). A chat's
 * own messageInfo is the summary of its last message shown in the chat list and notifications.
 */
public class MessageInfo extends DataInfo {

    /** Group messages of one block are merged into one row, parts joined by this separator. */
    private static final String SPLIT = "code000split0";
    /** A merged part may end with this marker and its time in milliseconds. */
    private static final String SPLIT_TIME = "code000t";

    private long id = 0;
    private String message = null;
    private String lastMessage = null;
    private String messageid = null;
    private String messageid2 = null;
    private String lastMessageId = null;
    private String messageIds = "";
    private long time = 0;
    private boolean isLeft = false;
    private boolean isUnread = false;
    private MessageType type = MessageType.MESSAGE;
    private boolean isFile = false;
    private boolean buzz = false;
    private Acknowledge acknowledge = Acknowledge.NONE;
    private String pName = null;
    private String pMessageid = null;
    private String pMessage = null;
    private String dt = null;
    private boolean enableSecure = false;
    private boolean fileDescriptionEdited = false;
    private String pollVotes = "";

    public String fileid = null;
    public String hash = null;
    public String parentkey = null;
    public String forwardhash = null;
    public boolean parentDrive = false;

    public MessageInfo() {
    }

    public MessageInfo(MessageType type) {
        this.type = type;
    }

    @Override
    public DataType getDataType() {
        return DataType.TYPE_MESSAGE;
    }

    @Override
    public String getDataId() {
        return messageid;
    }

    @Override
    public long getDataTime() {
        return time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getMessageid2() {
        return messageid2;
    }

    public void setMessageid2(String messageid2) {
        this.messageid2 = messageid2;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(String messageIds) {
        this.messageIds = messageIds == null ? "" : messageIds;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setIsUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type == null ? MessageType.MESSAGE : type;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean isBuzz() {
        return buzz;
    }

    public void setBuzz(boolean buzz) {
        this.buzz = buzz;
    }

    public boolean isVoiceCall() {
        return type == MessageType.MESSAGE_VOICECALL;
    }

    public Acknowledge getAcknowledge() {
        return acknowledge;
    }

    public void setAcknowledge(Acknowledge acknowledge) {
        this.acknowledge = acknowledge == null ? Acknowledge.NONE : acknowledge;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getpMessageid() {
        return pMessageid;
    }

    public void setpMessageid(String pMessageid) {
        this.pMessageid = pMessageid;
    }

    public String getpMessage() {
        return pMessage;
    }

    public void setpMessage(String pMessage) {
        this.pMessage = pMessage;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public void setEnableSecure(boolean enableSecure) {
        this.enableSecure = enableSecure;
    }

    public boolean isFileDescriptionEdited() {
        return fileDescriptionEdited;
    }

    public void setFileDescriptionEdited(boolean fileDescriptionEdited) {
        this.fileDescriptionEdited = fileDescriptionEdited;
    }

    public void setPollVotes(String pollVotes) {
        this.pollVotes = pollVotes == null ? "" : pollVotes;
    }

    /**
     * For a forward of a file, the id of the file row saved next to it; null otherwise.
     */
    public String getForWardFileMessageId() {
        if (messageid == null || pMessage == null) {
            return null;
        }
        return getForwardFileMessageId(messageid, pMessage);
    }

    private Poll getPoll() {
        Poll poll = new Poll();
        if (message != null) {
            poll.bind(message);
        }
        poll.bindVote(pollVotes);
        return poll;
    }

    /** The poll question followed by its options, one a line. */
    public String getPollMessage() {
        Poll poll = getPoll();
        String options = poll.getAllOptions();
        return options.isEmpty() ? poll.question : poll.question + "\n" + options;
    }

    /** The poll as one line, for reply bars and notifications. */
    public String getPollShortMessage() {
        return "Poll: " + getPoll().question;
    }

    /** A drive share: the shared file name, then the text sent with it. */
    public String getDriveMessage() {
        String fileName = pName == null ? "" : pName;
        if (message == null || message.isEmpty()) {
            return fileName;
        }
        return fileName.isEmpty() ? message : fileName + "\n" + message;
    }

    /** A conference invitation: caption, room id (fileid) and the link (message). */
    public String getVideoConferenceMessage(Resources resources) {
        StringBuilder sb = new StringBuilder(resources.getString(R.string.video_conference));
        if (fileid != null && !fileid.isEmpty()) {
            sb.append("\n").append(resources.getString(R.string.room_id)).append(": ").append(fileid);
        }
        if (message != null && !message.isEmpty()) {
            sb.append("\n").append(message);
        }
        return sb.toString();
    }

    /**
     * The call summary as stored; a missed call that came from the other side names the caller.
     */
    public String getVoiceCallMessage(String name) {
        String text = message == null ? "" : message;
        if (isyou && text.startsWith(VoiceChat.MSG_KEY_MISSED) && name != null && !name.isEmpty()) {
            return text + " from " + name;
        }
        return text;
    }

    /**
     * The text that stands for the last message in the chat list and in notifications: the newest
     * part of a merged row, or a one-line form of a poll, drive share, call or conference.
     */
    public String getNotificationMessage() {
        if (isFile) {
            return "File: " + newestPart(lastMessage != null ? lastMessage : message);
        }
        switch (type) {
            case MESSAGE_POLL:
                return getPollShortMessage();
            case MESSAGE_DRIVE:
                return getDriveMessage();
            case MESSAGE_VOICECALL:
                return getVoiceCallMessage(getName());
            case MESSAGE_VIDEO_CONFERENCE:
                return "Video Conference";
            default:
                return newestPart(lastMessage != null ? lastMessage : message);
        }
    }

    private static String newestPart(String text) {
        if (text == null) {
            return "";
        }
        int split = text.lastIndexOf(SPLIT);
        if (split >= 0) {
            text = text.substring(split + SPLIT.length());
        }
        int timeMark = text.indexOf(SPLIT_TIME);
        if (timeMark >= 0) {
            text = text.substring(0, timeMark);
        }
        return text;
    }

    public void copyTo(MessageInfo other) {
        copyBaseTo(other);
        other.id = id;
        other.message = message;
        other.lastMessage = lastMessage;
        other.messageid = messageid;
        other.messageid2 = messageid2;
        other.lastMessageId = lastMessageId;
        other.messageIds = messageIds;
        other.time = time;
        other.isLeft = isLeft;
        other.isUnread = isUnread;
        other.type = type;
        other.isFile = isFile;
        other.buzz = buzz;
        other.acknowledge = acknowledge;
        other.pName = pName;
        other.pMessageid = pMessageid;
        other.pMessage = pMessage;
        other.dt = dt;
        other.enableSecure = enableSecure;
        other.fileDescriptionEdited = fileDescriptionEdited;
        other.pollVotes = pollVotes;
        other.fileid = fileid;
        other.hash = hash;
        other.parentkey = parentkey;
        other.forwardhash = forwardhash;
        other.parentDrive = parentDrive;
    }

    /** Back to the state of a new MessageInfo (the type included). */
    public void clearAll() {
        clearBase();
        id = 0;
        message = null;
        lastMessage = null;
        messageid = null;
        messageid2 = null;
        lastMessageId = null;
        messageIds = "";
        time = 0;
        isLeft = false;
        isUnread = false;
        type = MessageType.MESSAGE;
        isFile = false;
        buzz = false;
        acknowledge = Acknowledge.NONE;
        pName = null;
        pMessageid = null;
        pMessage = null;
        dt = null;
        enableSecure = false;
        fileDescriptionEdited = false;
        pollVotes = "";
        fileid = null;
        hash = null;
        parentkey = null;
        forwardhash = null;
        parentDrive = false;
    }
}
