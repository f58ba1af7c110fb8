/*
 * Models one conversation (a single chat, group chat, announcement or room) and stores its
 * messages in the local database through DataBaseAdapter. Every message insert follows the same
 * path. dateHeader first adds a day-header row, addToRecent registers the chat in the recents
 * table, and a ContentValues row is built. The row is then either handed to the subclass's
 * saveToBulkInsert (ChatLog.LOG_BOTTOM) or inserted at once. Unless the message is older history
 * (LOG_TOP), the in-memory messageInfo summary of the latest message is updated too. Static
 * helpers build and parse the JSON used for replies and forwards, and classify Smack Message
 * packets by their MessageEvent extension, while subclasses supply sending, refreshing and bulk
 * insertion.
 */
package chats;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import callbacks.MessageListListener;

import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import general.BroadCastUtil;
import general.Media;
import general.Returnresult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import model.Poll;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;
import privalia.outputmessenger.StatusApplication;

import xmpp.RoomAvatar;
import xmpp.filetransfer.OutgoingFileTransferMonitor;

/**
 * The code casts this object to GroupChat for rooms, to SingleChat for single chats and to
 * Announcement for ANNOUNCEMENT chats, so each subclass must be created with the ChatType that
 * matches it.
 */
public abstract class Chat {

    /**
     * subject starts as null and name as an empty string. chatid is written to the jabberid column
     * of every row this chat inserts, and it keys the recents row.
     */
    private String subject = null, name = "", chatid;
    /**
     * lastmessageId mirrors the database row id last copied into messageInfo (0 when that row went
     * through bulk insert). millis_time is scratch space for dateHeader.
     */
    private long lastmessageId, millis_time;
    /**
     * Both counters are shorts and are set only from outside or reset to zero; they are never
     * derived from the id lists below.
     */
    private short unreadmessage_count, ackmessagecount;
    /**
     * Summary of the newest message, used by chat-list previews; the insert, save and
     * updateMessage methods rewrite it.
     */
    public MessageInfo messageInfo = null;
    /**
     * Reused buffers that are cleared before each use: values_header only inside the synchronized
     * dateHeader, values_recent by the recents updates.
     */
    private ContentValues values_header = null, values_recent = null;
    /**
     * Local-midnight timestamps for which this instance has itself inserted a header row; it lets
     * dateHeader skip the database query.
     */
    private ArrayList<Long> headers = null;
    private ChatType chattype;
    private short sortorder = 0;
    /**
     * newchat stays true until forceAddToRecent runs. chatFunction is only stored and reported
     * here.
     */
    private boolean newchat = false, typing, activeChat, chatFunction = true;
    protected DataBaseAdapter dbAdapter = null;
    protected MyApplication app;
    private StatusApplication parentApp;
    /**
     * Shared Calendar used by dateHeader; Calendar is mutable, which is one reason that method is
     * synchronized.
     */
    private Calendar calendar = null;
    protected boolean mute = false;

    protected MessageListListener listener = null;
    private String typingMessage, typedMessage;
    public final static String MSG_REMOVED = "This message has been removed.";
    /**
     * The exact text that removeMessage and removeFileMessage write into a removed row, so callers
     * can compare against it.
     */
    public final static String REMOVED_MSG_FULL_FORM = MyApplication.SYMBOL_DELETE + " " + MSG_REMOVED;
    /**
     * Per-chat message-id lists. Only sentmsgids is guarded by a lock, and only ackmessageids
     * rejects duplicates.
     */
    protected ArrayList<String> unreadMsgids = null, ackmessageids = null, sentmsgids = null, ackedmessageids = null;
    public String topmsgid = "";

    /**
     * Shared by every Chat instance and guarded by synchronizing on the map itself. It maps a log
     * packet id to the chat id it belongs to.
     */
    private static HashMap<String, String> map_logchatids = new HashMap<String, String>();
    private boolean ackchat = false;

    /**
     * Voice-call state. A non-null channel name means a call can be rejoined; see
     * isRejoinVoiceCall.
     */
    private String voiceCallChannelName, voiceCallFJid;
    private long voiceCallStartTime;

    /**
     * app must be assigned before initObject runs, because initObject reads the database adapter
     * from it. parentApp holds the same object, typed as StatusApplication, for the log-file call.
     */
    public Chat(MyApplication app, String chatid, ChatType chattype) {
        super();
        voiceCallChannelName = null;
        voiceCallFJid = null;
        voiceCallStartTime = 0;
        this.app = app;
        this.chatid = chatid;
        this.chattype = chattype;
        this.parentApp = app;
        initObject();
    }

    /**
     * Prefixes SYMBOL_EDIT and a single space to the text.
     */
    public static String makeEditedMessage(String message) {
        return MyApplication.SYMBOL_EDIT + " " + message;
    }

    /**
     * Records which chat a log packet id belongs to; a second put for the same pid overwrites the
     * first.
     */
    public static void addBottomLogPacketIdAndChatid(String pid, String chatid) {
        synchronized (map_logchatids) {
            map_logchatids.put(pid, chatid);
        }
    }

    /**
     * Returns null for a pid that was never added or has already been removed.
     */
    public static String chatIdForBottomLogPacketId(String pid) {
        synchronized (map_logchatids) {
            return map_logchatids.get(pid);
        }
    }

    public static void removeBottomLogPacketId(String pid) {
        synchronized (map_logchatids) {
            map_logchatids.remove(pid);
        }
    }

    public static void clearAllBottomLogPacketId() {
        synchronized (map_logchatids) {
            map_logchatids.clear();
        }
    }

    /**
     * A throwaway MessageEvent supplies the element name and namespace to look up. Any packet that
     * carries that extension counts as a status message, including reactions and poll votes.
     */
    public static boolean isStatusMessage(Message message) {
        MessageEvent mevent = new MessageEvent();
        return message.getExtension(mevent.getElementName(), mevent.getNamespace()) != null;
    }

    /**
     * The extension found under those names is cast to MessageEvent, and its reacted flag decides
     * the result; packets without the extension give false.
     */
    public static boolean isReaction(Message message) {
        MessageEvent mevent = new MessageEvent();
        PacketExtension packetExtension = message.getExtension(mevent.getElementName(), mevent.getNamespace());
        if (packetExtension != null) {
            mevent = (MessageEvent) packetExtension;
            return mevent.isReacted();
        }
        return false;
    }

    /**
     * Same lookup as isReaction, but reads the voted flag.
     */
    public static boolean isPollVote(Message message) {
        MessageEvent mevent = new MessageEvent();
        PacketExtension packetExtension = message.getExtension(mevent.getElementName(), mevent.getNamespace());
        if (packetExtension != null) {
            mevent = (MessageEvent) packetExtension;
            return mevent.isVoted();
        }
        return false;
    }

