package xmpp.log;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import chats.Chat;
import chats.GroupChat;
import chats.SingleChat;

import database.DataBaseAdapter;

import general.BroadCastUtil;
import general.Info;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * The end of a history request: custom cmd 61 (stubs/smack/WIRE.md 7) with the request's id and
 * mid, tcnt = entries sent, from = the server's domain (catch-up over all one-to-one chats), the
 * peer (a page of one chat) or the room / group chat (its page or catch-up, also gckey).
 * <p>
 * Until the first catch-up ends, one-to-one and group chat rows of missed messages wait in
 * SingleChat's bulk list; they are then written in one transaction, the chats that got history are
 * brought up to date, the last message id is kept for the next catch-up and, when the server keeps
 * the chat log, the user list is asked for. A page ends the chat's loading state; a room's
 * catch-up writes the room's waiting rows.
 */
public class LogFinished implements PacketListener, PacketFilter {

    private static volatile boolean singleChatLogFinished = false;

    private final MyApplication app;
    private final SingleChatLog singleChatLog;
    private final DataBaseAdapter dbAdapter;

    public LogFinished(MyApplication app, SingleChatLog singleChatLog) {
        this.app = app;
        this.singleChatLog = singleChatLog;
        this.dbAdapter = app.getDataBaseAdapter();
        // the catch-up of this sign-in has not ended yet
        singleChatLogFinished = false;
        app.client.getConnection().addPacketListener(this, this);
    }

    /** false while missed one-to-one messages are still arriving (rows wait in a bulk list). */
    public static boolean isSingleChatLogFinished() {
        return singleChatLogFinished;
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && Info.LOG_FINISHED.equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String from = message.getFrom() == null ? "" : message.getFrom();
        try {
            if (message.getGckey() != null || from.contains("conference")) {
                roomLogFinished(message, message.getGckey() != null ? message.getGckey() : StringUtils.parseBareAddress(from));
            } else if (from.indexOf('@') < 0) {
                catchUpFinished();
            } else {
                pageFinished(StringUtils.parseName(from));
            }
        } catch (Exception e) {
            app.writelog("LogFinished", "processPacket", String.valueOf(e.getMessage()));
        }
    }

    private void catchUpFinished() {
        List<ContentValues> rows = SingleChat.getMessagesToBulkInsert();
        synchronized (rows) {
            if (!rows.isEmpty()) {
                SQLiteDatabase database = dbAdapter.getDb();
                database.beginTransaction();
                try {
                    for (ContentValues row : rows) {
                        dbAdapter.insertMessages(row);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                for (ContentValues row : rows) {
                    String id = row.getAsString("messageid");
                    String jid = row.getAsString("jabberid");
                    if (id != null && !id.isEmpty() && (jid == null || !jid.contains("conference"))) {
                        app.saveMessageidToLogFile(id);
                    }
                }
            }
            SingleChat.clearBulkInsert();
            singleChatLogFinished = true;
        }

        boolean unread = false;
        for (Chat chat : singleChatLog.takeTouchedChats()) {
            if (!app.isChatInRecent(chat.getChatId())) {
                chat.forceAddToRecent();
            }
            short count = chat.getUnreadMessageidsCount();
            if (count > 0) {
                chat.setUnreadMessageCount(count);
                unread = true;
                if (!app.isApplicationOpen() && chat.isSingleChat()) {
                    SingleChat single = (SingleChat) chat;
                    app.getMessageHandler().showNotification(single,
                            single.getLastMessageInfo().getNotificationMessage(), single.getLastMessageInfo().getTime());
                }
            }
            if (chat.isSingleChat()) {
                ((SingleChat) chat).clearLogCount();
            }
        }

        String last = app.lastSyncedmessageid;
        if (last != null && !last.isEmpty()) {
            dbAdapter.updateLastMessageid(last);
        }
        app.client.setLogrequested(false);
        if (app.logsavedInServer) {
            app.client.reloadRostersAndPresence();
        }
        if (unread) {
            app.sendUnReadWindowBroadcast();
        }
        app.sendRefreshChatsBroadcast();
        app.sendRefreshMessageBroadcast();
        BroadCastUtil.getInstance().refreshRecent();
    }

    /** A page of older messages of one chat has arrived (all of it, or none when tcnt is 0). */
    private void pageFinished(String userid) {
        app.removeChatid(userid);
        Chat chat = app.getChat(XmppClient.makeFullJabberid(userid));
        if (chat != null && chat.isSingleChat()) {
            ((SingleChat) chat).clearLogCount();
        }
        app.sendBroadcast(new Intent("StopRefresh"));
    }

    private void roomLogFinished(Message message, String roomJid) {
        String room = StringUtils.parseBareAddress(roomJid);
        String bottomOf = Chat.chatIdForBottomLogPacketId(message.getPacketID());
        GroupChat groupChat;
        synchronized (app.rooms) {
            groupChat = app.rooms.get(room);
        }
        if (bottomOf == null && app.containsChatid(StringUtils.parseName(room))) {
            // a page of older messages
            app.removeChatid(StringUtils.parseName(room));
            app.sendBroadcast(new Intent("StopRefresh"));
            return;
        }
        Chat.removeBottomLogPacketId(message.getPacketID());
        if (groupChat != null && groupChat.isRoom()) {
            groupChat.bottomLogFinished();
            groupChat.setBottomLogFinished(true);
            app.sendRefreshChatsBroadcast();
            if (groupChat.isActiveChat()) {
                app.sendRefreshMessageBroadcast();
            }
        }
    }
}
