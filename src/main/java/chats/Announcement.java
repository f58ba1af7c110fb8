package chats;

import android.content.ContentValues;

import java.io.File;
import java.util.ArrayList;

import model.Poll;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

/**
 * A receive-only conversation holding announcements: those one sender sent us, those we sent to a
 * list of users ("uid;uid;@"), or the replies to one announcement. Nothing is typed or sent from
 * it, so the send, call and secure-chat operations of SingleChat do nothing here. It is a SingleChat
 * (of type ANNOUNCEMENT), as the chat screen takes it when it fills the sender's details.
 */
public class Announcement extends SingleChat {

    /**
     * Appended to the id an announcement chat derives from, so it never shares its id (and its
     * rows) with a one-to-one chat of the same user.
     */
    private static final String ID_SUFFIX = "/announcement";

    /** Keys of one entry of the attachment list carried in the announcement's files field. */
    private static final String KEY_FILE_NAME = "FileName";
    private static final String KEY_FILE_SIZE = "FileSize";

    private final String jabberId;

    public Announcement(MyApplication app, String announcementId, boolean newchat) {
        super(app, announcementId, ChatType.ANNOUNCEMENT, newchat);
        jabberId = announcementId.endsWith(ID_SUFFIX)
                ? announcementId.substring(0, announcementId.length() - ID_SUFFIX.length())
                : announcementId;
        setName(defaultName());
    }

    /**
     * The chat id for announcements keyed by id: a sender's JID, "uid;uid;@" for those we sent, or
     * an announcement's message id for its replies.
     */
    public static String makeAnnouncementId(String id) {
        return id + ID_SUFFIX;
    }

    /** The id the chat was made from (see makeAnnouncementId). */
    public String getJabberId() {
        return jabberId;
    }

    /**
     * The sender's name, or the names of the users an announcement we sent went to.
     */
    private String defaultName() {
        if (jabberId.endsWith(";@")) {
            ArrayList<String> names = new ArrayList<>();
            for (String userid : jabberId.substring(0, jabberId.length() - 2).split(";")) {
                if (userid.isEmpty()) continue;
                String name = dbAdapter.getNameFromUserid(userid);
                names.add(name.isEmpty() ? userid : name);
            }
            return android.text.TextUtils.join(", ", names);
        }
        if (jabberId.contains("@")) {
            String name = dbAdapter.getName(jabberId);
            if (!name.isEmpty()) return name;
        }
        return null;
    }

    /** True once the chat's name is known (from the users table or set by the caller). */
    public boolean isInfoFilled() {
        return getName() != null && !getName().isEmpty();
    }

    /**
     * isyou: it came from someone else. markunread: counts as unread. Own announcements are
     * already on the server once they show here.
     */
    @Override
    public void saveMessage(String message, String name, boolean isyou, boolean isleft, long time,
                            String messageid, boolean markunread, ChatLog chatLog, boolean forward,
                            Acknowledge isAcknowledge) {
        if (messageid != null && dbAdapter.isMessageThere(messageid)) {
            return;
        }
        long lastTime = messageInfo.getTime();
        boolean sameSide = messageInfo.isYou() == isyou;
        boolean newBlock = !(MyApplication.isMinuteSame(time, lastTime) && sameSide);
        short status = (short) (isyou ? MessageStatus.DISPLAYED : MessageStatus.DELIVERD_TO_SERVER).ordinal();
        insertmessage(message, name, time, isyou, isleft, newBlock, messageid, markunread, status,
                false, chatLog, isAcknowledge, 0L);
        if (markunread) {
            addUnreadMessageid(messageid);
        }
        if (chatLog == ChatLog.LOG_NONE) {
            updateMessageid(messageid);
            refreshIfActive();
        }
    }

    @Override
    public void saveMessage(String message, String name, boolean isyou, boolean isleft, long time,
                            String messageid, boolean isItitle, ChatLog chatLog, boolean markunread,
                            String fileid, Acknowledge isAcknowledge, boolean isparentDrive) {
        saveMessage(message, name, isyou, isleft, time, messageid, markunread, chatLog, false, isAcknowledge);
    }

    @Override
    public void saveMessage(String message) {
        saveMessage(message, "Me", false, false, System.currentTimeMillis(),
                org.jivesoftware.smack.packet.Packet.nextID(), false, ChatLog.LOG_NONE, false, Acknowledge.NONE);
    }