    /**
     * Keeps, for each reacted-to packet id, the latest reaction from each jid. An existing entry
     * is replaced only when the new message's getDt is strictly later. Example: stored 10:00 and
     * new 10:05 replaces it, but an equal time keeps the old one. Remove-then-put moves the jid to
     * the end of the LinkedHashMap iteration order. The method returns true for every reaction
     * packet, even when the packet was not stored.
     */
    public static boolean isReaction(LinkedHashMap<String, LinkedHashMap<String, Message>> reactionCollection, Message message, String jid) {
        if (isReaction(message)) {
            MessageEvent mevent = new MessageEvent();
            PacketExtension packetExtension = message.getExtension(mevent.getElementName(), mevent.getNamespace());
            mevent = (MessageEvent) packetExtension;
            String pid = mevent.getPacketID();
            LinkedHashMap<String, Message> hashMap = reactionCollection.get(pid);
            if (hashMap == null) {
                hashMap = new LinkedHashMap<String, Message>();
                reactionCollection.put(pid, hashMap);
            }
            Message old = hashMap.get(jid);
            if (old == null) {
                hashMap.put(jid, message);
            } else {
                // Strict comparison: reactions with the same time do not replace each other.
                if (old.getDt().compareTo(message.getDt()) < 0) {
                    hashMap.remove(jid);
                    hashMap.put(jid, message);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same bookkeeping as the collection form of isReaction, but for any status packet, and with
     * <= so that a status carrying the same time as the stored one replaces it. Returns true for
     * every status packet, whether or not it was stored.
     */
    public static boolean updateStatusInCollection(LinkedHashMap<String, LinkedHashMap<String, Message>> msgStatusCollection, Message message, String jid) {
        if (isStatusMessage(message)) {
            MessageEvent mevent = new MessageEvent();
            PacketExtension packetExtension = message.getExtension(mevent.getElementName(), mevent.getNamespace());
            mevent = (MessageEvent) packetExtension;
            String pid = mevent.getPacketID();
            LinkedHashMap<String, Message> hashMap = msgStatusCollection.get(pid);
            if (hashMap == null) {
                hashMap = new LinkedHashMap<String, Message>();
                msgStatusCollection.put(pid, hashMap);
            }
            Message old = hashMap.get(jid);
            if (old == null) {
                hashMap.put(jid, message);
            } else {
                if (old.getDt().compareTo(message.getDt()) <= 0) {
                    hashMap.remove(jid);
                    hashMap.put(jid, message);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Delegates to the three-argument constructor, then records whether the chat is not yet in
     * recents.
     */
    public Chat(MyApplication app, String chatid, ChatType chattype, boolean newchat) {
        this(app, chatid, chattype);
        setNewChat(newchat);
    }

    /**
     * Allocates every collection and buffer, so none of these fields is null after construction,
     * and fetches the shared database adapter from the application.
     */
    private void initObject() {
        values_header = new ContentValues();
        values_recent = new ContentValues();
        messageInfo = new MessageInfo();
        headers = new ArrayList<Long>();
        unreadMsgids = new ArrayList<String>();
        ackmessageids = new ArrayList<String>();
        sentmsgids = new ArrayList<String>();
        ackedmessageids = new ArrayList<String>();
        dbAdapter = app.getDataBaseAdapter();
        calendar = Calendar.getInstance();
        typingMessage = "Typing...";
    }

    /**
     * Returns values by position: 0 parent message, 1 display name, 2 IsFile, 3 date in epoch
     * millis, 4 top-level Message, and 5 FileID only when that key exists. An empty UsersMessages
     * array yields "", "", "" and "0" for positions 0 to 3. Any exception, such as malformed JSON,
     * a missing key or an unparsable date, is printed and the method returns null.
     */
    @Deprecated
    public static ArrayList<String> parseMessage(String jsonstring) {
        try {
            JSONObject jsonobject = new JSONObject((jsonstring));
            JSONArray reportsArray = (JSONArray) jsonobject.get("UsersMessages");
            ArrayList<String> msgs = new ArrayList<String>();
            if (reportsArray.length() != 0) {
                JSONObject getMyNetworkListing = (JSONObject) reportsArray.get(0);
                msgs.add(getMyNetworkListing.getString("Message"));
                msgs.add(getMyNetworkListing.getString("Displayname"));
                msgs.add(getMyNetworkListing.getString("IsFile"));
                // Parsed in the device's default time zone. Only the seconds-precision pattern
                // with a literal T is accepted here.
                msgs.add("" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .parse(getMyNetworkListing.getString("Date"))
                        .getTime());
            } else {
                msgs.add("");
                msgs.add("");
                msgs.add("");
                msgs.add("0");
            }
            msgs.add(Model.getString(jsonobject, "Message"));
            if (jsonobject.has("FileID")) {
                msgs.add(jsonobject.getString("FileID"));
            }
            return msgs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the payload built by itemsToJsonString into a map keyed by field name. The first
     * UsersMessages entry describes the parent message, and the top-level Message and optional
     * FileID describe the new one. Date becomes epoch milliseconds as a decimal string. Any
     * failure (bad JSON, missing UsersMessages, Displayname, IsFile or Date, or an unparsable
     * date) is printed and null is returned.
     */
    public static HashMap<String, String> parseJSonMessage(String jsonstring) {
        try {
            JSONObject jsonobject = new JSONObject((jsonstring));
            JSONArray reportsArray = (JSONArray) jsonobject.get("UsersMessages");
            HashMap<String, String> msgs = new HashMap<String, String>();
            if (reportsArray.length() != 0) {
                JSONObject getMyNetworkListing = (JSONObject) reportsArray.get(0);
                msgs.put("ParentMessage", Model.getString(getMyNetworkListing, "Message"));
                msgs.put("Displayname", getMyNetworkListing.getString("Displayname"));
                msgs.put("IsFile", getMyNetworkListing.getString("IsFile"));


                String date = "yyyy-MM-dd'T'HH:mm:ss";
                // Dates without a T separator are read with the minute-precision pattern, so both
                // formats written by different senders parse.
                if (!getMyNetworkListing.getString("Date").contains("T")) {
                    date = "yyyy-MM-dd HH:mm";
                }

                // A missing IsDriveFile defaults to "0", so this key is always present when the
                // array is non-empty.
                if (getMyNetworkListing.has("IsDriveFile")) {
                    msgs.put("IsDriveFile", getMyNetworkListing.getString("IsDriveFile"));
                } else {
                    msgs.put("IsDriveFile", "0");
                }

                msgs.put("Date", "" + new SimpleDateFormat(date)
                        .parse(getMyNetworkListing.getString("Date"))
                        .getTime());

                // FileHash, ParentKey and ChildMessage are added only when the entry has them;
                // otherwise map.get returns null for those keys.
                if (getMyNetworkListing.has("FileHash")) {
                    String filehash = getMyNetworkListing.getString("FileHash");
                    if (filehash == null) filehash = "";
                    msgs.put("FileHash", filehash);
                }

                if (getMyNetworkListing.has("ParentKey")) {
                    String parentKey = getMyNetworkListing.getString("ParentKey");
                    if (parentKey == null) parentKey = "";
                    msgs.put("ParentKey", parentKey);
                }

                if (getMyNetworkListing.has("ChildMessage")) {
                    String childMessage = getMyNetworkListing.getString("ChildMessage");
                    if (childMessage == null) childMessage = "";
                    msgs.put("ChildMessage", childMessage);
                }

            } else {
                // With an empty UsersMessages array, defaults are filled so that ParentMessage,
                // Displayname, IsFile, Date and ChildMessage still exist; IsDriveFile, FileHash
                // and ParentKey stay absent.
                msgs.put("ParentMessage", "");
                msgs.put("Displayname", "");
                msgs.put("IsFile", "0");
                msgs.put("Date", "0");
                msgs.put("ChildMessage", "");
            }
            // Message is always read through Model.getString, and FileID is copied only when the
            // top level has it.
            msgs.put("Message", Model.getString(jsonobject, "Message"));
            if (jsonobject.has("FileID")) {
                msgs.put("FileID", jsonobject.getString("FileID"));
            }
            return msgs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds {"UsersMessages":[{"Displayname","Date","Message","IsFile"}],"Message":message},
     * which parseJSonMessage reads back. The date is written with seconds precision, so
     * milliseconds are lost on a round trip: a time ending in 999 ms parses back ending in 000.
     * IsFile is the string "1" or "0". Any exception yields an empty string.
     */
    public static String itemsToJsonString(String parent_name, String parent_message, String name, long time, boolean isFile, String message) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("Displayname", name);
            // Formatting with the T pattern makes parseJSonMessage choose its matching parse
            // pattern.
            jsonobject.put("Date", simpleDateFormat.format(time));
            jsonobject.put("Message", parent_message);

            if (isFile) {
                jsonobject.put("IsFile", "1");
            } else {
                jsonobject.put("IsFile", "0");
            }

            JSONArray myNetworkAndCOntact = new JSONArray();
            myNetworkAndCOntact.put(jsonobject);
            JSONObject jsonobject_main = new JSONObject();
            jsonobject_main.put("UsersMessages", myNetworkAndCOntact);
            jsonobject_main.put("Message", message);
            return jsonobject_main.toString();
        } catch (Exception e) {
            return "";

        }
    }

    /**
     * Same payload as the six-argument overload, plus an IsDriveFile entry of "1" or "0" that
     * parseJSonMessage reads back.
     */
    public static String itemsToJsonString(String parent_name, String parent_message, String name, long time, boolean isFile, String message, boolean isParentDrive) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("Displayname", name);
            jsonobject.put("Date", simpleDateFormat.format(time));
            jsonobject.put("Message", parent_message);

            if (isFile) {
                jsonobject.put("IsFile", "1");
            } else {
                jsonobject.put("IsFile", "0");
            }

            if (isParentDrive) {
                jsonobject.put("IsDriveFile", "1");
            } else {
                jsonobject.put("IsDriveFile", "0");
            }

            JSONArray myNetworkAndCOntact = new JSONArray();
            myNetworkAndCOntact.put(jsonobject);
            JSONObject jsonobject_main = new JSONObject();
            jsonobject_main.put("UsersMessages", myNetworkAndCOntact);
            jsonobject_main.put("Message", message);
            return jsonobject_main.toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: chatname "Team", forwarded text "hi" and an empty message give "Forward message
     * from Team : \n\nhi". A message "note" is placed first, followed by the dashed separator line
     * and then that text. A null message throws.
     */
    public static String forwardMessage(String chatname, String messagetoforward, String message) {
        String msg = "Forward message from " + chatname + " : \n\n" + messagetoforward;
        if (!message.isEmpty())
            msg = message + "\n- - - - - - - - - - - - - - - -\n" + msg;
        return msg;
    }

    /**
     * Encoding happens only when the text contains < or >. Only then are newlines also turned into
     * CRLF. Example: "a<b\nc" becomes "a&lt;b\r\nc", while "a&b\nc" is returned unchanged. A null
     * message throws.
     */
    public static String encodeHtml(String message) {
        if (message.contains(">") || message.contains("<")) {
            try {
                message = TextUtils.htmlEncode(message).replace("\n", "\r\n");
            } catch (Exception ignored) {
            }
        }
        return message;
    }

    /**
     * Encodes only the top-level Message field of a reply or forward payload, leaving the nested
     * UsersMessages entries as they are. An empty string, text that is not JSON, or an object with
     * no Message key comes back exactly as passed in. Otherwise the object is re-serialised, so
     * key order and escaping follow JSONObject.toString.
     */
    protected String enCodeMessageFromJsonString(String jsonString) {
        if (!jsonString.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String parentMessage = jsonObject.getString("Message");
                parentMessage = Chat.encodeHtml(parentMessage);
                jsonObject.put("Message", parentMessage);
                jsonString = jsonObject.toString();
            } catch (JSONException ignored) {
            }
        }
        return jsonString;
    }

    public boolean isNewChat() {
        return newchat;
    }

    public void setNewChat(boolean newchat) {
        this.newchat = newchat;
    }

    private void disableNewChat() {
        newchat = false;
    }

    /**
     * Writes only the sortorder column of this chat's recents row.
     */
    private void updateSortOrder() {
        values_recent.clear();
        values_recent.put("sortorder", sortorder);
        dbAdapter.updateRecent(chatid, values_recent);
    }

    public void enableChatFunctioning() {
        this.chatFunction = true;
    }

    public void disableChatFunctioning() {
        this.chatFunction = false;
    }

    public boolean isChatFunctioning() {
        return chatFunction;
    }

    /**
     * Writes the given id into the messageid column of this chat's recents row; the in-memory
     * messageInfo is not touched.
     */
    public void updateMessageid(String messageid) {
        values_recent.clear();
        values_recent.put("messageid", messageid);
        dbAdapter.updateRecent(chatid, values_recent);
    }

    /**
     * Persists the new order at once, unlike setSortOrderOnly, which changes only the field.
     */
    public void setSortOrder(short sortorder) {
        this.sortorder = sortorder;
        updateSortOrder();
    }

    public void setSortOrderOnly(short sortorder) {
        this.sortorder = sortorder;
    }

    public short getSortOrder() {
        return sortorder;
    }

    /**
     * Clearing the cache makes the next dateHeader call ask the database again for each day.
     */
    public void resetHeaderDateUpdate() {
        headers.clear();
    }

    public void resetLastMessageId() {
        lastmessageId = 0;
    }

    public long getLastMessageId() {
        return lastmessageId;
    }

    /**
     * Replaces the adapter that every later insert, update and delete in this class goes through.
     */
    public void setDataBaseAdapter(DataBaseAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public void setUnreadMessageCount(short count) {
        this.unreadmessage_count = count;
    }

    public void setAckmessagecount(short count) {
        ackmessagecount = count;
    }

    public void setMessageListListener(MessageListListener listener) {
        this.listener = listener;
    }

    protected void setChatId(String chatid) {
        this.chatid = chatid;
    }

    /**
     * Both broadcasts carry the text under the same extra key and differ only in their action
     * string.
     */
    protected void sendInfoBroadCast(String msg) {
        Intent intent = new Intent("Show message");
        intent.putExtra("privalia.outputmessenger.msg", msg);
        app.sendBroadcast(intent);
    }

    public void sendMessageBoxAlertToUser(String msg) {
        Intent intent = new Intent("Show Info To User");
        intent.putExtra("privalia.outputmessenger.msg", msg);
        app.sendBroadcast(intent);
    }

    /**
     * Cancels the application's shared ongoing notification, not the per-chat id returned by
     * getNotificationId.
     */
    public void clearNotification() {
        app.nmgr.cancel(MyApplication.NOTIFICATION_ONGOING);
    }

    public void setName(String name) {

        this.name = name;

    }

    public void setSubject(String subject) {

        this.subject = subject;

    }

    public short getUnreadMessageCount() {
        return unreadmessage_count;
    }

    public short getAckmessagecount() {
        return ackmessagecount;
    }

    public String getChatId() {
        return chatid;
    }

    public ChatType getChatType() {
        return chattype;
    }

    public MessageInfo getLastMessageInfo() {
        return messageInfo;
    }

    public void setLastMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isSingleChat() {
        return (chattype == ChatType.SINGLE_CHAT);
    }

    public void clearLastMessageInfo() {
        messageInfo.clearAll();
    }

    public boolean isGroupChat() {
        return (chattype == ChatType.GROUP_CHAT);
    }

    public boolean isAnnouncement() {
        return (chattype == ChatType.ANNOUNCEMENT);
    }

    public boolean isRoom() {
        return (chattype == ChatType.ROOM);
    }

    /**
     * For single chats only, opening the chat calls notifyAbsence and leaving it deletes the
     * absence-alert row identified by absenceAlertMessageId. Other chat types just store the flag.
     */
    public void setActiveChat(boolean activeChat) {
        this.activeChat = activeChat;
        if (this.activeChat) {
            if (isSingleChat())
                notifyAbsence();
        } else {
            if (isSingleChat())
                deleteAbsenceAlertMessage();
        }
    }

    public boolean isActiveChat() {
        return activeChat;
    }

    /**
     * Every true call broadcasts: "Show Typing" when the chat is open, otherwise a chat-list
     * refresh. A timer is started only on a false-to-true change, and 2500 ms later it clears the
     * flag and broadcasts again, whatever has happened in between. Example: true at 0 ms and true
     * again at 1000 ms gives one timer, and typing turns false at 2500 ms. Passing false only
     * stores the flag.
     */
    public void setTyping(boolean typing) {
        if (typing) {
            if (activeChat)
                app.sendBroadcast(new Intent("Show Typing"));
            else
                app.sendRefreshChatsBroadcast();
            if (!this.typing) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, so typing is also written from outside
                        // the caller's thread.
                        Chat.this.typing = false;
                        app.sendRefreshChatsBroadcast();
                        if (activeChat)
                            app.sendBroadcast(new Intent("Show Status"));
                    }
                }, 2500);
            }
        }
        // Assigned only after the check above, so that check sees the previous value.
        this.typing = typing;
    }

    public boolean isTyping() {
        return typing;
    }

    protected void setTypingMessage(String typingMessage) {
        this.typingMessage = typingMessage;
    }

    public String getTypingMessage() {
        return typingMessage;
    }

    protected void setTypedMessage(String typedMessage) {
        this.typedMessage = typedMessage;
    }

    protected String getTypedMessage() {
        return typedMessage;
    }

    public boolean isMuted() {
        return mute;
    }

    public abstract void enableSecureChat(boolean enable);

    public abstract boolean isSecuredChat();

    public abstract boolean isOutputDesk();

    public abstract void enableDeskChat();

    public abstract boolean isTaskChat();

    public abstract void muteChat(boolean mute);

    public abstract void notifyAbsence();


    /**
     * Always removes the chat from the application's chat-user list. Only a chat that already
     * reached recents (newchat false) also has its sort order reset and its recents row deleted,
     * with a NullPointerException from the delete swallowed. Desk chats, and group or announcement
     * chats that are not task chats, also have all their message rows force-deleted. Single chats
     * and rooms that are not desk chats keep their messages.
     */
    public void leaveChat() {

        app.removeChatUsers(getChatId());


        if (!newchat) {

            app.resetSortOrder(this);
            try {
                dbAdapter.deleteRecent(getChatId());
            } catch (NullPointerException e) {
            }
            if (isOutputDesk()) {

                app.removeDeskChatidFromPref(chatid);

                dbAdapter.forcedeleteMessage(getChatId());


            } else if ((isGroupChat() || isAnnouncement()) && !isTaskChat()) {
                dbAdapter.forcedeleteMessage(getChatId());
            }

        }

    }

    /**
     * Called at the start of every insert, so the first stored message puts a new chat into
     * recents. Nothing happens for chats already there, or when the chat id equals the user's own
     * jabber id.
     */
    public void addToRecent() {

        if (newchat) {

            if (!chatid.equals(dbAdapter.myjabberid)) {

                forceAddToRecent();

            }

        }

    }

    /**
     * Puts the chat at the end of the list: with 4 chats in app.chatusers, sortorder becomes 5.
     * The row is inserted first, then newchat is cleared so that addToRecent becomes a no-op, then
     * the chat is registered with the application.
     */
    public void forceAddToRecent() {
        sortorder = (short) (app.chatusers.size() + 1);
        values_recent.clear();
        values_recent.put("chatid", chatid);
        values_recent.put("chattype", chattype.ordinal());
        values_recent.put("sortorder", sortorder);
        dbAdapter.insertRecentChat(values_recent);
        disableNewChat();
        app.addChatToRecent(chatid, this);
    }

    public abstract boolean refreshIfActive();

    /**
     * Room message ids go to the room's own file through GroupChat; all other chat types use the
     * application's shared log file.
     */
    protected void saveMessageidToLog(String messageid) {
        if (isRoom()) {
            ((GroupChat) this).saveRoomMessageIdToFile(messageid);
        } else
            parentApp.saveMessageidToLogFile(messageid);

    }

    /**
     * Changes the cached status only when the id matches the summary's current message.
     */
    protected void updateLastMessageStatus(String messageid, MessageStatus messageStatus) {
        if (messageInfo.getMessageid().equals(messageid)) messageInfo.setMessageStatus(messageStatus);
    }

    /**
     * Ensures there is one header row per local calendar day. The time is truncated to local
     * midnight; for example, 15:42:10.500 becomes 00:00:00.000 of the same day. The day is skipped
     * if this instance has cached it, then the database is asked. A missing header is inserted
     * with an empty message and a fresh Packet.nextID id, and the day is cached. A header that
     * already existed in the database is not cached, so later messages of that day query again.
     * The method is synchronized because calendar, millis_time, values_header and headers are
     * shared.
     */
    private synchronized void dateHeader(long time) {
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        millis_time = calendar.getTimeInMillis();
        if (headers.contains(millis_time)) return;
        if (!dbAdapter.isDateHeaderThere(millis_time, chatid)) {
            values_header.clear();
            values_header.put("messagetype", MessageType.HEADER.getvalue());
            values_header.put("time", millis_time);
            values_header.put("message", "");
            values_header.put("jabberid", chatid);
            values_header.put("isyou", false);
            values_header.put("isleft", false);
            values_header.put("chattype", chattype.ordinal());
            values_header.put("messageid", Packet.nextID());
            dbAdapter.insertMessages(values_header);
            headers.add(millis_time);
        }
    }

    /**
     * Stores a plain-text MESSAGE row. For LOG_BOTTOM the row goes to saveToBulkInsert and id
     * stays 0; every other mode inserts at once and keeps the new row id. LOG_TOP rows (older
     * history) never change messageInfo, LOG_BOTTOM rows change it only if they are not older than
     * the current summary, and LOG_NONE (live) rows always change it and are also logged.
     * Exceptions are printed and swallowed, so a header or recents entry may already exist when
     * the insert fails.
     */
    protected void insertmessage(String message, String name, long time, boolean isyou,
                                 boolean isleft, boolean isItitle, String messageid, final boolean
                                         markunread, short delivery_status, boolean
                                         is_bussinesschat, final ChatLog chatLog, Acknowledge isAcknowledge, long statusDate) {
        try {
            dateHeader(time);

            addToRecent();

            ContentValues values = new ContentValues();
            values.put("title", name);
            // The secure flag comes from the subclass's isSecuredChat at insert time.
            if (isSecuredChat()) {
                values.put("secure", true);
            } else values.put("secure", false);
            values.put("messagetype", MessageType.MESSAGE.getvalue());
            values.put("message", message);
            // The room column is set only for rooms; for other chats it is left out of the row.
            if (isRoom())
                values.put("room", true);
            values.put("jabberid", chatid);
            values.put("time", time);
            values.put("isyou", isyou);
            values.put("isleft", isleft);
            values.put("isunread", markunread);
            values.put("messageid", messageid);
            values.put("showtitle", isItitle);
            values.put("buzz", is_bussinesschat);
            values.put("mode", MessageMode.NONE.ordinal());
            values.put("chattype", chattype.ordinal());
            values.put("status", delivery_status);
            values.put("ack", isAcknowledge.ordinal());
            values.put("statusdate", statusDate);

            // Stays 0 for bulk rows, so a bulk row that becomes the newest leaves messageInfo and
            // lastmessageId with id 0.
            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else
                id = dbAdapter.insertMessages(values);

            if (chatLog != ChatLog.LOG_TOP) {
                // Example: with the summary at time 1000, a bulk row at 1000 replaces it (<=),
                // while one at 900 does not.
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(delivery_status));
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(isleft);
                    messageInfo.setIsUnread(markunread);
                    messageInfo.setName(name);
                    messageInfo.setMessageid(messageid);
                    messageInfo.setLastMessageId(messageid);
                    messageInfo.setType(MessageType.MESSAGE);
                    messageInfo.setIsFile(false);
                    messageInfo.setBuzz(is_bussinesschat);
                    messageInfo.setAcknowledge(isAcknowledge);
                    lastmessageId = messageInfo.getId();
                }

                // Only live messages are written to the message-id log.
                if (chatLog == ChatLog.LOG_NONE)
                    saveMessageidToLog(messageid);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other insertmessage, but the row and summary use the caller's messagetype, and no
     * statusdate column is written.
     */
    protected void insertmessage(String message, String name, long time, MessageType messagetype,
                                 boolean isyou, boolean isleft, boolean isItitle, String messageid,
                                 final boolean markunread, short delivery_status, boolean
                                         is_bussinesschat, final ChatLog chatLog, Acknowledge
                                         isAcknowledge) {
        try {
            dateHeader(time);

            addToRecent();

            ContentValues values = new ContentValues();
            values.put("title", name);
            if (isSecuredChat()) {
                values.put("secure", true);
            } else values.put("secure", false);
            values.put("messagetype", messagetype.getvalue());
            values.put("message", message);
            if (isRoom())
                values.put("room", true);
            values.put("jabberid", chatid);
            values.put("time", time);
            values.put("isyou", isyou);
            values.put("isleft", isleft);
            values.put("isunread", markunread);
            values.put("messageid", messageid);
            values.put("showtitle", isItitle);
            values.put("buzz", is_bussinesschat);
            values.put("mode", MessageMode.NONE.ordinal());
            values.put("chattype", chattype.ordinal());
            values.put("status", delivery_status);
            values.put("ack", isAcknowledge.ordinal());

            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else
                id = dbAdapter.insertMessages(values);

            if (chatLog != ChatLog.LOG_TOP) {
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(delivery_status));
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(isleft);
                    messageInfo.setIsUnread(markunread);
                    messageInfo.setName(name);
                    messageInfo.setMessageid(messageid);
                    messageInfo.setLastMessageId(messageid);
                    messageInfo.setType(messagetype);
                    messageInfo.setIsFile(false);
                    messageInfo.setBuzz(is_bussinesschat);
                    messageInfo.setAcknowledge(isAcknowledge);
                    lastmessageId = messageInfo.getId();
                }

                if (chatLog == ChatLog.LOG_NONE)
                    saveMessageidToLog(messageid);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a reply whose parent is a drive file. HTML is stripped from both the message and the
     * parent message before they are stored or put into the summary. The parent fields, remote
     * file id, description, parent key and forwarded hash are written, and parentDrive is always
     * true. In the summary, hash is set to the messageid itself.
     */
    protected void insertDriveMessage(String message, String name, long time, boolean
            isyou, boolean isleft, boolean isItitle, String messageid, final boolean markunread,
                                      short delivery_status,
                                      boolean is_bussinesschat, final ChatLog chatLog,
                                      MessageType messageType, String parent_name, String
                                              parent_message, String pid, long parent_time,
                                      Acknowledge isAcknowledge, String remoteFileId, String fdescription,
                                      String parentkey, String forwardFileHash, long statusDate) {
        try {
            dateHeader(time);
            addToRecent();
            message = Util.stripHtml(message);
            parent_message = Util.stripHtml(parent_message);

            ContentValues values = new ContentValues();

            values.put("title", name);
            if (isSecuredChat())
                values.put("secure", true);
            else
                values.put("secure", false);
            values.put("message", message);
            values.put("messagetype", messageType.getvalue());
            if (isRoom())
                values.put("room", true);
            values.put("jabberid", chatid);
            values.put("time", time);
            values.put("isyou", isyou);
            values.put("isleft", isleft);
            values.put("isunread", markunread);
            values.put("messageid", messageid);//hash
            values.put("showtitle", isItitle);
            values.put("buzz", is_bussinesschat);
            values.put("mode", MessageMode.NONE.ordinal());
            values.put("chattype", chattype.ordinal());
            values.put("parenttitle", parent_name);
            values.put("parentmessage", parent_message);
            values.put("pid", pid);
            values.put("parenttime", parent_time);
            values.put("parentkey", parentkey);
            values.put("filehash", forwardFileHash);
            values.put("ack", isAcknowledge.ordinal());
            values.put("fileid", remoteFileId);
            values.put("fdescription", fdescription);
            values.put("status", delivery_status);
            values.put("parentDrive", true);
            values.put("statusdate", statusDate);

            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else
                id = dbAdapter.insertMessages(values);

            if (chatLog != ChatLog.LOG_TOP) {
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(delivery_status));
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(isleft);
                    messageInfo.setIsUnread(markunread);
                    messageInfo.setName(name);
                    messageInfo.setMessageid(messageid);
                    messageInfo.setLastMessageId(messageid);
                    messageInfo.setType(messageType);
                    messageInfo.setIsFile(false);
                    messageInfo.setBuzz(is_bussinesschat);
                    messageInfo.setpName(parent_name);
                    messageInfo.setpMessageid(pid);
                    messageInfo.setpMessage(parent_message);
                    messageInfo.setpTime(parent_time);
                    messageInfo.setAcknowledge(isAcknowledge);
                    messageInfo.setEnableSecure(isSecuredChat());
                    messageInfo.fileid = remoteFileId;
                    messageInfo.hash = messageid;
                    messageInfo.parentkey = parentkey;
                    messageInfo.forwardhash = forwardFileHash;
                    messageInfo.parentDrive = true;
                    lastmessageId = messageInfo.getId();
                }

                if (chatLog == ChatLog.LOG_NONE)
                    saveMessageidToLog(messageid);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a reply row carrying the parent's title, text, id and time, with HTML stripped from
     * both texts. fileid is written only when it is non-null; tag goes into the fdescription
     * column. The ChatLog rules match insertmessage.
     */
    protected void insertReplyMessage(String message, String name, long time, boolean
            isyou, boolean isleft, boolean isItitle, String messageid, final boolean markunread,
                                      short delivery_status,
                                      boolean is_bussinesschat, final ChatLog chatLog,
                                      MessageType messageType, String parent_name, String
                                              parent_message, String pid, long parent_time,
                                      Acknowledge isAcknowledge, String fileid, String tag, long statusDate) {
        try {
            dateHeader(time);

            addToRecent();
            message = Util.stripHtml(message);
            parent_message = Util.stripHtml(parent_message);
            ContentValues values = new ContentValues();
            values.put("title", name);
            if (isSecuredChat()) {
                values.put("secure", true);
            } else values.put("secure", false);
            values.put("message", message);
            values.put("messagetype", messageType.getvalue());
            if (isRoom())
                values.put("room", true);
            values.put("jabberid", chatid);
            values.put("time", time);
            values.put("isyou", isyou);
            values.put("isleft", isleft);
            values.put("isunread", markunread);
            values.put("messageid", messageid);
            values.put("showtitle", isItitle);
            values.put("buzz", is_bussinesschat);
            values.put("mode", MessageMode.NONE.ordinal());
            values.put("chattype", chattype.ordinal());
            values.put("parenttitle", parent_name);
            values.put("parentmessage", parent_message);
            values.put("pid", pid);
            values.put("parenttime", parent_time);
            values.put("ack", isAcknowledge.ordinal());

            if (fileid != null) values.put("fileid", fileid);
            values.put("fdescription", tag);
            values.put("status", delivery_status);
            values.put("statusdate", statusDate);

            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else
                id = dbAdapter.insertMessages(values);

            if (chatLog != ChatLog.LOG_TOP) {
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(delivery_status));
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(isleft);
                    messageInfo.setIsUnread(markunread);
                    messageInfo.setName(name);
                    messageInfo.setMessageid(messageid);
                    messageInfo.setLastMessageId(messageid);
                    messageInfo.setType(messageType);
                    messageInfo.setIsFile(false);
                    messageInfo.setBuzz(is_bussinesschat);
                    messageInfo.setpName(parent_name);
                    messageInfo.setpMessageid(pid);
                    messageInfo.setpMessage(parent_message);
                    messageInfo.setpTime(parent_time);
                    messageInfo.setAcknowledge(isAcknowledge);
                    messageInfo.setEnableSecure(isSecuredChat());
                    messageInfo.fileid = fileid;
                    lastmessageId = messageInfo.getId();
                }

                if (chatLog == ChatLog.LOG_NONE)
                    saveMessageidToLog(messageid);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a reply that refers to a file, with the caller's messageType, parentDrive flag and
     * rsid. Only the reply text has HTML stripped; parent_message is stored as given.
     */
    protected void insertFileReplyMessage(String message, String name, long time, boolean
            isyou, boolean isleft, boolean isItitle, String messageid, final boolean markunread, short delivery_status,
                                          boolean is_bussinesschat, final ChatLog chatLog, String parent_name,
                                          String parent_message, String pid,
                                          long parent_time, Acknowledge isAcknowledge, MessageType messageType, boolean parentDrive, String rsid, long statusDate) {
        try {
            dateHeader(time);

            addToRecent();
            message = Util.stripHtml(message);
            ContentValues values = new ContentValues();
            values.put("title", name);

            if (isSecuredChat()) {
                values.put("secure", true);
            } else values.put("secure", false);

            values.put("messagetype", messageType.getvalue());
            values.put("message", message);
            if (isRoom())
                values.put("room", true);
            values.put("jabberid", chatid);
            values.put("time", time);
            values.put("isyou", isyou);
            values.put("isleft", isleft);
            values.put("isunread", markunread);
            values.put("messageid", messageid);
            values.put("showtitle", isItitle);
            values.put("buzz", is_bussinesschat);
            values.put("mode", MessageMode.NONE.ordinal());
            values.put("chattype", chattype.ordinal());
            values.put("parenttitle", parent_name);
            values.put("parentmessage", parent_message);
            values.put("pid", pid);
            values.put("parenttime", parent_time);
            values.put("ack", isAcknowledge.ordinal());
            values.put("parentDrive", parentDrive);
            values.put("rsid", rsid);
            values.put("status", delivery_status);
            values.put("statusdate", statusDate);

            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else
                id = dbAdapter.insertMessages(values);

            if (chatLog != ChatLog.LOG_TOP) {
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(MessageStatus.messageStatusFromValue(delivery_status));
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(isleft);
                    messageInfo.setIsUnread(markunread);
                    messageInfo.setName(name);
                    messageInfo.setMessageid(messageid);
                    messageInfo.setLastMessageId(messageid);
                    messageInfo.setType(MessageType.MESSAGE);
                    messageInfo.setIsFile(false);
                    messageInfo.setBuzz(is_bussinesschat);
                    messageInfo.setpName(parent_name);
                    messageInfo.setpMessageid(pid);
                    messageInfo.setpMessage(parent_message);
                    messageInfo.setpTime(parent_time);
                    messageInfo.setAcknowledge(isAcknowledge);
                    messageInfo.parentDrive = parentDrive;
                    messageInfo.setRemoteServerId(rsid);
                    lastmessageId = messageInfo.getId();
                }

                if (chatLog == ChatLog.LOG_NONE)
                    saveMessageidToLog(messageid);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload that fixes the type to FILE_REPLY and passes a null rsid.
     */
    protected void insertFileReplyMessage(String message, String name, long time, boolean
            isyou, boolean isleft, boolean isItitle, String messageid, final boolean markunread, short delivery_status,
                                          boolean is_bussinesschat, final ChatLog chatLog, String parent_name,
                                          String parent_message, String pid,
                                          long parent_time, Acknowledge isAcknowledge, boolean parentDrive, long statusDate) {

        insertFileReplyMessage(message, name, time, isyou, isleft, isItitle, messageid, markunread,
                delivery_status,
                is_bussinesschat,
                chatLog, parent_name, parent_message, pid, parent_time, isAcknowledge, MessageType
                        .FILE_REPLY, parentDrive, null, statusDate);
    }

    /**
     * Each updateMessage overload selects the row by messageid, with the id quoted through
     * sqlEscapeString. A null pid becomes the text 'null' through String.valueOf. The summary is
     * updated only when its id matches pid, ignoring case. The return value is the adapter's count
     * of updated rows.
     */
    protected int updateMessage(String message, String pid, short mode, MessageType messageType) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("mode", mode);
        // This overload writes messageType.ordinal() into the messagetype column.
        values.put("messagetype", messageType.ordinal());
        if (messageInfo.getMessageid() != null &&
                messageInfo.getMessageid().equalsIgnoreCase(pid)) {
            messageInfo.setMessage(message);
            messageInfo.setLastMessage(message);
        }
        return dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
    }

    protected int updateMessage(String message, String pid, short mode) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("mode", mode);
        if (messageInfo.getMessageid() != null &&
                messageInfo.getMessageid().equalsIgnoreCase(pid)) {
            messageInfo.setMessage(message);
            messageInfo.setLastMessage(message);
        }
        return dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
    }

    /**
     * Lets the stored text and the chat-list preview differ: the summary's last message gets
     * lastmessage, while the row gets message.
     */
    protected int updateMessage(String message, String pid, String lastmessage, short mode) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("mode", mode);
        if (messageInfo.getMessageid() != null &&
                messageInfo.getMessageid().equalsIgnoreCase(pid)) {
            messageInfo.setMessage(message);
            messageInfo.setLastMessage(lastmessage);
        }
        return dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
    }

    /**
     * Appends to a merged row whose pieces are joined by "code000split0"; the new id is appended
     * to messageids the same way. Example: summary text "a" plus message "b" and newpid "p2"
     * stores "acode000split0b" and adds "code000split0p2" to the ids. The summary is changed
     * whether or not it belongs to pid.
     */
    protected int updateMessage(String message, String pid, boolean mark, String newpid) {
        messageInfo.setLastMessage(message);
        messageInfo.setLastMessageId(newpid);
        messageInfo.setIsUnread(mark);
        messageInfo.setMessage(messageInfo.getMessage() + "code000split0" + message);
        messageInfo.setMessageIds(messageInfo.getMessageIds() + "code000split0" + newpid);
        ContentValues values = new ContentValues();
        values.put("message", messageInfo.getMessage());
        values.put("messageids", messageInfo.getMessageIds());
        return dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
    }

    protected int updateMessage(String message, String pid, long time, boolean mark, String newpid) {
        messageInfo.setLastMessage(message);
        messageInfo.setLastMessageId(newpid);
        messageInfo.setIsUnread(mark);
        // Each appended piece also ends with "code000t" and its time. Example: "b" at time 5000
        // appends "code000split0bcode000t5000".
        messageInfo.setMessage(messageInfo.getMessage() + "code000split0" + message + "code000t" + time);
        messageInfo.setMessageIds(messageInfo.getMessageIds() + "code000split0" + newpid);
        messageInfo.setTime(time);
        ContentValues values = new ContentValues();
        values.put("message", messageInfo.getMessage());
        values.put("messageids", messageInfo.getMessageIds());
        return dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
    }

    /**
     * Turns a file or audio row into the removed-text MESSAGE row, so it no longer shows as a
     * file. The row count is cast to short.
     */
    public short removeFileMessage(String pid) {
        return (short) updateMessage(MyApplication.SYMBOL_DELETE + " " + MSG_REMOVED, pid,
                (short) MessageMode.REMOVED.ordinal(), MessageType.MESSAGE);
    }

    /**
     * Like removeFileMessage, but keeps the row's messagetype.
     */
    protected short removeMessage(String pid) {
        return (short) updateMessage(MyApplication.SYMBOL_DELETE + " " + MSG_REMOVED, pid,
                (short) MessageMode.REMOVED.ordinal());
    }

    /**
     * The subclass's refresh runs after the delete.
     */
    public void deleteMessage(String pid) {
        dbAdapter.deleteMessageFromMessageid(pid);
        refresh();
    }

    /**
     * Same as the overload below, with statusDate 0.
     */
    public void saveFileInfo(String name, String message, String filepath, String filesize,
                             String pid, long time, boolean isyou, boolean isunread,
                             short filestatus, ChatLog chatLog, String fdescription, String rsid) {
        saveFileInfo(name, message, filepath, filesize, pid, time, isyou, isunread,
                filestatus, chatLog, fdescription, rsid, 0);
    }

    public void saveFileInfo(String name, String message, String filepath, String filesize,
                             String pid, long time, boolean isyou, boolean isunread,
                             short filestatus, ChatLog chatLog, String fdescription, String rsid, long statusDate) {
        long lastmessagetime = messageInfo.getTime();
        boolean lastmessageisyou = messageInfo.isYou();
        // title is shown when the sender changes or the minute differs from the last message
        boolean sameSender = isyou ? lastmessageisyou : !lastmessageisyou;
        boolean isItitle = !MyApplication.isMinuteSame(time, lastmessagetime) || !sameSender;

        saveFileInfo(name, message, filepath, filesize, pid, time, isyou, isunread, isItitle,
                filestatus, chatLog, fdescription, rsid, statusDate);

    }


    /**
     * Same as the overload below, with statusDate 0; the caller decides whether the title is
     * shown.
     */
    protected void saveFileInfo(String name, String message, String filepath, String
            filesize, String pid, long time, boolean isyou, boolean isunread, boolean isItitle,
                                short filestatus, ChatLog chatLog, String fdescription, String rsid) {
        saveFileInfo(name, message, filepath, filesize, pid, time, isyou, isunread, isItitle,
                filestatus, chatLog, fdescription, rsid, 0);
    }

    /**
     * Stores a file row, typed AUDIO when Media.isAudioFile accepts the path and FILE otherwise.
     * The status ordinal is chosen per chat type and source. The ChatLog handling matches
     * insertmessage, and the summary is marked as a file. Only live (LOG_NONE) saves call refresh
     * afterwards.
     */
    protected void saveFileInfo(String name, String message, String filepath, String
            filesize, String pid, long time, boolean isyou, boolean isunread, boolean isItitle,
                                short filestatus, ChatLog chatLog, String fdescription, String rsid, long statusDate) {
        try {
            dateHeader(time);
            addToRecent();


            ContentValues values = new ContentValues();

            values.put("title", name);
            values.put("message", message);
            values.put("filepath", filepath);
            if (Media.isAudioFile(app, filepath)) {
                values.put("messagetype", MessageType.AUDIO.getvalue());
            } else {
                values.put("messagetype", MessageType.FILE.getvalue());
            }
            MessageStatus status;
            // For chats that are neither group chats nor rooms: own files are DISPLAYED; incoming
            // live files are LOCAL; bulk history asks SingleChat for the status stored under pid;
            // LOG_TOP history is DISPLAYED. Group chats and rooms get DELIVERD_TO_SERVER while the
            // client is authenticated, and LOCAL otherwise.
            if (!(isGroupChat() || isRoom()))
                status = isyou ? MessageStatus.DISPLAYED : (chatLog == ChatLog.LOG_NONE ? MessageStatus.LOCAL : (chatLog == ChatLog.LOG_BOTTOM ? ((SingleChat) this).messageStatusFromMessageid(pid) : MessageStatus.DISPLAYED));
            else
                status = (app.client != null && app.client.isAuthenticated()) ? MessageStatus.DELIVERD_TO_SERVER : MessageStatus.LOCAL;

            values.put("status", status.ordinal());
            values.put("messageid", pid);
            values.put("jabberid", getChatId());
            values.put("isleft", false);
            values.put("isunread", isunread);
            values.put("isyou", isyou);
            values.put("showtitle", isItitle);
            values.put("time", time);
            values.put("filesize", filesize);
            values.put("chattype", chattype.ordinal());
            values.put("fdescription", fdescription);
            values.put("rsid", rsid);
            if (isRoom())
                values.put("room", true);
            values.put("filestatus", filestatus);
            values.put("statusdate", statusDate);
            long id = 0;
            if (chatLog == ChatLog.LOG_BOTTOM) {
                saveToBulkInsert(values);
            } else {
                id = dbAdapter.insertMessages(values);
            }

            if (chatLog != ChatLog.LOG_TOP) {
                if (chatLog == ChatLog.LOG_NONE || (chatLog == ChatLog.LOG_BOTTOM && messageInfo.getTime() <= time)) {
                    messageInfo.setId(id);
                    messageInfo.setMessage(message);
                    messageInfo.setMessageid(pid);
                    messageInfo.setLastMessage(message);
                    messageInfo.setIsYou(isyou);
                    messageInfo.setMessageStatus(status);
                    messageInfo.setTime(time);
                    messageInfo.setIsLeft(false);
                    messageInfo.setIsFile(true);
                    messageInfo.setName(name);
                    messageInfo.setIsUnread(isunread);
                    messageInfo.setRemoteServerId(rsid);
                }

                if (chatLog == ChatLog.LOG_NONE) {
                    saveMessageidToLog(pid);
                }
            }

            if (chatLog == ChatLog.LOG_NONE) {
                refresh();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a file row that also carries parent-message, file id, hash and parent-key fields,
     * with the status supplied by the caller. It inserts directly, never calls addToRecent, never
     * changes messageInfo, and has no try block, so database exceptions reach the caller.
     */
    protected void saveFileInfo(String name, String message, String filepath, String
            filesize, String pid, long time, boolean isyou, boolean isunread, boolean isItitle,
                                short filestatus, ChatLog chatLog, MessageStatus status, String parent_name, String parent_message, String pid2,
                                long parent_time, String fileid, String filehash, String parentkey, String fdescription) {
        dateHeader(time);
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("message", message);
        values.put("filepath", filepath);
        if (Media.isAudioFile(app, filepath)) {
            values.put("messagetype", MessageType.AUDIO.getvalue());
        } else
            values.put("messagetype", MessageType.FILE.getvalue());

        values.put("status", status.ordinal());
        values.put("messageid", pid);
        values.put("jabberid", getChatId());
        values.put("isleft", false);
        values.put("isunread", isunread);
        values.put("isyou", isyou);
        values.put("showtitle", isItitle);
        values.put("time", time);
        values.put("filesize", filesize);
        values.put("chattype", chattype.ordinal());
        if (isRoom())
            values.put("room", true);

        values.put("filestatus", filestatus);
        values.put("parenttitle", parent_name);
        values.put("parentmessage", parent_message);
        values.put("parenttime", parent_time);
        values.put("pid", pid2);
        values.put("parentkey", parentkey);
        values.put("filehash", filehash);
        values.put("fileid", fileid);
        values.put("fdescription", fdescription);

        dbAdapter.insertMessages(values);

    }

    /**
     * Re-sends a stored file; it needs an authenticated client and a file-transfer manager,
     * otherwise it returns FAILED_1. A row whose status is not LOCAL is resent under its original
     * hash, while a LOCAL row starts a fresh transfer with its description. The monitor is
     * registered in app.filetransfers and as a retry request under its hash. SUCCESSFUL is
     * returned as soon as the background thread starts, not when the transfer ends.
     */
    public Result retryToSendFile(final String hash, final String filepath, long time,
                                  MessageStatus status, String fdescription) {

        if (app.client != null && app.client.isAuthenticated()) {
            if (app.filetransfermanager == null) {


                return Result.FAILED_1;
            }
            // LOCAL means the file never left the device, so a new transfer and hash are used; any
            // other status reuses the original hash.
            final boolean resend = (status == MessageStatus.LOCAL) ? false : true;

            final OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(getChatId());
            if (resend) {
                transfer.setOrghash(hash);
                transfer.setRetryFile(true);
            }
            final OutgoingFileTransferMonitor transfermonitor = new OutgoingFileTransferMonitor(app,
                    new File(filepath), transfer, isRoom());
            if (resend)
                transfermonitor.setHash(hash);
            else transfermonitor.setFdescription(fdescription);
            // Only rooms on a remote server switch the monitor to remote-server mode.
            if (isRoom() && isRemoteServer())
                transfermonitor.enableRemoteServer();
            transfermonitor.setPosition(time);
            app.filetransfers.put(transfermonitor.getHash(), transfermonitor);
            app.addRetryRequest(transfermonitor.getHash());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transfermonitor.sendFile();
                        ContentValues values = new ContentValues();
                        values.put("filestatus", FileStatus.Waiting.ordinal());
                        // For a first send the row's messageid is rewritten from the old hash to
                        // the monitor's new hash, so later lookups by that hash find the row.
                        if (!resend)
                            values.put("messageid", transfermonitor.getHash());
                        dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(hash)));
                        app.removeRetryRequest(transfermonitor.getHash());
                        Intent intent = new Intent();
                        intent.setAction("Message Refresh not Scroll");
                        app.sendBroadcast(intent);

                    } catch (IllegalArgumentException ex) {
                        app.removeRetryRequest(transfermonitor.getHash());
                        sendMessageBoxAlertToUser(filepath + "\nYou can send files stored locally on your device.");
                    }
                }
            }).start();
            return Result.SUCCESSFUL;
        }
        return Result.FAILED_1;
    }

    public void removeRequestedStatus() {
        app.removeRequestedStatus(getChatId());
    }

    /**
     * Duplicates are allowed here, unlike addAckmessageid.
     */
    public void addUnreadMessageid(String messageid) {
        unreadMsgids.add(messageid);
    }

    public boolean isContainsUnreadMessageid(String messageid) {
        return unreadMsgids.contains(messageid);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching id and reports whether one was found.
     */
    public boolean removeUnreadMesssageid(String messageid) {
        return unreadMsgids.remove(messageid);

    }

    public void clearAllUnreadMessageid() {
        unreadMsgids.clear();
    }

    /**
     * The size is cast to short, so it wraps above 32767 ids.
     */
    public short getUnreadMessageidsCount() {
        return (short) unreadMsgids.size();
    }

    public void sendMessageFromMyDevice(boolean isActive) {
        app.messageSendFromCurrentDevice(isActive);
    }

    /**
     * Adds the id only if it is not already present, keeping the list free of duplicates.
     */
    public void addAckmessageid(String messageid) {
        if (!isConatinsAckmessageid(messageid))
            ackmessageids.add(messageid);
    }

    public boolean isConatinsAckmessageid(String messageid) {
        return ackmessageids.contains(messageid);
    }

    public boolean removeAckmessageid(String messageid) {
        return ackmessageids.remove(messageid);
    }

    public void clearAllAckmessageid() {
        ackmessageids.clear();
    }

    /**
     * Duplicates are allowed; removeAckedmessageid drops one occurrence at a time.
     */
    public void addAckedmessageid(String messageId) {
        ackedmessageids.add(messageId);
    }

    public boolean containsAckedmessageid(String messageId) {
        return ackedmessageids.contains(messageId);
    }

    public void removeAckedmessageid(String messageId) {
        ackedmessageids.remove(messageId);
    }

    public String[] getAllAckedmessageidsAsArray() {
        return ackedmessageids.toArray(new String[ackedmessageids.size()]);
    }

    public void setAckchat(boolean ackchat) {
        this.ackchat = ackchat;
    }

    public boolean isAckchat() {
        return ackchat;
    }

    /**
     * All sentmsgids access synchronizes on the list itself, so these methods can be called from
     * different threads.
     */
    public void addSentMessageid(String messageid) {
        synchronized (sentmsgids) {
            sentmsgids.add(messageid);
        }
    }

    public boolean isContainsSentMessagid(String messageid) {
        synchronized (sentmsgids) {
            return sentmsgids.contains(messageid);
        }
    }

    /**
     * Returns a snapshot array, so later changes to the list do not affect it.
     */
    public String[] getAllSentMessageid() {
        synchronized (sentmsgids) {
            return sentmsgids.toArray(new String[sentmsgids.size()]);
        }
    }

    public boolean removeSentMessageid(String messageid) {
        synchronized (sentmsgids) {
            return sentmsgids.remove(messageid);
        }

    }

    public void removeAllSentMessageid() {
        synchronized (sentmsgids) {
            sentmsgids.clear();
        }
    }

    /**
     * Reads the row's messagetype and compares it with the FILE and AUDIO ordinals. A missing row
     * gives false, and the cursor is always closed.
     */
    public boolean isFileType(String pid) {
        boolean isFileType = false;
        Cursor cursor = dbAdapter.getMessage(pid, new String[]{"messagetype"});
        if (cursor.moveToFirst()) {
            short type = cursor.getShort(0);
            isFileType = type == MessageType.FILE.ordinal() || type == MessageType.AUDIO.ordinal();
        }
        cursor.close();
        return isFileType;
    }

    /**
     * Returns -1 if the message was already removed. Otherwise it sets the caption, marks the row
     * EDITED, refreshes an open chat and returns the updated-row count, which is 0 when no row has
     * that pid.
     */
    public int fileDescriptionEdited(String pid, String filecaption, boolean isyou, ChatLog chatLog) {

        Cursor cursor = dbAdapter.getMessage(pid, new String[]{"mode"});
        boolean removed = false;
        if (cursor.moveToFirst()) {
            removed = (MessageMode.REMOVED.ordinal() == cursor.getShort(0));
        }

        cursor.close();
        int kept = 0;
        if (!removed) {
            ContentValues values = new ContentValues();
            values.put("fdescription", filecaption);
            values.put("mode", MessageMode.EDITED.ordinal());
            kept = dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pid)));
            refreshIfActive();
        } else
            kept = -1;

        return kept;
    }

    /**
     * An empty edit string means delete. A file or audio row is marked removed, its local file is
     * deleted only if the user sent it, an open group or room being edited live is refreshed, and
     * editMessage is skipped. A forward row whose parent was a file has its forwarded copy
     * deleted, but still goes on to editMessage with the empty text. A non-empty edit is dropped
     * when the row is already removed.
     */
    public void editedEvent(String pid, String editedstring, boolean isyou, ChatLog chatLog, String remoteServerId) {
        boolean removed = false;
        if (editedstring.isEmpty()) {
            Cursor cursor = dbAdapter.getMessage(pid, new String[]{"messagetype", "isyou", "filepath", "fdescription"});
            if (cursor.moveToFirst()) {
                short messagetype = cursor.getShort(0);
                if (messagetype == MessageType.FILE.ordinal() || messagetype == MessageType.AUDIO.ordinal()) {
                    removeFileMessage(pid);
                    short isYou = cursor.getShort(1);
                    if (isYou == 1) {
                        String filepath = cursor.getString(2);
                        // File.delete just returns false if the file is already gone.
                        new File(filepath).delete();
                    }
                    if (chatLog == ChatLog.LOG_NONE && activeChat && (isGroupChat() || isRoom()))
                        app.sendBroadcast(new Intent("Message Refresh not Scroll"));
                    removed = true;
                } else if (messagetype == MessageType.MESSAGE_FORWARD.ordinal()) {
                    // For forward rows the fdescription column holds the JSON payload that
                    // parseJSonMessage reads.
                    Map<String, String> map = parseJSonMessage(cursor.getString(3));
                    String isFile = map.get("IsFile");
                    if (isFile.equals("1")) {
                        String message = map.get("ParentMessage");

                        String forwardFileMessageId = DataInfo.getForwardFileMessageId(pid, message);
                        deleteForwardFileMessage(MyApplication.SYMBOL_FORWARD, pid, forwardFileMessageId);
                    }
                }
            }
            cursor.close();
        } else {
            Cursor cursor = dbAdapter.getMessage(pid, new String[]{"mode"});
            if (cursor.moveToFirst()) {
                removed = (MessageMode.REMOVED.ordinal() == cursor.getShort(0));
            }
            cursor.close();
        }

        if (!removed)
            editMessage(pid, editedstring, isyou, chatLog, remoteServerId);
    }

    /**
     * Runs on a new thread and returns at once. It marks every row of the chat read, resets the
     * counter and unread ids, and broadcasts unread, chat-list and, for an open chat, message
     * refreshes. Single chats then revalidate their message statuses, and last of all the
     * displayed status is sent.
     */
    public void updateUnreadToRead() {

        new Thread() {
            private ContentValues values = null;

            @Override
            public void run() {
                values = new ContentValues();
                values.put("isunread", false);
                dbAdapter.updateMessage(chatid, values);
                setUnreadMessageCount((short) 0);
                app.sendUnReadWindowBroadcast();
                app.sendRefreshChatsBroadcast();
                clearAllUnreadMessageid();
                if (isActiveChat())
                    app.sendBroadcast(new Intent("Message Refresh not Scroll"));

                if (isSingleChat()) ((SingleChat) Chat.this).messagestatusValidationandUpdation();

                sendDisplayedStatus();

            }
        }.start();
    }

    /**
     * Synchronous counterpart that clears the counter, the id list and the database flag, without
     * broadcasts and without sending a displayed status.
     */
    public void clearUnreadMessageInTable() {
        setUnreadMessageCount((short) 0);
        clearAllUnreadMessageid();
        ContentValues values = new ContentValues();
        values.put("isunread", false);
        dbAdapter.updateMessage(values, "jabberid = ?", new String[]{getChatId()});
    }

    public abstract void acceptVoiceCall(String channel, String voiFromJid);

    public abstract void addStreamId(String name, int id);

    public abstract void clearAllFileNotification();

    public abstract void disconnectVoiceCall(String channel, String voiFromJid, int i);

    /**
     * Applies an edit; editedEvent calls it unless the message was already removed.
     */
    public abstract void editMessage(String pid, String editedstring, boolean isyou, ChatLog chatLog, String remoteServerId);

    public abstract void fileNotification();

    /**
     * Always true in this class; subclasses may override it.
     */
    public boolean isEligibleToSendMessage() {
        return true;
    }

    public abstract boolean isNotEligibleToSendMessage();

    public abstract boolean isRemoteServer();

    public abstract String getRemoteServerId();

    public abstract void rejectVoiceCall(String channel, String voiFromJid);

    public abstract void removeStreamId(String s);

    /**
     * Called after deleteMessage and after each live file save.
     */
    protected abstract void refresh();

    public abstract boolean requestLog();

    public abstract void requestStatusAvailable();

    public abstract void requestVoiceCall(String channel);

    public abstract void saveMessage(String message);

    public abstract void saveMessage(String message, String name, boolean isyou, boolean isleft,
                                     long time, String messageid, boolean isItitle, ChatLog
                                             chatLog, final boolean markunread, Acknowledge
                                             isAcknowledge);

    public abstract void saveMessage(String message, String name, boolean isyou, boolean isleft,
                                     long time, String messageid, boolean isItitle, ChatLog
                                             chatLog, final boolean markunread, String fileid,
                                     Acknowledge isAcknowledge, boolean isparentDrive);

    /**
     * Receives every LOG_BOTTOM row built by the insert and save methods instead of a direct
     * insert.
     */
    protected abstract void saveToBulkInsert(ContentValues values);

    public abstract void saveVoiceCallMessage(String channel, String voiFromJid,
                                              String voicemessage, boolean isyou, long time, ChatLog chatLog);

    public abstract boolean sendAcknowledged(String msgId);

    public abstract void sendBuzz();

    public abstract void sendCallMessage(String body);

    public abstract void sendDisplayedStatus();

    public abstract Result sendDownloadRequest(String
                                                       downloadteam_hash, String filepath, String
                                                       downloadteam_weblocationhash, String filename, String parent_name, String
                                                       parent_message, String pid, String
                                                       downloadteam_parenthash, String fileComment, boolean isDriveFile);

    public abstract MessageSend sendDriveMessage(String message, DataInfo dataInfo);

    public abstract void sendEditMessage(String pid, String remoteServerId, String editedstring, String fileComment, MessageInfo messageInfo);

    public abstract void sendForwardFileMessage(JSONObject forwardJsonObject);

    public abstract void sendForwardMessage(String msg);

    public abstract MessageSend sendMessage(String msg);

    public abstract boolean sendMuteMessage(boolean mute);

    public abstract void sendRemoveFile(String pid);

    public abstract void sendReplyMessage(String msg, DataInfo fileTransferInfo);

    public abstract void sendTypingMessage();

    public abstract void setRemoteServerId(String remoteServerId);

    public abstract void updateSentMessageidsToDisplayed();

    /**
     * Throws ClassCastException when this chat is not a GroupChat.
     */
    public GroupChat castToGroupChat() {
        return (GroupChat) this;
    }

    /**
     * Derived from String.hashCode, so the same chat id always maps to the same notification, and
     * different ids may collide.
     */
    public int getNotificationId() {
        return chatid.hashCode();
    }

    /**
     * Single chats and announcements crop the cached contact image, found by chat id or
     * announcement jid. Rooms crop their cached avatar and fall back to an uncropped room icon.
     * Group chats use a fixed task-chat or group-chat icon. Any other type returns null.
     */
    public Bitmap getBitmap() {// notification icon for this chat
        Bitmap bitmap = null;
        switch (chattype) {
            case SINGLE_CHAT:
                bitmap = app.getBitmapFromMemCache(chatid);
                bitmap = BitmapUtil.getCroppedBitmap(bitmap);
                break;
            case ROOM:
                bitmap = RoomAvatar.getSharedInstance().getBitmapFromCache(castToGroupChat().getPhotoKey());
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_room);
                } else
                    bitmap = BitmapUtil.getCroppedBitmap(bitmap);
                break;
            case GROUP_CHAT:
                if (isTaskChat())
                    bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_taskchat);
                else
                    bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon_notify_groupchat);
                break;
            case ANNOUNCEMENT:
                bitmap = app.getBitmapFromMemCache(((Announcement) this).getJabberId());
                bitmap = BitmapUtil.getCroppedBitmap(bitmap);
                break;
            default:
                break;
        }
        return bitmap;
    }

