/*
 * Runs a one-to-one XMPP conversation on top of the shared Chat base. It builds Smack Message
 * packets for text, secure, reply, forward, drive, buzz, typing, acknowledge, download, log and
 * voice-call traffic, and writes messages to the local database through the inherited insert
 * helpers. Most save paths first pick a MessageStatus into the shared msgstatus field from the
 * message's direction, its log origin and the contact's presence. They then group the row with the
 * previous one when both have the same sender and minute. Without a usable connection, text,
 * reply, forward and drive sends are saved locally and queued in the offline-message table. After
 * live saves the UI is told through the attached listener or app broadcasts, while rows that come
 * from a log request are only counted.
 */
package chats;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.general.LeaveDuration;
import com.privalia.srimaxutility.Util;

import general.BroadCastUtil;
import general.Info;
import general.RequestTimer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import leave.LeaveWhen;

import model.Poll;

import notification.OutputNotification;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.VCardListener;
import org.json.JSONArray;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import timertask.DownloadTimerTask;
import timertask.LoadMessageTimerTask;

import xmpp.MyInfo;
import xmpp.log.LogFinished;
import xmpp.vcard.UserVCard;
import xmpp.vcard.UserVCardListener;

public class SingleChat extends Chat implements UserVCardListener {
    /**
     * Shared by every SingleChat and by saveGCMessageToBulkInsert, so it buffers rows from all
     * chats at once. It holds rows saved while LogFinished reports the single-chat log as not
     * finished. Each access locks on the list object itself.
     */
    private static ArrayList<ContentValues> list_contentvalues = new ArrayList<ContentValues>();
    /**
     * The Smack chat for this contact. It may be null after the constructors that take no Smack
     * chat, so each send path fetches it from app.getSmackChat(jabberid) when it is still null.
     */
    private org.jivesoftware.smack.Chat sc;
    /**
     * True while the contact is online. It gates buzz, typing, Off-the-Record and download
     * requests, and picks DELIVERD over DELIVERD_TO_SERVER for log rows. Setting it false also
     * clears the secure flag.
     */
    private boolean presencetype = false;
    private boolean denied = false;
    private boolean ismychat = false;
    private String mobileNumber = "";
    private Message message = null;
    private Message msg_buzz = null;
    /**
     * One ContentValues reused by every offline-queue write in this class. Each writer clears it
     * first so that keys from an earlier row do not carry over.
     */
    private ContentValues values_offlinemessage = null;
    private String jabberid = null;
    private boolean securedChat = false;
    private Intent intent = null;
    /**
     * Scratch value that each save method sets just before it calls its insert helper. It only
     * means something during the call in progress.
     */
    private short msgstatus;
    /**
     * Ordinals of MessageStatus, cached once by init so that the save paths can pass them as short
     * status codes.
     */
    private short status_local;
    private short status_displayed;
    private short status_delivered;
    private short status_deliveredToClient;
    private short status_none;
    private Intent intent_status;
    /**
     * Counts of rows saved from a log request, split by direction through logCountProcess. As
     * shorts they wrap to negative after 32767 increments until clearLogCount resets them.
     */
    private short log_inm = 0;
    private short log_outm = 0;
    private boolean tClient = false;
    /**
     * Given to listener.refreshlist. It checks listener again when it runs, because the listener
     * can be detached between posting and running.
     */
    private Runnable runnable_refresh = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.refreshlist();
                listener.scrollTobottom();
            }

        }
    };

    /**
     * Builds a chat of any given type without a Smack chat, so sc stays null until a send fetches
     * it or setSmackChat supplies it. Field initializers such as chatmode = null run before this
     * body, so the CHAT mode set here is the one that remains.
     */
    public SingleChat(MyApplication app, String chatid, ChatType chat_type, boolean savetodb) {
        super(app, chatid, chat_type, savetodb);
        chatmode = ChatMode.CHAT;
        this.jabberid = chatid;
        super.setName(jabberid);
        init();
    }

    /**
     * Builds a single chat around an existing Smack chat and consumes any pending secure-chat
     * marker for this contact from app.schat_ids.
     */
    public SingleChat(MyApplication app, String jabberid, org.jivesoftware.smack.Chat sc, boolean savetodb) {
        super(app, jabberid, ChatType.SINGLE_CHAT, savetodb);
        this.sc = sc;
        this.jabberid = jabberid;
        chatmode = ChatMode.CHAT;
        super.setName(this.jabberid);
        init();
        // The marker is looked up first under the full id and then under the bare user name. For
        // "user@host/res" the second lookup uses "user". The first match turns secure chat on and
        // removes the marker, so it applies to one chat only.
        if (app.schat_ids.contains(jabberid)) {
            setSecureChatEnabled(true);
            app.schat_ids.remove(jabberid);
        } else {
            jabberid = StringUtils.parseName(jabberid);
            if (app.schat_ids.contains(jabberid)) {
                setSecureChatEnabled(true);
                app.schat_ids.remove(jabberid);
            }

        }

    }

    /**
     * Like the first constructor, but with the type fixed to SINGLE_CHAT.
     */
    public SingleChat(MyApplication app, String jabberid, boolean savetodb) {
        super(app, jabberid, ChatType.SINGLE_CHAT, savetodb);
        chatmode = ChatMode.CHAT;
        this.jabberid = jabberid;
        super.setName(jabberid);
        init();
    }

    /**
     * Rows go straight to the database once the single-chat log is finished, and their ids are
     * logged. Before that they wait in the static buffer, which is drained elsewhere through
     * getMessagesToBulkInsert and clearBulkInsert.
     */
    @Override
    protected void saveToBulkInsert(ContentValues value) {
        if (LogFinished.isSingleChatLogFinished()) {
            dbAdapter.insertMessages(value);
            saveMessageidToLog(value.getAsString("messageid"));
        } else
            synchronized (list_contentvalues) {
                list_contentvalues.add(value);
            }
    }

    /**
     * Returns the live shared list rather than a copy. The lock is held only for the return, so a
     * caller iterating it is outside the lock.
     */
    public static ArrayList<ContentValues> getMessagesToBulkInsert() {
        synchronized (list_contentvalues) {
            return list_contentvalues;
        }
    }

    public static void clearBulkInsert() {
        synchronized (list_contentvalues) {
            list_contentvalues.clear();
        }
    }

    /**
     * Lets code outside this class put its rows into the same static buffer that single-chat rows
     * use.
     */
    public static void saveGCMessageToBulkInsert(ContentValues value) {
        synchronized (list_contentvalues) {
            list_contentvalues.add(value);
        }
    }

    /**
     * Run by every constructor before any send or save. The displayed-status intent takes the chat
     * id as it is at this moment, and later setChatId calls do not change that extra.
     */
    private void init() {
        intent = new Intent();
        values_offlinemessage = new ContentValues();
        status_local = (short) MessageStatus.LOCAL.ordinal();
        status_displayed = (short) MessageStatus.DISPLAYED.ordinal();
        status_delivered = (short) MessageStatus.DELIVERD_TO_SERVER.ordinal();
        status_deliveredToClient = (short) MessageStatus.DELIVERD.ordinal();
        status_none = (short) MessageStatus.NONE.ordinal();
        intent_status = new Intent("Displayed Status");
        intent_status.putExtra("xmpp.jabberid", getChatId());
    }

    /**
     * Takes the participant of the new Smack chat as both jabberid and chat id, so the stored id
     * becomes whatever form the participant has.
     */
    public void setSmackChat(org.jivesoftware.smack.Chat chat) {
        this.sc = chat;
        jabberid = chat.getParticipant();
        setChatId(jabberid);
    }

    public void setJabberid(String jabberid) {
        this.jabberid = jabberid;
    }

    public void setMyChat(boolean flag) {
        this.ismychat = flag;
    }

    public boolean isMyChat() {
        return ismychat;
    }

    public String getJabberid() {
        return jabberid;
    }

    public void clearLogCount() {
        log_inm = 0;
        log_outm = 0;
    }

    public short getInComingMessageLogCount() {
        return log_inm;
    }

    public short getOutGoingMessageLogCount() {
        return log_outm;
    }

    /**
     * true counts toward the incoming log total and false toward the outgoing one. The save paths
     * pass their isyou flag here, and saveFileInfo passes read.
     */
    private void logCountProcess(boolean inmessage) {
        if (inmessage)
            log_inm++;
        else
            log_outm++;
    }

    private int networkid;

    public void setNetworkid(int netwid) {
        networkid = netwid;
    }


    private LeaveWhen leaveWhen = LeaveWhen.None;

    /**
     * The UI broadcast for the leave icon is sent only when this chat is the active one. Otherwise
     * only the stored value changes.
     */
    public void setLeaveWhen(LeaveWhen leaveWhen) {
        this.leaveWhen = leaveWhen;
        if (isActiveChat())
            BroadCastUtil.getInstance().sendBroadCast(new Intent("oum_update_user_Leave_icon"));
    }

    public LeaveWhen getLeaveWhen() {
        return leaveWhen;
    }

    public void setTClient(boolean flag) {
        tClient = flag;
    }

    public boolean istClient() {
        return tClient;
    }

    public void setMobileNumber(String mobilenumber) {
        mobileNumber = mobilenumber;
    }

    /**
     * The constructors set this to CHAT after field initialization. SMS mode sends text through
     * app.sendSms and skips the message-id bookkeeping on saves.
     */
    private ChatMode chatmode = null;

    public void setChatMode(ChatMode chatmode) {
        this.chatmode = chatmode;
    }

    public void setDeniedChat(boolean flag) {
        denied = flag;
    }

    private boolean infofilled;

    public void setInfoFilled(boolean value) {
        infofilled = value;
    }

    /**
     * Going offline clears the secure flag locally without sending a secure-chat packet. Coming
     * online leaves it unchanged.
     */
    public void setPresenceType(boolean mode) {
        presencetype = mode;
        if (!presencetype) {
            setSecureChatEnabled(false);
        }
    }

    private String mode = "";

    public void setPresenceMode(String mode) {
        this.mode = mode;
    }

    public boolean isDenied() {
        return denied;
    }

    public org.jivesoftware.smack.Chat getSC() {
        return sc;
    }

    public int getNetworkid() {
        return networkid;
    }

    public ChatMode getChatMode() {
        return chatmode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPresenceMode() {
        return mode;
    }

    public boolean getPresenceType() {
        return presencetype;
    }

    public boolean isInfoFilled() {
        return infofilled;
    }

    /**
     * Saves the text as an outgoing row first and then queues it in the offline table with a fresh
     * random 5-character id. The queued rowid is read from messageInfo after the save, which is
     * why the save comes first.
     */
    private void offlineMessage(String text, String replyid) {
        String id = StringUtils.randomString(5);
        saveMessage(text, "Me", false,
                false, System.currentTimeMillis(), id, false, ChatLog.LOG_NONE,
                false, replyid, Acknowledge.NONE, false);
        values_offlinemessage.clear();
        values_offlinemessage.put("_from", dbAdapter.myjabberid);
        values_offlinemessage.put("_to", getChatId());
        values_offlinemessage.put("message", text);
        values_offlinemessage.put("rowid", messageInfo.getId());
        values_offlinemessage.put("messageid", id);
        values_offlinemessage.put("rid", replyid);
        dbAdapter.insertOfflineMessage(values_offlinemessage);
    }

    /**
     * Secured messages for this chat are deleted before leaving. A secure-off packet is sent only
     * when this is a single chat whose secure flag is set, and that still has to pass the checks
     * in enableSecureChat.
     */
    @Override
    public void leaveChat() {
        dbAdapter.deleteSecuredMessage(getChatId());
        if (isSingleChat() && securedChat) {
            enableSecureChat(false);
        }
        super.leaveChat();
    }

    /**
     * Notifies only while the application is not open. The text depends on whether files are
     * auto-accepted, and tapping opens this chat with the FILE message type.
     */
    @Override
    public void fileNotification() {
        if (!app.isApplicationOpen()) {
            Intent chatintent = app.NewChatIntent();
            chatintent.putExtra("privalia.outputmessenger.jabberid", getChatId());
            chatintent.putExtra("privalia.outputmessenger.chattype", ChatType.SINGLE_CHAT.ordinal());
            chatintent.putExtra("privalia.outputmessenger.messagetype", MessageType.FILE.ordinal());
            String message = "";
            if (!app.isAutoAccept())
                message = "Sent a file, need to click accept";
            else
                message = "Sent a file";
            OutputNotification.getInstance().fireNotification(this.getName() + " Says", this.getName(),
                    message, app.getBitmapFromMemCache(this.getChatId()), R.drawable.icon_message_chat_you,
                    app.getNotificationId(this.getChatId()), app.getDataBaseAdapter().uri_chat, messageInfo.getTime(),
                    this.getName(), message, messageInfo.getMessageid(), this.getChatId(),
                    ChatType.SINGLE_CHAT, MessageType.FILE);
        }
    }

    @Override
    public boolean isSecuredChat() {
        return securedChat;
    }

    /**
     * Returns false when not authenticated or when a log request for this user is already pending.
     * Otherwise it sends a custom log-request packet that starts from topmsgid and returns true.
     */
    @Override
    public boolean requestLog() {
        if (app.client != null && app.client.isAuthenticated()) {
            String userid = StringUtils.parseName(getChatId());
            if (app.containsChatid(userid)) {
                return false;
            }
            // The retry timer is registered only when topmsgid is not empty. A request sent with
            // an empty topmsgid therefore leaves no pending entry, and a repeat request is not
            // blocked by containsChatid.
            if (!topmsgid.isEmpty()) {
                app.addChatid(userid, new RequestTimer(new LoadMessageTimerTask(app, userid), LoadMessageTimerTask.INTERVEL));
            }
            Message msg = new Message();
            msg.setFrom(app.getDataBaseAdapter().myjabberid);
            msg.setTo(getChatId());
            msg.setType(Message.Type.custom);
            msg.setMid(topmsgid);
            msg.setMt(Info.MT_LOG_REQUEST);
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("tmsg", "20");
            msg.setAttribute(attribute);
            app.client.getConnection().sendPacket(msg);
            return true;
        } else
            return false;
    }

    @Override
    public void muteChat(boolean mute) {
        this.mute = mute;
    }

    /**
     * Changes only the local flag, with nothing sent. enableSecureChat is the call that also tells
     * the peer.
     */
    public void setSecureChatEnabled(boolean flag) {
        securedChat = flag;
    }

    /**
     * Returns silently when not connected or when MyRole is "U". When the server blocks
     * Off-the-Record or the contact is offline, it broadcasts a message for the UI and changes
     * nothing.
     */
    @Override
    public void enableSecureChat(boolean flag) {
        if (!app.client.isConnected() || app.MyRole.equalsIgnoreCase("U"))
            return;
        if (!app.otrenabled) {
            intent.setAction("Show message");
            intent.putExtra("privalia.outputmessenger.msg", "Off-the-Record is blocked by Server.");
            app.sendBroadcast(intent);
            return;
        } else if (!presencetype) {
            intent.setAction("Show message");
            intent.putExtra("privalia.outputmessenger.msg",
                    "Off-the-Record is not for Offline User.");
            app.sendBroadcast(intent);
            return;
        }
        // The local flag is set before the packet is sent, and it stays set even if sc.send
        // throws. The packet goes to sc's participant with se set to "1" or "0", so sc must be
        // non-null here.
        setSecureChatEnabled(flag);
        Message msg = new Message();
        msg.setType(Message.Type.securechat);
        msg.setTo(sc.getParticipant());
        HashMap<String, String> attribute = new HashMap<String, String>();
        attribute.put("se", flag ? "1" : "0");
        msg.setAttribute(attribute);
        sc.send(msg);
        // The shared intent is reused, so extras put on it by an earlier call, such as the msg
        // text, are still on it when "Securemode" is broadcast.
        intent.setAction("Securemode");
        app.sendBroadcast(intent);
    }

    /**
     * Returns InFuture for SMS and for offline queuing, Success after a send, and Failed if
     * building, saving or sending throws.
     */
    @Override
    public MessageSend sendMessage(String text) {
        if (app.client != null && app.client.isConnected()) {
            if (chatmode == ChatMode.SMS) {
                app.sendSms(getMobileNumber(), MyInfo.getName(), text);
                saveMessage(text, "Me", false,
                        false, System.currentTimeMillis(), "", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
                return MessageSend.InFuture;
            }
            try {

                // A new packet is created for each send. It is saved under its own packet id
                // before sending, so the local row exists with that id even when the send then
                // throws.
                message = new Message();
                message.setBody(encodeHtml(text));
                message.setAck(isAckchat());
                saveMessage(text, "Me", false,
                        false, System.currentTimeMillis(), message.getPacketID(), false, ChatLog.LOG_NONE, false, null, isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                if (sc == null)
                    sc = app.getSmackChat(jabberid);
                // A secure send addresses the packet to the participant and uses send with the
                // securechat type. A plain send goes through sendMessage on the Smack chat.
                if (securedChat) {
                    message.setTo(sc.getParticipant());
                    message.setType(Message.Type.securechat);
                    sc.send(message);
                } else
                    sc.sendMessage(message);
                sendMessageFromMyDevice(true);
                return MessageSend.Success;
            } catch (Exception e) {
                e.printStackTrace();
                return MessageSend.Failed;
            }
        } else {
            // The offline path stores the raw text, whereas saveMessage(String) queues the
            // HTML-encoded text.
            offlineMessage(text, null);
            return MessageSend.InFuture;
        }
    }

    /**
     * A call notice carries the attribute call=1. It is saved as a voice-call row before sending,
     * and any failure is only printed.
     */
    @Override
    public void sendCallMessage(String text) {
        try {
            Message msg = new Message();
            msg.setBody(text);
            if (sc == null)
                sc = app.getSmackChat(jabberid);
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("call", "1");
            msg.setAttribute(attribute);
            saveVoiceCallMessage(text, msg.getPacketID(), "Me", false, System.currentTimeMillis(), ChatLog.LOG_NONE);
            sc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setExistPacketId points the packet at the original message. Only XMPPException is caught, so
     * other failures reach the caller.
     */
    private void sendEditCommand(String messageid, String newMessage, String replyid) {
        Message eMessage = new Message();
        eMessage.setExistPacketId(messageid);
        eMessage.setBody(newMessage);
        eMessage.setRid(replyid);
        try {
            if (sc == null)
                sc = app.getSmackChat(jabberid);
            // An empty body is a removal, as sendRemoveFile sends it. Only real edits reset the
            // row to LOCAL until a status update arrives; the reset comes before the send, so a
            // status that arrives at once is not overwritten.
            if (!newMessage.isEmpty()) {
                String where = "messageid= ?";
                String[] whereArgs = new String[]{messageid};
                ContentValues sv = new ContentValues();
                sv.put("status", MessageStatus.LOCAL.ordinal());
                dbAdapter.updateMessageStatus(where, whereArgs, sv);
            }
            sc.sendMessage(eMessage);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendEditMessage(String messageid, String newMessage, String messagetype, String true_message, MessageInfo messageinfo) {
        // isEmojiSupport is true when compareToCurrentVersion returns -1 for that version string.
        // Only then is an empty edit, which is a deletion, sent through the client's edit call,
        // whose result is checked.
        boolean isEmojiSupport = app.compareToCurrentVersion("1.9.40") == -1;
        if (newMessage.isEmpty() && isEmojiSupport) {
            Message eMessage = new Message();
            eMessage.setExistPacketId(messageid);
            eMessage.setBody(newMessage);
            eMessage.setRid(messagetype);
            eMessage.setType(Message.Type.chat);
            eMessage.setTo(getChatId());
            eMessage.setFrom(app.client.getUser());
            // On success the forwarded file is deleted and the edit is applied locally. On failure
            // only a warning is shown and the local row is kept.
            if (app.client.sendEditedMessage(eMessage).isSuccess()) {
                deleteForwardFileMessage(messagetype, messageid, true_message);
                editMessage(messageid, newMessage, false, ChatLog.LOG_NONE, messagetype);
            } else {
                showEditMessageWarningInfo(newMessage.isEmpty());
            }
        } else {
            // Non-empty edits, and empty ones when the flag is false, go through sendEditCommand.
            // The local row is edited right away, whatever happens to the send.
            String message = enCodeMessageFromJsonString(newMessage);
            sendEditCommand(messageid, message, messagetype);
            editMessage(messageid, newMessage, false, ChatLog.LOG_NONE, messagetype);
        }
    }

    /**
     * Kept for older callers. It passes till = 0.
     */
    @Override
    @Deprecated
    public void saveMessage(String body, String _from, boolean isyou, boolean loadmsg, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, Acknowledge ack) {
        saveMessage(body, _from, isyou, loadmsg, time, messageid, unread, chatlog, forward, ack, 0);
    }


    /**
     * Picks msgstatus and then inserts a text row. Calls that save this user's own sends pass
     * isyou = false with "Me", and received messages pass true and are stored as DISPLAYED.
     */
    public void saveMessage(String body, String _from, boolean isyou, boolean loadmsg, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, Acknowledge ack, long till) {
        long mtime = messageInfo.getTime();
        boolean isme = messageInfo.isYou();
        if (isyou) {
            msgstatus = status_displayed;
            if (unread)
                addUnreadMessageid(messageid);
        } else {
            // Outgoing rows from a log request get their status from what the app already knows.
            // Live outgoing rows start as LOCAL unless forwarded, in which case they are DISPLAYED
            // at once.
            if (chatlog != ChatLog.LOG_NONE) {
                if (chatlog == ChatLog.LOG_BOTTOM) {
                    // An empty, non-null last-displayed id marks every bottom-log row as
                    // displayed. Otherwise an id found in the displayed set becomes DISPLAYED and
                    // is removed from the set, so it is used once. Any other row becomes DELIVERD
                    // if the contact is online and DELIVERD_TO_SERVER if not.
                    if (app.getLastDisplayedMessageId() != null
                            && app.getLastDisplayedMessageId().isEmpty()) {
                        msgstatus = status_displayed;
                    } else {
                        if (app.isContainsDisplayedMessageid(messageid)) {
                            msgstatus = status_displayed;
                            app.removeDisplayedMessageid(messageid);
                        } else {
                            if (getPresenceType())
                                msgstatus = status_deliveredToClient;
                            else
                                msgstatus = status_delivered;
                        }
                    }
                } else
                    msgstatus = status_displayed;
            } else {
                if (forward)
                    msgstatus = status_displayed;
                else
                    msgstatus = status_local;
            }
        }
        // messageInfo still describes the previous row. Flipping its isYou for an outgoing message
        // makes isme true exactly when the new and previous rows have the same sender. For
        // example, a previous outgoing row gives isYou false, and a new outgoing message flips
        // that to true.
        if (!isyou)
            isme = !isme;
        // Same minute, as MyApplication.isMinuteSame reports it, plus same sender means the row is
        // inserted with its new-group flag false, which joins it to the previous row. Only the
        // new-group insert is wrapped in a try.
        if (MyApplication.isMinuteSame(time, mtime) && isme) {
            insertmessage(body, _from, time, isyou, loadmsg, false, messageid,
                    unread, msgstatus, forward, chatlog, ack, till);
        } else {
            try {
                insertmessage(body, _from, time, isyou, loadmsg, true, messageid,
                        unread, msgstatus, forward, chatlog, ack, till);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Live rows update the message-id bookkeeping and refresh the UI. Log rows are only
        // counted.
        if (chatlog == ChatLog.LOG_NONE) {
            // A received row updates the stored last message id only while the app's id collection
            // is empty and the row is not forwarded. An outgoing, non-SMS, non-forwarded id is
            // added to that collection.
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (!forward)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (!isyou && chatmode != ChatMode.SMS && !forward)
                app.addMessagid(messageid);
            updateMessageid(messageid);
            refresh();
        } else
            logCountProcess(isyou);
    }


    /**
     * Delegates with till = 0.
     */
    @Override
    public void saveMessage(String body, String _from, boolean isyou, boolean is_new, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, String messagetype, Acknowledge ack, boolean isFile) {
        saveMessage(body, _from, isyou, is_new, time, messageid, unread, chatlog, forward, messagetype, ack, isFile, 0L);
    }

    /**
     * Like the text save above, but it also dispatches on messagetype. Null and "5" are stored as
     * plain text and "4" as a poll; every other value means the body is JSON that is unpacked into
     * reply, forward, drive or file rows.
     */
    public void saveMessage(String body, String _from, boolean isyou, boolean is_new, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, String messagetype, Acknowledge ack, boolean isFile, long till) {
        long mtime = messageInfo.getTime();
        boolean isfromme = messageInfo.isYou();
        String filepath = "";
        String replymessagetype;
        long replymessagetime;
        String replyDisplayName;
        boolean replyFile = false;
        boolean isDriveFile = false;
        if (isyou) {
            msgstatus = status_displayed;
            if (unread)
                addUnreadMessageid(messageid);
            // Received messages that ask for acknowledgement are recorded so that they can be
            // acknowledged later.
            if (ack == Acknowledge.ACKNOWLEDGE)
                addAckmessageid(messageid);
        } else {
            if (chatlog != ChatLog.LOG_NONE) {
                if (chatlog == ChatLog.LOG_BOTTOM) {
                    // Bottom-log outgoing rows take their status from messageStatusFromMessageid.
                    // Unlike the older overload, that also checks the version.
                    msgstatus = (short) messageStatusFromMessageid(messageid).ordinal();
                } else
                    msgstatus = status_displayed;
            } else {
                if (forward)
                    msgstatus = status_displayed;
                else
                    msgstatus = status_local;
            }
        }
        if (!isyou)
            isfromme = !isfromme;
        // new_row is true when the row should join the previous group, so every insert below gets
        // !new_row as its new-group flag.
        boolean new_row = MyApplication.isMinuteSame(time, mtime) && isfromme;
        if (messagetype == null || messagetype.equals("5")) {
            insertmessage(body, _from, time, isyou, is_new, !new_row, messageid,
                    unread, msgstatus, forward, chatlog, ack, till);
        } else if (messagetype.equals("4")) {
            insertReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                    unread, msgstatus, forward, chatlog, MessageType.MESSAGE_POLL, "", "", "", 0, ack, null, null, till);
        } else {
            // The JSON must have IsFile, Date and Message keys. A missing IsFile throws here, and
            // Date must parse as a long.
            HashMap<String, String> msg_info = Chat.parseJSonMessage(body);
            // the raw JSON body is kept for forwarded messages
            String jsonBody = body;
            replymessagetype = msg_info.get("ParentMessage");
            replyDisplayName = msg_info.get("Displayname");
            replyFile = msg_info.get("IsFile").equals("1");
            replymessagetime = Long.parseLong(msg_info.get("Date"));
            body = msg_info.get("Message");
            // Forwarded drive files are stored with their drive keys. Forwarded plain files become
            // two rows: the reply row and a file row.
            if (messagetype.equals(MyApplication.SYMBOL_FORWARD)) {
                isDriveFile = msg_info.get("IsDriveFile").equals("1");
                if (isDriveFile) {
                    String hash = msg_info.get("FileHash");
                    String parent_key = msg_info.get("ParentKey");
                    String fileid = msg_info.get("FileID");
                    String rid = messagetype;
                    insertDriveMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                            unread, msgstatus, forward, chatlog, MessageType.MESSAGE_FORWARD, replyDisplayName, replymessagetype, rid,
                            replymessagetime, ack, fileid, jsonBody, parent_key, hash, till);
                } else {
                    if (replyFile) {
                        insertReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                                unread, msgstatus, forward, chatlog, MessageType.MESSAGE_FORWARD, replyDisplayName, replymessagetype, messagetype,
                                replymessagetime, ack, null, jsonBody, till);
                        time = time + 1;
                        String fileMessageid = messageid + "@" + replymessagetype;
                        FileStatus status = FileStatus.Canceled;
                        String childMessage = msg_info.get("ChildMessage");
                        String filehash = msg_info.get("FileHash");
                        String parent_key = msg_info.get("ParentKey");
                        String fileid = msg_info.get("FileID");
                        boolean download = false;
                        // A live outgoing forward already has the file, so it is marked Successful
                        // with the local path found by its hash. Any other case points at the
                        // received-files folder, starts as Canceled and needs a download.
                        if (!isyou && chatlog == ChatLog.LOG_NONE) {
                            status = FileStatus.Successful;
                            filepath = dbAdapter.getFilePath(filehash);
                        } else {
                            filepath = app.getReceivedFilePath() + File.separator + replymessagetype;
                            download = true;
                        }
                        saveFileInfo(_from, replymessagetype, filepath, "", fileMessageid, time, isyou,
                                false, !new_row, (short) status.ordinal(), chatlog, MessageStatus.DISPLAYED, replyDisplayName,
                                replymessagetype, messagetype, replymessagetime, fileid, filehash, parent_key, childMessage);
                        // The parent's time is formatted as an English-locale ISO date. isFile
                        // always triggers a download; otherwise only a live received file does,
                        // and only when fileSavedInServer is set.
                        if (download) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            String dateString = sdf.format(replymessagetime);
                            if (isFile)
                                sendDownloadRequest(fileMessageid, replymessagetype, dateString, messagetype, fileid, filehash, parent_key, null, getName(), isyou);
                            else if (isyou && app.fileSavedInServer) {
                                if (chatlog == ChatLog.LOG_NONE)
                                    sendDownloadRequest(fileMessageid, replymessagetype, dateString, messagetype, fileid, filehash, parent_key, null, getName(), isyou);
                            }
                        }
                    } else {
                        insertReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                                unread, msgstatus, forward, chatlog, MessageType.MESSAGE_FORWARD, replyDisplayName, replymessagetype, messagetype,
                                replymessagetime, ack, null, jsonBody, till);
                    }
                }
            } else if (messagetype.equals("2"))//[VideoConference]
            {
                String fileid = msg_info.get("FileID");
                insertReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                        unread, msgstatus, forward, chatlog, MessageType.MESSAGE_VIDEO_CONFERENCE, replyDisplayName, replymessagetype, messagetype,
                        replymessagetime, ack, fileid, null, till);
            } else if (messagetype.equals("3"))//DriveFile
            {
                insertFileReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                        unread, msgstatus, forward, chatlog, replyDisplayName, replymessagetype, messagetype,
                        replymessagetime, ack, MessageType.MESSAGE_DRIVE, false, filepath, till);
            } else {
                // A reply to a file takes its path from ParentMessage for drive files, or looks it
                // up by the rid hash. If that lookup returns null it falls back to ParentMessage.
                if (replyFile) {
                    isDriveFile = msg_info.get("IsDriveFile").equals("1");
                    filepath = isDriveFile ? replymessagetype : dbAdapter.getFilePath(messagetype);
                    if (filepath == null)
                        filepath = replymessagetype;
                    insertFileReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                            unread, msgstatus, forward, chatlog, replyDisplayName, filepath, messagetype,
                            replymessagetime, ack, isDriveFile, till);
                } else {
                    insertReplyMessage(body, _from, time, isyou, is_new, !new_row, messageid,
                            unread, msgstatus, forward, chatlog, MessageType.MESSAGE_REPLY, replyDisplayName, replymessagetype, messagetype,
                            replymessagetime, ack, null, null, till);
                }
            }
        }
        // Secured chats skip all message-id bookkeeping but still refresh. Outgoing ids are also
        // recorded as sent ids for updateSentMessageidsToDisplayed.
        if (chatlog == ChatLog.LOG_NONE) {
            if (!isSecuredChat()) {
                if (isyou && app.isMessageidCollectionEmpty()) {
                    if (!forward)
                        dbAdapter.updateLastMessageid(messageid);
                } else if (!isyou && chatmode != ChatMode.SMS && !forward) {
                    app.addMessagid(messageid);
                    addSentMessageid(messageid);
                }
                updateMessageid(messageid);
            }
            refresh();
        } else
            logCountProcess(isyou);
    }


    /**
     * Voice-call rows always start a new group with status DELIVERD_TO_SERVER. Only live rows
     * update ids and refresh, and log rows here are not counted.
     */
    @Override
    public void saveVoiceCallMessage(String body, String messageid, String _from, boolean isMe, long time, ChatLog chatlog) {
        insertmessage(body, _from,
                time, MessageType.MESSAGE_VOICECALL, isMe, false, true,
                messageid, false, status_delivered, false, chatlog, Acknowledge.NONE);
        if (chatlog == ChatLog.LOG_NONE) {
            updateMessageid(messageid);
            refresh();
        }
    }

    /**
     * Uses the same status rules as the text save, except that a bottom-log row not in the
     * displayed set always becomes DELIVERD_TO_SERVER, whatever the presence.
     */
    @Deprecated
    public void saveReplyMessage(String body, String _from, boolean isyou, boolean is_new, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, String server_messageid, String display_name, String replymessageid, long replymessagetime) {
        long mtime = messageInfo.getTime();
        boolean isfromme = messageInfo.isYou();
        if (isyou) {
            msgstatus = status_displayed;
            if (unread)
                addUnreadMessageid(messageid);
        } else {
            if (chatlog != ChatLog.LOG_NONE) {
                if (chatlog == ChatLog.LOG_BOTTOM) {
                    if (app.getLastDisplayedMessageId() != null
                            && app.getLastDisplayedMessageId().isEmpty()) {
                        msgstatus = status_displayed;
                    } else {
                        if (app.isContainsDisplayedMessageid(messageid)) {
                            msgstatus = status_displayed;
                            app.removeDisplayedMessageid(messageid);
                        } else
                            msgstatus = status_delivered;
                    }
                } else
                    msgstatus = status_displayed;
            } else {
                if (forward)
                    msgstatus = status_displayed;
                else
                    msgstatus = status_local;
            }
        }
        if (!isyou)
            isfromme = !isfromme;
        if (MyApplication.isMinuteSame(time, mtime) && isfromme) {
            insertReplyMessage(body, _from, time, isyou, is_new, false, messageid,
                    unread, msgstatus, forward, chatlog, MessageType.MESSAGE_REPLY, server_messageid, display_name, replymessageid, replymessagetime, Acknowledge.NONE, null, null, 0);
        } else {
            try {
                insertReplyMessage(body, _from, time, isyou, is_new, true, messageid,
                        unread, msgstatus, forward, chatlog, MessageType.MESSAGE_REPLY, server_messageid, display_name, replymessageid, replymessagetime, Acknowledge.NONE, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chatlog == ChatLog.LOG_NONE) {
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (!forward)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (!isyou && chatmode != ChatMode.SMS && !forward)
                app.addMessagid(messageid);
            updateMessageid(messageid);
            refresh();
        } else
            logCountProcess(isyou);
    }

    /**
     * Mirrors saveReplyMessage for replies to files and drive items, and passes ack and isFile
     * through to the file-reply insert.
     */
    private void saveFileReplyMessage(String body, String _from, boolean isyou, boolean is_new, long time, String messageid, boolean unread, ChatLog chatlog, boolean forward, String server_messageid, String display_name, String replymessageid, long replymessagetime, Acknowledge ack, boolean isFile) {
        long mtime = messageInfo.getTime();
        boolean isfromme = messageInfo.isYou();
        if (isyou) {
            msgstatus = status_displayed;
            if (unread)
                addUnreadMessageid(messageid);
        } else {
            if (chatlog != ChatLog.LOG_NONE) {
                if (chatlog == ChatLog.LOG_BOTTOM) {
                    if (app.getLastDisplayedMessageId() != null
                            && app.getLastDisplayedMessageId().isEmpty()) {
                        msgstatus = status_displayed;
                    } else {
                        if (app.isContainsDisplayedMessageid(messageid)) {
                            msgstatus = status_displayed;
                            app.removeDisplayedMessageid(messageid);
                        } else
                            msgstatus = status_delivered;
                    }
                } else
                    msgstatus = status_displayed;
            } else {
                if (forward)
                    msgstatus = status_displayed;
                else
                    msgstatus = status_local;
            }
        }
        if (!isyou)
            isfromme = !isfromme;
        if (MyApplication.isMinuteSame(time, mtime) && isfromme) {
            insertFileReplyMessage(body, _from, time, isyou, is_new, false, messageid,
                    unread, msgstatus, forward, chatlog, server_messageid, display_name, replymessageid, replymessagetime, ack, isFile, 0L);
        } else {
            try {
                insertFileReplyMessage(body, _from, time, isyou, is_new, true, messageid,
                        unread, msgstatus, forward, chatlog, server_messageid, display_name, replymessageid, replymessagetime, ack, isFile, 0L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chatlog == ChatLog.LOG_NONE) {
            if (isyou && app.isMessageidCollectionEmpty()) {
                if (!forward)
                    dbAdapter.updateLastMessageid(messageid);
            } else if (!isyou && chatmode != ChatMode.SMS && !forward)
                app.addMessagid(messageid);
            updateMessageid(messageid);
            refresh();
        } else
            logCountProcess(isyou);
    }


    /**
     * Delegates with till = 0.
     */
    @Override
    public void saveFileInfo(String _from, String fileName, String filepath, String filehash, String messageid, long time, boolean read, boolean unread, short transferstatus, ChatLog chatlog, String display_name, String replymessage_id) {
        saveFileInfo(_from, fileName, filepath, filehash, messageid, time, read, unread, transferstatus, chatlog, display_name, replymessage_id, 0L);
    }

    @Override
    public void saveFileInfo(String _from, String fileName, String filepath, String filehash, String messageid, long time, boolean read, boolean unread, short transferstatus, ChatLog chatlog, String display_name, String replymessage_id, long till) {
        // The base class writes the row first. A log row that is not unread is only counted, using
        // read as its direction.
        super.saveFileInfo(_from, fileName, filepath, filehash, messageid, time, read, unread, transferstatus, chatlog, display_name, replymessage_id, till);
        if (chatlog != ChatLog.LOG_NONE && !unread) {
            logCountProcess(read);
            return;
        }
        // read marks a received file: it extends the app timer and records the id as unread if
        // asked.
        if (read) {
            app.expandTimer();
            if (unread)
                addUnreadMessageid(messageid);
        }
        // The last message id moves only while a log request is in progress, the file was received
        // and the app's id collection is empty.
        if (app.client != null && app.client.isLogrequested()
                && read && app.isMessageidCollectionEmpty())
            dbAdapter.updateLastMessageid(messageid);
        updateMessageid(messageid);
    }

    /**
     * Uses one of three refresh routes: the app-level broadcast for this user's own chat, the
     * attached listener, or, with no listener, an unread bump plus chat-list broadcasts.
     */
    @Override
    protected void refresh() {
        if (ismychat)
            app.sendRefreshMessageBroadcast();
        else {
            if (listener != null)
                listener.refreshlist(runnable_refresh);
            else {
                // The unread count grows only on the no-listener route, when the latest row is
                // unread.
                if (messageInfo.isUnread()) {
                    setUnreadMessageCount((short) (getUnreadMessageCount() + 1));
                    app.sendUnReadWindowBroadcast();
                }
                app.sendRefreshChatsBroadcast();
            }
        }
        // Counts received rows that ask for acknowledgement, whichever refresh route was taken.
        if (messageInfo.getAcknowledge() == Acknowledge.ACKNOWLEDGE && messageInfo.isYou()) {
            setAckmessagecount((short) (getAckmessagecount() + 1));
        }
    }

    @Override
    public void editMessage(String messageid, String newMessage, boolean forward, ChatLog chatlog, String replyid) {
        String message;
        // Reply edits carry structured text, and element 4 of parseMessage is the displayed text.
        // An empty result, or an empty edit, removes the row.
        if (replyid != null && !newMessage.isEmpty()) {
            message = Chat.parseMessage(newMessage).get(4);
        } else {
            message = newMessage;
        }
        if (message.equalsIgnoreCase(""))
            removeMessage(messageid);
        else {
            // The stored text is prefixed with the edit symbol and marked EDITED. When no row
            // matches, the edit is inserted as a new unread, displayed row.
            if (updateMessage(MyApplication.SYMBOL_EDIT + " " + message, messageid, (short) MessageMode.EDITED.ordinal()) == 0)
                insertmessage(message, getName(), System.currentTimeMillis(),
                        forward, false, true,
                        messageid, true, status_displayed, false, chatlog, Acknowledge.NONE, 0L);
        }
        // A popup is shown only when the edited row is the latest one, and it is received,
        // forwarded and live.
        if (messageInfo.getMessageid() != null && messageInfo.getMessageid().equals(messageid)) {
            if (messageInfo.isYou() && forward && chatlog == ChatLog.LOG_NONE)
                OutputNotification.getInstance().showPopupDilaog(getName(),
                        getName(), messageInfo.getMessage(), messageInfo.getMessageid(), getChatId(), ChatType.SINGLE_CHAT.ordinal(), MessageType.MESSAGE.ordinal());
        }
        if (listener != null)
            listener.refreshlist(runnable_refresh);
        else if (forward)
            app.sendRefreshChatsBroadcast();
    }

    public boolean isOnline() {
        return presencetype;
    }

    public void updateInfo() {
        requestInfo();
    }

    /**
     * Runs on its own thread. The listener renames the chat, saves any avatar under the bare user
     * name and sends refresh broadcasts.
     */
    private void requestInfo() {
        new Thread() {
            @Override
            public void run() {
                VCard vCard = new VCard(new VCardListener() {
                    private Intent intent = null;
                    private ContentValues values = null;

                    @Override
                    public void vCardreceived(VCard vCard) {
                        SingleChat.this.setName(vCard.getNickName());
                        byte[] photo = vCard.getAvatar();
                        if (photo != null) {
                            app.saveAvatar(StringUtils.parseName(getChatId()), photo);
                        }
                        intent = new Intent();
                        intent.setAction("ChatListRefresh");
                        app.sendBroadcast(intent);
                        values = new ContentValues();
                        values.put("title", vCard.getNickName());
                        // Only rows whose title still equals the raw chat id are renamed, so
                        // titles already set are kept.
                        dbAdapter.updateMessage(values, "jabberid = ? and title = ?", new String[]{getChatId(), getChatId()});
                        intent.setAction("Message Refresh");
                        app.sendBroadcast(intent);
                        // The photo and name broadcasts go out only when this contact is the
                        // active member. The same intent is relabelled for each broadcast.
                        if (getChatId() != null && getChatId().equals(app.getActiveMemeber())) {
                            intent.setAction("UpdatePhoto");
                            app.sendBroadcast(intent);
                            intent.setAction("UpateName");
                            app.sendBroadcast(intent);
                        }
                    }
                });
                // These field names are handed to VCard.setFilter before loading. Load failures
                // are only printed.
                ArrayList<String> filter = new ArrayList<String>();
                filter.add("GROUPNAME");
                filter.add("EMAIL");
                filter.add("MOBILE_PHONE");
                filter.add("GENDER");
                filter.add("HOSTIP");
                filter.add("HOSTNAME");
                filter.add("PHOTOKEY");
                filter.add("USERNAME");
                vCard.setFilter(filter);
                try {
                    vCard.load(app.client.getConnection(), getChatId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * While authenticated it broadcasts the displayed-status intent built in init. Otherwise it
     * marks this contact's delivered-table rows as read on a background thread.
     */
    @Override
    public void sendDisplayedStatus() {
        if (app.client != null && app.client.isAuthenticated())
            app.sendBroadcast(intent_status);
        else {
            new Thread() {
                public void run() {
                    ContentValues sv = new ContentValues();
                    sv.put("readed", true);
                    String where = "jabberid=?";
                    String[] whereArgs = {jabberid};
                    dbAdapter.updateDeliveredTable(sv, where, whereArgs);
                }
            }.start();
        }
    }

    /**
     * Sends a chat packet with a MessageEvent that has acknowledged set, whose packet id names the
     * acknowledged message. When not authenticated it shows an alert and returns false.
     */
    @Override
    public boolean sendAcknowledged(String messageid) {
        if (app.client != null && app.client.isAuthenticated()) {
            MessageEvent me = new MessageEvent();
            me.setAcknowledged(true);
            me.setPacketID(messageid);
            Message msg = new Message(jabberid);
            msg.setType(Message.Type.chat);
            msg.addExtension(me);
            app.client.getConnection().sendPacket(msg);
            return true;
        } else
            sendMessageBoxAlertToUser("Unable to send acknowledge!");
        return false;
    }

    /**
     * The checks run in order and return early: no client or not authenticated gives FAILED_1; no
     * server copy with the contact offline gives FAILED_2; a request already pending for
     * parent_key gives NONE.
     */
    @Override
    public Result sendDownloadRequest(String parent_key, String messageid, String date, String rid, String fileid, String filehash, String pKey, String rSid, String dname, boolean server) {
        if (app.client == null)
            return Result.FAILED_1;
        if (!app.client.isAuthenticated())
            return Result.FAILED_1;
        if (!app.fileSavedInServer && !getPresenceType())
            return Result.FAILED_2;
        if (app.isDownloadRequested(parent_key))
            return Result.NONE;
        try {
            String hash = parent_key;
            Message fileMessage = new Message(getChatId(), Message.Type.custom);
            fileMessage.setFrom(dbAdapter.myjabberid);
            fileMessage.setMt("5");
            fileMessage.setCmd("66");
            fileMessage.setFileName(messageid);
            fileMessage.setDt(date);
            fileMessage.setPacketID("ID_NOT_AVAILABLE");
            HashMap<String, String> attribute = new HashMap<String, String>();
            if (rid == null) {
                fileMessage.setHash(hash);
            } else {
                fileMessage.setHash(filehash);
                fileMessage.setPacketID(parent_key.split("@")[0]);
                attribute.put("rid", rid);
                attribute.put("pkey", pKey);
                attribute.put("fileid", fileid);
            }
            // Remote-server attributes are added only when server is set and the app accepts rSid.
            if (server && app.isRemoteServerIdValid(rSid)) {
                attribute.put("rsid", rSid);
                attribute.put("dname", dname);
            }
            fileMessage.setAttribute(attribute);
            app.client.getConnection().sendPacket(fileMessage);
            final String k = parent_key;
            // The pending request is keyed by parent_key with a 30 * 1000 ms timer, which is what
            // makes isDownloadRequested return NONE for repeats. Exceptions fall through to NONE.
            app.addDownloadRequest(k, new RequestTimer(new DownloadTimerTask(app, k), 30 * 1000));
            return Result.SUCCESSFUL;
        } catch (Exception e) {

        }
        return Result.NONE;
    }

    /**
     * An offline contact or an unauthenticated client gets an alert instead. The packet is sent
     * before the row is saved, so a send that throws leaves no row, and errors are swallowed.
     */
    @Override
    public void sendBuzz() {
        if (!getPresenceType())
            sendMessageBoxAlertToUser(app.msg_unable_sendbuzz);
        else {
            if (!app.client.isAuthenticated())
                sendMessageBoxAlertToUser(app.msg_unable_sendbuzz);
            else {
                try {
                    msg_buzz = new Message(getChatId(), Message.Type.chat);
                    msg_buzz.setFrom(dbAdapter.myjabberid);
                    msg_buzz.setBody("BUZZ!");
                    msg_buzz.setBuzz(true);
                    app.client.getConnection().sendPacket(msg_buzz);
                    // forward = true makes the saved row DISPLAYED at once, and because the row is
                    // outgoing and forwarded, its id is not added to the app's collection.
                    saveMessage("BUZZ!", "Me", false,
                            false, System.currentTimeMillis(), msg_buzz.getPacketID(), false, ChatLog.LOG_NONE, true, Acknowledge.NONE);
                    OutputNotification.getInstance().vibrate();
                    msg_buzz = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends a chat packet with no body, and only while the contact is online and the client is
     * authenticated.
     */
    @Override
    public void sendTypingMessage() {
        try {
            if (!getPresenceType())
                return;
            if (app.client.isAuthenticated()) {
                Message msg = new Message(getChatId(), Message.Type.chat);
                msg.setFrom(dbAdapter.myjabberid);
                app.client.getConnection().sendPacket(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when saving without sending: SMS goes out through the SMS path, and anything else is
     * HTML-encoded and queued as an offline message.
     */
    @Override
    public void saveMessage(String text) {
        if (chatmode == ChatMode.SMS) {
            app.sendSms(getMobileNumber(), MyInfo.getName(), text);
            saveMessage(text, "Me", false,
                    false, System.currentTimeMillis(), "", false, ChatLog.LOG_NONE, false, null, Acknowledge.NONE, false);
        } else
            offlineMessage(encodeHtml(text), null);
    }

    /**
     * Writes the same offline-queue columns as offlineMessage, but with a rowid from the caller
     * and without saving a message row.
     */
    private void insertOfflineMessages(String message, long rowid, String messageId, String replyId) {
        values_offlinemessage.clear();
        values_offlinemessage.put("_from", dbAdapter.myjabberid);
        values_offlinemessage.put("_to", getChatId());
        values_offlinemessage.put("message", message);
        values_offlinemessage.put("rowid", rowid);
        values_offlinemessage.put("messageid", messageId);
        values_offlinemessage.put("rid", replyId);
        dbAdapter.insertOfflineMessage(values_offlinemessage);
    }


    /**
     * Sends a reply as a JSON body {"UsersMessages":[quoted item], "Message": encoded body}. The
     * type is securechat or chat depending on the secure flag, and the rid is the quoted item's
     * id, or the file hash for files.
     */
    @Override
    public void sendReplyMessage(String body, DataInfo replyInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (replyInfo instanceof MessageInfo) {
            // This local variable hides the messageInfo field. The field is reached through
            // this.messageInfo below.
            MessageInfo messageInfo = (MessageInfo) replyInfo;
            Message msg = new Message();
            msg.setTo(getChatId());
            if (isSecuredChat())
                msg.setType(Message.Type.securechat);
            else
                msg.setType(Message.Type.chat);
            msg.setRid(messageInfo.getMessageid());
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());

            // A drive quote carries an empty Displayname and the item's pMessage, and is flagged
            // as both a file and a drive file. Errors in this branch are swallowed.
            if (messageInfo.getType() == MessageType.MESSAGE_DRIVE) {
                try {
                    String dateString = sdf.format(messageInfo.getTime());
                    org.json.JSONObject json = new org.json.JSONObject();
                    json.put("Displayname", "");
                    json.put("Date", dateString);
                    json.put("Message", messageInfo.getpMessage());
                    json.put("IsFile", "1");
                    json.put("IsDriveFile", "1");
                    org.json.JSONArray jsarr = new org.json.JSONArray();
                    jsarr.put(json);
                    org.json.JSONObject jobj = new org.json.JSONObject();
                    jobj.put("UsersMessages", jsarr);
                    jobj.put("Message", encodeHtml(body));
                    String jsonString = jobj.toString();
                    msg.setBody(jsonString);
                    saveFileReplyMessage(body, "Me", false,
                            false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE, false, messageInfo.getpName(), messageInfo.getpMessage(), messageInfo.getMessageid(), messageInfo.getTime(), isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, true);
                    // The reply is saved before the connection check, so it shows locally either
                    // way. Without a connection it is queued with the reply row's id.
                    if (app.client.getConnection().isAuthenticated()) {
                        if (sc == null)
                            sc = app.getSmackChat(jabberid);
                        sc.send(msg);
                        sendMessageFromMyDevice(true);
                    } else {
                        // this.messageInfo is the row just saved, so the queued entry points at
                        // the local reply row.
                        insertOfflineMessages(jsonString, this.messageInfo.getId(), msg.getPacketID(), msg.getRid());
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    String dateString = sdf.format(messageInfo.getTime());
                    org.json.JSONObject json = new org.json.JSONObject();
                    json.put("Displayname", messageInfo.getFullName());
                    json.put("Date", dateString);
                    json.put("Message", encodeHtml(app.clearSymbol(messageInfo.getMessage())));
                    json.put("IsFile", "0");
                    org.json.JSONArray jsarr = new org.json.JSONArray();
                    jsarr.put(json);
                    org.json.JSONObject jobj = new org.json.JSONObject();
                    jobj.put("UsersMessages", jsarr);
                    jobj.put("Message", encodeHtml(body));
                    String jsonString = jobj.toString();
                    msg.setBody(jsonString);
                    // Here the row is saved only on the authenticated path, because offlineMessage
                    // saves its own row before queuing.
                    if (app.client.isAuthenticated()) {
                        saveMessage(jsonString, "Me", false,
                                false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE, false, messageInfo.getMessageid(), isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                        if (sc == null)
                            sc = app.getSmackChat(jabberid);
                        sc.send(msg);
                        sendMessageFromMyDevice(true);
                    } else {
                        offlineMessage(jsonString, msg.getRid());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any DataInfo that is not a MessageInfo is cast to FileInfo. The quote names the
            // file, and the body is encoded before it is both saved and sent.
            FileInfo fileInfo = (FileInfo) replyInfo;
            Message msg = new Message();
            msg.setTo(getChatId());
            msg.setRid(fileInfo.hash);
            msg.setFrom(dbAdapter.myjabberid);
            msg.setAck(isAckchat());
            if (isSecuredChat())
                msg.setType(Message.Type.securechat);
            else
                msg.setType(Message.Type.chat);
            try {
                body = encodeHtml(body);
                String dateString = sdf.format(fileInfo.date);
                org.json.JSONObject json = new org.json.JSONObject();
                json.put("Displayname", fileInfo.getFullName());
                json.put("Date", dateString);
                json.put("Message", fileInfo.filename);
                json.put("IsFile", "1");
                org.json.JSONArray jsonarr = new org.json.JSONArray();
                jsonarr.put(json);
                org.json.JSONObject jsonobject = new org.json.JSONObject();
                jsonobject.put("UsersMessages", jsonarr);
                jsonobject.put("Message", body);
                String jsonString = jsonobject.toString();
                msg.setBody(jsonString);
                saveFileReplyMessage(body, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE, false, fileInfo.getName(), fileInfo.filepath, fileInfo.hash, fileInfo.date, isAckchat() ? Acknowledge.ACKNOWLEDGE : Acknowledge.NONE, false);
                if (app.client.getConnection().isAuthenticated()) {
                    if (sc == null)
                        sc = app.getSmackChat(jabberid);
                    sc.send(msg);
                    sendMessageFromMyDevice(true);
                } else {
                    values_offlinemessage.clear();
                    values_offlinemessage.put("_from", dbAdapter.myjabberid);
                    values_offlinemessage.put("_to", getChatId());
                    values_offlinemessage.put("message", msg.getBody());
                    // No local variable hides the field here, so messageInfo is the reply row just
                    // saved by saveFileReplyMessage.
                    values_offlinemessage.put("rowid", messageInfo.getId());
                    values_offlinemessage.put("messageid", msg.getPacketID());
                    values_offlinemessage.put("rid", msg.getRid());
                    dbAdapter.insertOfflineMessage(values_offlinemessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards are tagged with rid "1" and saved with messagetype "1" before sending. When not
     * authenticated they are queued with rid "1".
     */
    @Override
    public void sendForwardMessage(String text) {
        try {
            Message msg = new Message();
            msg.setBody(text);
            msg.setRid("1");
            if (app.client.isAuthenticated()) {
                saveMessage(text, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE, false, "1", Acknowledge.NONE, false);
                if (sc == null)
                    sc = app.getSmackChat(jabberid);
                if (securedChat) {
                    msg.setTo(sc.getParticipant());
                    msg.setType(Message.Type.securechat);
                    sc.send(msg);
                } else
                    sc.sendMessage(msg);
                sendMessageFromMyDevice(true);
            } else
                offlineMessage(text, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every id collected by addSentMessageid is stamped DISPLAYED with the current time in one
     * update. The collection is emptied first.
     */
    @Override
    public void updateSentMessageidsToDisplayed() {
        ContentValues values = new ContentValues();
        values.put("statusdate", System.currentTimeMillis());
        values.put("status", status_displayed);
        String[] sentMessageids = getAllSentMessageid();
        removeAllSentMessageid();
        // One placeholder is added per id, with commas between them: three ids give "?,?,?", and
        // the loop skips the comma after the last one.
        short length = (short) (sentMessageids.length - 1);
        StringBuilder whereClause = new StringBuilder();
        for (short i = 0; i <= length; i++) {
            whereClause.append("?");
            if (i == length)
                continue;
            whereClause.append(",");
        }
        dbAdapter.updateMessage(values, "messageid in (" + whereClause + ")", sentMessageids);
    }

    /**
     * Runs on a background thread. It reads the status and direction of the latest row and brings
     * the earlier outgoing rows into line with it.
     */
    public void messagestatusValidationandUpdation() {
        new Thread() {
            public void run() {
                try {
                    boolean isyou = false;
                    short status = (short) MessageStatus.NONE.ordinal();
                    Cursor rs = dbAdapter.getLastMessagedetail(getChatId(), new String[]{"status", "isyou"});
                    // With no rows the defaults stay as isyou false and status NONE, which takes
                    // the first branch and updates nothing.
                    if (rs.moveToFirst()) {
                        status = rs.getShort(0);
                        isyou = rs.getShort(1) != 0;
                    }
                    rs.close();
                    // When the latest row is outgoing and DELIVERD, the outgoing rows still at
                    // DELIVERD_TO_SERVER are raised to DELIVERD. Other non-displayed states change
                    // nothing.
                    if (!isyou && status != MessageStatus.DISPLAYED.ordinal()) {
                        if (status == MessageStatus.DELIVERD.ordinal()) {
                            ContentValues values = new ContentValues();
                            values.put("status", MessageStatus.DELIVERD.ordinal());
                            String where = "isyou = ? and jabberid = ? and status = ?";
                            String[] whereArgs = {"0", getChatId(), "" + MessageStatus.DELIVERD_TO_SERVER.ordinal()};
                            if (dbAdapter.updateMessage(values, where, whereArgs) != 0)
                                refreshMessage();
                        }
                    } else {
                        // When the latest row is received, or is outgoing and DISPLAYED, every
                        // outgoing row except LOCAL and DISPLAYED is marked DISPLAYED. The view
                        // refreshes only if some row changed.
                        ContentValues values = new ContentValues();
                        values.put("status", MessageStatus.DISPLAYED.ordinal());
                        String where = "isyou = ? and jabberid = ? and status != ? and status != ? ";
                        String[] whereArgs = {"0", getChatId(), "" + MessageStatus.LOCAL.ordinal(), "" + MessageStatus.DISPLAYED.ordinal()};
                        if (dbAdapter.updateMessage(values, where, whereArgs) != 0)
                            refreshMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Broadcasts a refresh that keeps the scroll position, and only for the active chat.
     */
    private void refreshMessage() {
        if (isActiveChat())
            app.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }

    /**
     * The order matters. An id in the displayed set wins and is removed from the set. Then, when
     * compareToCurrentVersion("1.5.0") is not -1, an empty last-displayed id means displayed.
     * Otherwise presence decides between DELIVERD and DELIVERD_TO_SERVER.
     */
    protected MessageStatus messageStatusFromMessageid(String messageid) {
        if (app.isContainsDisplayedMessageid(messageid)) {
            MessageStatus status = MessageStatus.DISPLAYED;
            app.removeDisplayedMessageid(messageid);
            return status;
        }
        if (app.compareToCurrentVersion("1.5.0") != -1) {
            if (app.getLastDisplayedMessageId() != null && app.getLastDisplayedMessageId().isEmpty()) {
                return MessageStatus.DISPLAYED;
            }
        }
        if (getPresenceType())
            return MessageStatus.DELIVERD;
        return MessageStatus.DELIVERD_TO_SERVER;
    }

    /**
     * Sends an empty-body edit for the id, then removes the file row locally and refreshes the
     * listener if one is attached.
     */
    @Override
    public void sendRemoveFile(String messageid) {
        sendEditCommand(messageid, "", null);
        removeFileMessage(messageid);
        if (listener != null) {
            listener.refreshlist(runnable_refresh);
        }
    }

    /**
     * Does nothing unless authenticated. On a background thread it re-sends this chat's outgoing
     * plain-text rows that are still LOCAL.
     */
    @Override
    public void retryPendingLocalMessages() {
        if (!app.client.isAuthenticated())
            return;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String[] getcolumns = {"messageid", "message",
                            "jabberid", "mode"
                    };
                    String where = "isyou = ? and messagetype = ? and chattype = ? and status = ? and jabberid = ?";
                    String[] whereargs = {"0", "" + MessageType.MESSAGE.ordinal(), "" + ChatType.SINGLE_CHAT.ordinal(), "" + MessageStatus.LOCAL.ordinal(), getChatId()};
                    Cursor rs_localmessages = dbAdapter.getMessages(getcolumns, where, whereargs);
                    if (rs_localmessages.moveToFirst()) {
                        XMPPConnection connection = app.client.getConnection();
                        do {
                            String encrytedmessageid = rs_localmessages.getString(0);
                            String message = rs_localmessages.getString(1);
                            String jabber_id = rs_localmessages.getString(2);
                            int mode = rs_localmessages.getInt(3);
                            // Only rows in mode NONE are re-sent; rows whose mode shows an edit
                            // are left as they are. Each resend reuses the stored messageid as its
                            // packet id and sets the retry flag.
                            if (mode == MessageMode.NONE.ordinal()) {
                                Message m = new Message(jabber_id, Message.Type.chat);
                                m.setPacketID(encrytedmessageid);
                                m.setBody(message);
                                m.setRetry(true);
                                try {
                                    // A failure on one packet is ignored so the loop goes on to
                                    // the next row. An IllegalArgumentException from the query
                                    // ends the retry quietly.
                                    connection.sendPacket(m);
                                } catch (Exception e) {
                                }
                            }

                        } while (rs_localmessages.moveToNext());
                    }
                    rs_localmessages.close();
                } catch (IllegalArgumentException e) {
                }
            }
        }).start();
    }


    /**
     * The bare user name of the chat id, for example "user" for "user@host/res".
     */
    public String getUserid() {
        return StringUtils.parseName(getChatId());
    }

    /**
     * Sends a custom packet with C=1, the call key and this chat's name as sname, directly on the
     * connection. It does not cancel the call on other devices.
     */
    @Override
    public void disconnectVoiceCall(String key, String message, int errorcode) {
        try {
            Message msg = new Message();
            msg.setType(Message.Type.custom);
            msg.setTo(getChatId());
            msg.setMt("2");
            msg.setCmd("56");
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("C", "1");
            attribute.put("K", key);
            attribute.put("sname", getName());
            msg.setAttribute(attribute);
            app.client.getConnection().sendPacket(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends A=0 for the call key through the client and then cancels the call on this user's other
     * devices.
     */
    @Override
    public void rejectVoiceCall(String key, String message) {
        try {
            Message msg = new Message();
            msg.setType(Message.Type.custom);
            msg.setTo(getChatId());
            msg.setMt("2");
            msg.setCmd("56");
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("A", "0");
            attribute.put("K", key);
            msg.setAttribute(attribute);
            app.client.sendPacket(msg);
            app.client.cancelVoiceInMyOtherDevice(key, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as rejectVoiceCall but with A=1, and the call on other devices is also cancelled.
     */
    @Override
    public void acceptVoiceCall(String key, String message) {
        try {
            Message msg = new Message();
            msg.setType(Message.Type.custom);
            msg.setTo(getChatId());
            msg.setMt("2");
            msg.setCmd("56");
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("A", "1");
            attribute.put("K", key);
            msg.setAttribute(attribute);
            app.client.sendPacket(msg);
            app.client.cancelVoiceInMyOtherDevice(key, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a call by sending R=1 with the key, from the client's own user to this contact.
     */
    @Override
    public void requestVoiceCall(String key) {

        try {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(app.client.getUser());
            message.setTo(getChatId());
            message.setMt("2");
            message.setCmd("56");
            HashMap<String, String> attribute = new HashMap<String, String>();
            attribute.put("R", "1");
            attribute.put("K", key);
            message.setAttribute(attribute);
            app.client.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for this chat type.
     */
    @Override
    public void enableDeskChat() {

    }

    /**
     * Always false for this chat type.
     */
    @Override
    public boolean isOutputDesk() {
        return false;
    }

    /**
     * Does nothing for this chat type.
     */
    @Override
    public void sendForwardFileMessage(org.json.JSONObject jobj) {
    }

    /**
     * Always false for this chat type.
     */
    @Override
    public boolean isTaskChat() {
        return false;
    }

    /**
     * The stream-id methods do nothing for this chat type.
     */
    @Override
    public void removeStreamId(String streamid) {

    }

    @Override
    @Deprecated
    public void addStreamId(String streamid, int methodid) {
    }

    /**
     * Does nothing for this chat type.
     */
    @Override
    public void clearAllFileNotification() {
    }

    /**
     * Always returns false without sending anything.
     */
    @Override
    public boolean sendMuteMessage(boolean ismute) {
        return false;

    }


    /**
     * Always false, so no send is blocked by this check.
     */
    @Override
    public boolean isNotEligibleToSendMessage() {
        return false;
    }

    /**
     * The remote-server members report no remote server and ignore the id they are given.
     */
    @Override
    public boolean isRemoteServer() {
        return false;
    }

    @Override
    public void setRemoteServerId(String rsid) {

    }

    @Override
    public String getRemoteServerId() {
        return null;
    }

    /**
     * Returns true only when a listener is attached, and then refreshes through it.
     */
    @Override
    public boolean refreshIfActive() {
        if (listener != null) {
            listener.refreshlist(runnable_refresh);
            return true;
        }
        return false;
    }

    /**
     * Does nothing for this chat type.
     */
    @Override
    public void requestStatusAvailable() {

    }

    /**
     * The vCard listener callbacks from this point on are empty, so these results are not used.
     */
    @Override
    public void photoReceived(UserVCard vcard, String key) {

    }

    @Override
    public void photofailed(UserVCard vcard, String key) {

    }

    @Override
    public void infoReceived(UserVCard vcard, String key) {
    }

    @Override
    public void infofailed(UserVCard vcard, String key) {

    }

    @Override
    public void infoReceived(VCard vcard, String key) {
    }

    /**
     * Sends a drive item as a JSON reply tagged with rid "3". The row is saved as LOCAL in a new
     * group, stamped with the current time, before the connection check.
     */
    @Override
    public MessageSend sendDriveMessage(String body, DataInfo replyInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Message msg = new Message();
        msg.setTo(getChatId());
        if (isSecuredChat())
            msg.setType(Message.Type.securechat);
        else
            msg.setType(Message.Type.chat);
        msg.setRid("3");
        msg.setFrom(dbAdapter.myjabberid);
        msg.setAck(isAckchat());
        MessageInfo messageInfo = replyInfo.castToMessageInfo();
        String date = messageInfo.getDt();
        // The drive item's date has its extension stripped and is then parsed with the pattern
        // above. A parse failure returns Failed before anything is saved.
        date = Util.stripExtension(date);
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("Displayname", messageInfo.getName());
            json.put("Date", date);
            json.put("Message", messageInfo.getMessage());
            json.put("IsFile", "1");
            json.put("IsDriveFile", "0");
            json.put("FileHash", "");
            json.put("ParentKey", "");
            json.put("ChildMessage", "");
            org.json.JSONArray jsarr = new org.json.JSONArray();
            jsarr.put(json);
            org.json.JSONObject jobj = new org.json.JSONObject();
            jobj.put("UsersMessages", jsarr);
            jobj.put("Message", body);
            jobj.put("FileID", "");
            final String jsonString = jobj.toString();
            msg.setBody(jsonString);
            long mDate = sdf.parse(date).getTime();
            final long msgid = System.currentTimeMillis();
            insertFileReplyMessage(body, "Me", msgid, false,
                    false, true, msg.getPacketID(), false, status_local, false, ChatLog.LOG_NONE, messageInfo.getName(), messageInfo.getMessage(), "3", mDate, Acknowledge.NONE, MessageType.MESSAGE_DRIVE, false, "", 0L);
            // While authenticated it sends the item and shares the file with this chat. Otherwise
            // it queues the JSON with getLastMessageId as the row id.
            if (app.client.getConnection().isAuthenticated()) {
                if (sc == null)
                    sc = app.getSmackChat(jabberid);
                sc.send(msg);
                sendMessageFromMyDevice(true);
                app.client.shareFileWithChat(this, messageInfo.getMessage());
            } else {
                insertOfflineMessages(jobj.toString(), getLastMessageId(), msg.getPacketID(), msg.getRid());
            }
            // The id bookkeeping and the refresh run on both paths, so a queued drive message is
            // registered just like a sent one.
            String messageid = msg.getPacketID();
            app.addMessagid(messageid);
            super.updateMessageid(messageid);
            refresh();
        } catch (Exception e) {
            return MessageSend.Failed;
        }
        return MessageSend.Success;
    }

    /**
     * Sends the reaction through the client as a chat-type reaction for this contact.
     */
    @Override
    public com.privalia.srimaxutility.Result sendReaction(String messageId, String reactionId, long time) {
        return app.client.sendReaction(messageId, getChatId(), reactionId, Message.Type.chat, false, time, "");
    }

    /**
     * Calls the same client method with an empty first argument and the message id in the reaction
     * slot.
     */
    @Override
    public com.privalia.srimaxutility.Result removeReaction(String messageId, long time) {
        return app.client.sendReaction("", getChatId(), messageId, Message.Type.chat, false, time, "");
    }

    @Override
    public com.privalia.srimaxutility.Result sendPollVote(model.Poll poll, long time) {
        return app.client.sendPollVote(this, poll, time, "");
    }

    /**
     * The base class sends the poll; on success its data is the packet id. The poll is then stored
     * as a grouped poll row with status DELIVERD_TO_SERVER and registered under that id.
     */
    @androidx.annotation.Nullable
    @Override
    public com.privalia.srimaxutility.Result sendPoll(Poll poll) {
        com.privalia.srimaxutility.Result result = super.sendPoll(poll);
        if (result.isSuccess()) {
            String packetId = (String) result.getData();
            insertReplyMessage(poll.toJsonString(), "Me", System.currentTimeMillis(),
                    false, false, false, packetId, false, status_delivered, false, ChatLog.LOG_NONE, MessageType.MESSAGE_POLL,
                    "", "", "", 0,
                    Acknowledge.NONE, null, null, 0);
            app.addMessagid(packetId);
            updateMessageid(packetId);
        }
        return result;
    }

    /**
     * Online contacts only have any old absence alert removed, on a posted runnable. Offline
     * contacts are checked on a background thread for a leave to report.
     */
    @Override
    public void notifyAbsence() {
        if (isOnline()) {
            Util.postRunnable(new Runnable() {
                @Override
                public void run() {
                    int res = deleteAbsenceAlertMessage();
                    if (res > 0) {
                        refreshMessage();
                    }
                }
            }, 0);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        int res = deleteAbsenceAlertMessage();
                        // Any earlier alert is deleted first, so at most one alert row is inserted
                        // per call. A null task leaves only that deletion and a refresh when a row
                        // was removed.
                        Task task = app.client.requestUserLeaveToNotify(getChatId());
                        if (task != null) {
                            String shortReadableDate = task.shortReadableDate();
                            String leaveAs = LeaveDuration.Leave.readableName();
                            if(task.isPermission()){
                                leaveAs = LeaveDuration.Permission.readableName();
                            }
                            // The text is built as "<name> is on <leave or permission>\nand may
                            // not be available to reply.". The short date and any notify message
                            // are appended on new lines when they are not empty.
                            String message = getName() + " is on " + leaveAs + "\nand may not be available to reply.";
                            if(!shortReadableDate.isEmpty()) {
                                message += "\n" + shortReadableDate;
                            }
                            if(!task.getNotifyMessage().isEmpty()){
                                message += "\n\n" + task.getNotifyMessage();
                            }
                            // The alert is stored as a top-log, displayed row under
                            // absenceAlertMessageId, which is the id that
                            // deleteAbsenceAlertMessage removes later. Returning here skips the
                            // second refresh.
                            insertmessage(message, getName(), System.currentTimeMillis(), MessageType.MESSAGE_NOTIFY_LEAVE, true,
                                    false, true, absenceAlertMessageId(), false,
                                    status_displayed, false, ChatLog.LOG_TOP, Acknowledge.NONE);
                            refreshMessage();
                            return;
                        }
                        if (res > 0) {
                            refreshMessage();
                        }
                    } catch (Exception ignore) {
                    }

                }
            }).start();
        }
    }
}