    /**
     * Builds the files field of an announcement: a JSON array of {FileName, FileSize}.
     */
    public static String makeAttachmentList(ArrayList<String> names, ArrayList<String> sizes) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < names.size(); i++) {
                JSONObject object = new JSONObject();
                object.put(KEY_FILE_NAME, names.get(i));
                object.put(KEY_FILE_SIZE, sizes.get(i));
                array.put(object);
            }
        } catch (JSONException e) {
            return "";
        }
        return array.toString();
    }

    /**
     * Adds one file row per entry of the announcement's attachment list. The row id is the
     * announcement id, "@" and the file name; a file already in the received folder shows as done.
     */
    @Override
    public void saveAttachment(String files, String messageid, long time, boolean isyou, String rsid) {
        if (files == null || files.isEmpty()) {
            return;
        }
        JSONArray array;
        try {
            array = new JSONArray(files);
        } catch (JSONException e) {
            return;
        }
        ChatLog log = time >= messageInfo.getTime() ? ChatLog.LOG_NONE : ChatLog.LOG_TOP;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            String fileName = new File(object.optString(KEY_FILE_NAME, "")).getName();
            if (fileName.isEmpty()) continue;
            String rowId = DataInfo.getForwardFileMessageId(messageid, fileName);
            if (dbAdapter.isMessageThere(rowId)) continue;
            String path = app.getReceivedFilePath() + File.separator + fileName;
            FileStatus status = new File(path).exists() ? FileStatus.Successful : FileStatus.Canceled;
            saveFileInfo("", fileName, path, object.optString(KEY_FILE_SIZE, ""), rowId, time, isyou, false,
                    (short) status.ordinal(), log, "", rsid == null ? "" : rsid);
        }
    }

    @Override
    protected void refresh() {
        if (!refreshIfActive()) {
            app.sendRefreshChatsBroadcast();
        }
    }

    @Override
    public boolean refreshIfActive() {
        if (listener != null) {
            listener.refreshlist();
            listener.scrollTobottom();
            return true;
        }
        return false;
    }

    @Override
    protected void saveToBulkInsert(ContentValues values) {
        dbAdapter.insertMessages(values);
        saveMessageidToLog(values.getAsString("messageid"));
    }

    @Override
    public void saveVoiceCallMessage(String body, String messageid, String name, boolean isyou, long time, ChatLog chatLog) {
        saveMessage(body, name, isyou, false, time, messageid, false, chatLog, false, Acknowledge.NONE);
    }

    /** The sender changed (or, with an empty text, removed) an announcement. */
    @Override
    public void editMessage(String pid, String editedstring, boolean isyou, ChatLog chatLog, String remoteServerId) {
        if (editedstring.isEmpty()) {
            removeMessage(pid);
        } else {
            updateMessage(makeEditedMessage(editedstring), pid, (short) MessageMode.EDITED.ordinal());
        }
        refresh();
    }

    @Override
    public boolean isNotEligibleToSendMessage() {
        return true;
    }

    @Override
    public boolean isEligibleToSendMessage() {
        return false;
    }

    // ---- Receive-only: nothing below goes to the server from an announcement chat.

    @Override
    public MessageSend sendMessage(String msg) {
        return MessageSend.Failed;
    }

    @Override
    public MessageSend sendDriveMessage(String message, DataInfo dataInfo) {
        return MessageSend.Failed;
    }

    @Override
    public void sendReplyMessage(String msg, DataInfo fileTransferInfo) {
    }

    @Override
    public void sendForwardMessage(String msg) {
    }

    @Override
    public void sendForwardFileMessage(JSONObject forwardJsonObject) {
    }

    @Override
    public void sendEditMessage(String pid, String remoteServerId, String editedstring, String fileComment, MessageInfo messageInfo) {
    }

    @Override
    public void sendRemoveFile(String pid) {
    }

    @Override
    public void sendBuzz() {
    }

    @Override
    public void sendTypingMessage() {
    }

    @Override
    public void sendCallMessage(String body) {
    }

    @Override
    public void sendDisplayedStatus() {
    }

    @Override
    public boolean sendAcknowledged(String msgId) {
        return false;
    }

    @Override
    public boolean sendMuteMessage(boolean mute) {
        return false;
    }

    @Override
    public Result sendDownloadRequest(String downloadteam_hash, String filepath, String downloadteam_weblocationhash,
                                      String filename, String parent_name, String parent_message, String pid,
                                      String downloadteam_parenthash, String fileComment, boolean isDriveFile) {
        return Result.NONE;
    }

    @Override
    public com.privalia.srimaxutility.Result removeReaction(String messageId, long messageTime) {
        return new com.privalia.srimaxutility.Result.Error(new UnsupportedOperationException("announcement"));
    }

    @Override
    public com.privalia.srimaxutility.Result sendReaction(String messageID, String messageTag, long messageTime) {
        return new com.privalia.srimaxutility.Result.Error(new UnsupportedOperationException("announcement"));
    }

    @Override
    public com.privalia.srimaxutility.Result sendPollVote(Poll poll, long messageTime) {
        return new com.privalia.srimaxutility.Result.Error(new UnsupportedOperationException("announcement"));
    }

    @Override
    public void updateSentMessageidsToDisplayed() {
    }

    @Override
    public boolean requestLog() {
        return false;
    }

    @Override
    public void requestStatusAvailable() {
    }

    @Override
    public void requestVoiceCall(String channel) {
    }

    @Override
    public void acceptVoiceCall(String channel, String voiFromJid) {
    }

    @Override
    public void rejectVoiceCall(String channel, String voiFromJid) {
    }

    @Override
    public void disconnectVoiceCall(String channel, String voiFromJid, int i) {
    }

    @Override
    public void addStreamId(String name, int id) {
    }

    @Override
    public void removeStreamId(String s) {
    }

    @Override
    public void clearAllFileNotification() {
    }

    @Override
    public void fileNotification() {
    }

    @Override
    public void enableSecureChat(boolean enable) {
    }

    @Override
    public boolean isSecuredChat() {
        return false;
    }

    @Override
    public boolean isOutputDesk() {
        return false;
    }

    @Override
    public void enableDeskChat() {
    }

    @Override
    public boolean isTaskChat() {
        return false;
    }

    @Override
    public void muteChat(boolean mute) {
        this.mute = mute;
    }

    @Override
    public void notifyAbsence() {
    }

    @Override
    public boolean isRemoteServer() {
        return false;
    }

    @Override
    public String getRemoteServerId() {
        return null;
    }

    @Override
    public void setRemoteServerId(String remoteServerId) {
    }
}