    public Returnresult requestVideoConference() {
        return app.client.requestVideoConference(this);
    }

    /**
     * Shown only when the chat is open; the delete flag picks the expired-delete or expired-edit
     * text, which is sent through BroadCastUtil.
     */
    protected void showEditMessageWarningInfo(boolean delete) {
        if (isActiveChat()) {
            String msg;
            if (delete)
                msg = app.getResources().getString(R.string.time_expired_Can_not_delete_message_now);
            else
                msg = app.getResources().getString(R.string.time_expired_Can_not_edit_message_now);
            Intent intent = new Intent("Show Info To User");
            intent.putExtra("privalia.outputmessenger.msg", msg);
            BroadCastUtil.getInstance().sendBroadCast(intent);
        }
    }

    /**
     * Acts only for forward markers and for ids that start with parentKey. The hash is the text
     * after the first '@': "k1@h1" gives "h1", and "k1@h1@x" also gives "h1".
     */
    protected void deleteForwardFileMessage(String forward, String parentKey, String messageId) {
        if (forward != null && forward.equals(MyApplication.SYMBOL_FORWARD)) {
            if (messageId != null && messageId.startsWith(parentKey)) {
                String[] split = messageId.split("@");
                String hash = split[1];
                dbAdapter.deleteForwardFileMessage(messageId, hash);
            }
        }

    }

