package xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import chats.Acknowledge;
import chats.Chat;
import chats.MessageStatus;

import database.DataBaseAdapter;

import general.Info;
import general.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

/**
 * Message status sync at sign-in for servers above 1.5.0 (IncomingLogRequest), one exchange in
 * place of the two cmd 74 rounds. Request: custom mt 5 cmd 75, mid = the last entry applied,
 * "category|messageid|userid|chatid" (kept under "messagestatuscateogryid"), or mid "" with
 * tmsg="100" the first time. Answer (same id, cmd 75, never a chat-room one): body of
 * "category|messageid|time|userid|chatid" entries, comma-separated, oldest first, time GMT
 * yyyy-MM-dd'T'HH:mm:ss; chatid = the peer's bare JID. Categories: D = userid displayed my message,
 * R = I read the peer's message on another device, A = userid acknowledged the message.
 */
public class MessageStatusCategory implements PacketFilter {

    private final MyApplication app;
    private final XMPPConnection connection;
    private final DataBaseAdapter dbAdapter;

    public MessageStatusCategory(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        this.dbAdapter = app.getDataBaseAdapter();
    }

    /** Sends the request; false when it could not be sent (no answer will come). */
    public boolean sendRequest() {
        try {
            if (!connection.isAuthenticated()) {
                return false;
            }
            String last = app.valueForKeyFromPreference(Info.PREFERENCE_LAST_MESSAGESTATUS_CATEGORYID, "");
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("75");
            message.setMid(last);
            if (last.isEmpty()) {
                HashMap<String, String> attrs = new HashMap<String, String>();
                attrs.put("tmsg", "100");
                message.setAttribute(attrs);
            }
            connection.sendPacket(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            return "75".equals(message.getCmd()) && !message.isChatRoom();
        }
        return false;
    }

    /** Applies every entry of the answer and keeps the last one for the next request. */
    public void processPacket(Packet packet) {
        if (packet == null) return;
        String body = ((Message) packet).getBody();
        if (body == null || body.isEmpty()) return;
        SimpleDateFormat format = Util.getGMTDateFormat();
        String[] last = null;
        List<String> readIds = new ArrayList<String>();
        for (String entry : body.split(",")) {
            String[] values = entry.split("\\|", -1);
            if (values.length < 5) continue;
            long time;
            try {
                time = format.parse(values[2]).getTime();
            } catch (ParseException e) {
                time = System.currentTimeMillis();
            }
            switch (values[0]) {
                case "D":
                    displayed(values[1], time);
                    break;
                case "R":
                    readIds.add(values[1]);
                    break;
                case "A":
                    acknowledged(values[1], values[3], values[4], time);
                    break;
                default:
                    break;
            }
            last = values;
        }
        if (!readIds.isEmpty()) {
            readElsewhere(readIds);
        }
        if (last != null) {
            app.saveMessageStatusCategory(last[0], last[1], last[3], last[4], Info.PREFERENCE_LAST_MESSAGESTATUS_CATEGORYID);
        }
        app.sendUnReadWindowBroadcast();
        app.sendRefreshChatsBroadcast();
    }

    /** My message was displayed by the peer. */
    private void displayed(String messageid, long time) {
        app.addToDisplayedMessageid(messageid);
        ContentValues values = new ContentValues();
        values.put("status", MessageStatus.DISPLAYED.ordinal());
        values.put("statusdate", time);
        dbAdapter.updateMessageWithMessageid(messageid, values);
        synchronized (app.chatusers) {
            for (Chat chat : app.chatusers.values()) {
                if (messageid.equals(chat.messageInfo.getMessageid())) {
                    chat.messageInfo.setMessageStatus(MessageStatus.DISPLAYED);
                    break;
                }
            }
        }
        app.saveLastDisplayedStatusMessageId(messageid);
    }

    /** Messages I read on another device: no longer unread here, no displayed receipt pending. */
    private void readElsewhere(List<String> ids) {
        ContentValues values = new ContentValues();
        values.put("isunread", false);
        List<Chat> chats;
        synchronized (app.chatusers) {
            chats = new ArrayList<Chat>(app.chatusers.values());
        }
        for (String id : ids) {
            app.addToReadedMessageid(id);
            dbAdapter.updateMessageWithMessageid(id, values);
            dbAdapter.deleteMessageidFromDeliveredTable(id);
            for (Chat chat : chats) {
                if (chat.removeUnreadMesssageid(id)) {
                    if (chat.getUnreadMessageCount() > 0) {
                        chat.setUnreadMessageCount((short) (chat.getUnreadMessageCount() - 1));
                    }
                    break;
                }
            }
            app.saveLastReadedStatusMessageid(id);
        }
    }

    private void acknowledged(String messageid, String userid, String chatid, long time) {
        Cursor cursor = dbAdapter.getMessage(messageid, null);
        if (cursor.moveToFirst()) {
            database.messengermodel.Message stored = new database.messengermodel.Message(dbAdapter);
            stored.bind(cursor);
            // a message sent to me counts only when I acknowledged it; mine when the peer did
            if (stored.isyou == dbAdapter.myuserid.equals(userid)) {
                stored.updateAcknowledge(Acknowledge.ACKNOWLEDGED);
            }
        }
        cursor.close();
        dbAdapter.saveStatusInfo(chatid, userid, messageid, MessageStatus.ACKNOWLEDGED, time);
    }
}