    /**
     * Sets the channel and jid first, which already broadcasts the icon update, and only then
     * stores the start time.
     */
    public void setVoiceCallChannelName(String voiceCallChannelName, String voiceCallFJid, long voiceCallStartTime) {
        setVoiceCallChannelName(voiceCallChannelName, voiceCallFJid);
        setVoiceCallStartTime(voiceCallStartTime);
    }

    public void setVoiceCallChannelName(String voiceCallChannelName, String voiceCallFJid) {
        this.voiceCallChannelName = voiceCallChannelName;
        this.voiceCallFJid = voiceCallFJid;
        updateCallIcon();
    }

    /**
     * The join-icon broadcast is sent only while the chat is open.
     */
    private void updateCallIcon() {
        if (isActiveChat()) {
            Intent intent = new Intent("chat_voice_call_join");
            app.sendBroadcast(intent);
        }
    }

    public void setVoiceCallStartTime(long startTime) {
        this.voiceCallStartTime = startTime;
    }

    public String getVoiceCallChannelName() {
        return voiceCallChannelName;
    }

    public String getVoiceCallFromJid() {
        return voiceCallFJid;
    }

    public long getVoiceCallStartTime() {
        return voiceCallStartTime;
    }

    /**
     * Clears all three call fields, so isRejoinVoiceCall becomes false, and refreshes the icon for
     * an open chat.
     */
    public void resetVoiceCallChannel() {
        this.voiceCallChannelName = null;
        this.voiceCallFJid = null;
        this.voiceCallStartTime = 0;
        updateCallIcon();
    }

    public boolean isRejoinVoiceCall() {
        return voiceCallChannelName != null;
    }

    public com.privalia.srimaxutility.Result sendPoll(Poll poll) {
        return app.client.sendPoll(this, poll);
    }

    /**
     * StringUtils.parseName keeps the part of the JID before '@'. Example: "user1@server/res"
     * gives "user1_notifyLeave", and its hashCode as decimal text (with a leading minus when
     * negative) is the row id.
     */
    protected String absenceAlertMessageId() {
        String name = getChatId();
        return "" + (StringUtils.parseName(name) + "_notifyLeave").hashCode();
    }

    /**
     * Returns the number of rows the adapter deleted for that id.
     */
    protected int deleteAbsenceAlertMessage() {
        return dbAdapter.deleteMessageFromMessageid(absenceAlertMessageId());
    }


    /**
     * Sends the location as ordinary text with a "MyLocation: " prefix through the subclass's
     * sendMessage; the result is ignored.
     */
    public void sendMyLocation(String location) {
        String message = "MyLocation: " + location;
        sendMessage(message);
    }

    public void retryPendingLocalMessages() {
    }

    public abstract com.privalia.srimaxutility.Result removeReaction(String messageId, long messageTime);

    public abstract com.privalia.srimaxutility.Result sendReaction(String messageID, String messageTag, long messageTime);

    public abstract com.privalia.srimaxutility.Result sendPollVote(Poll poll, long messageTime);

    public void updatePendingEditedMessage() {

    }

    public void saveAttachment(String caption, String jsonParent, long time, boolean isyou, String attachmentHash) {
    }
}
