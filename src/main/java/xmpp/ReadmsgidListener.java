/*
 * Keeps message read status in step with the server. sendRequest clears the app's read-id list
 * and, when the version checks allow, sends cmd 74 with the last read id and rmtype R. It records
 * in the app whether that request went out. accept admits messages whose rmtype is R.
 * processPacket marks each listed message read in the database, removes it from the delivered
 * table and from one chat's unread ids, then sends displayed status for every delivered row
 * flagged readed. The constructor does not add itself to the connection.
 */
package xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import chats.Chat;

import database.DataBaseAdapter;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

import com.privalia.srimaxutility.server.Version;

public class ReadmsgidListener implements PacketFilter, PacketListener {

    private final String rmtype_r = "R";
    private MyApplication app;
    private XMPPConnection connection;
    private DataBaseAdapter dbAdapter = null;
    private ContentValues values = null;
    private Message message;

    public ReadmsgidListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        dbAdapter = this.app.getDataBaseAdapter();
        values = new ContentValues();
    }

    public void clearReadedMessageid() {
        app.clearReadedMessageid();
    }

    public boolean sendRequest() {
        boolean result = false;
        try {
            clearReadedMessageid();
            String serverVersionString = "1.1.0";
            Version serverVersion = new Version(serverVersionString);
            short result1 = (short) serverVersion.compareTo(new Version(app.getServerVersion()));
            // Sending continues only when comparing 1.1.0 with the server version yields -1 or 0.
            // Any other result clears the requested flag and returns false without sending.
            if (result1 != -1 && result1 != 0) {
                app.setReadedIdRequested(false);
                return result;
            }
            app.getLastReadMessageid();
            short compareToCurrentVersion = (short) app.compareToCurrentVersion("1.5.0");
            // With no stored last-read id and compareToCurrentVersion returning 1 or 0 for 1.5.0,
            // nothing is sent and false is returned.
            if (app.getLastReadMessageid().isEmpty() && (compareToCurrentVersion == 1 || compareToCurrentVersion == 0)) {
                app.setReadedIdRequested(false);
                return result;
            }
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("74");
            message.setMid(app.getLastReadMessageid());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("rmtype", rmtype_r);
            message.setAttribute(map);
            connection.sendPacket(message);
            // The flag is set only after sendPacket returns. An exception resets it to false and
            // the method returns false.
            app.setReadedIdRequested(true);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            app.setReadedIdRequested(false);
        }
        return result;
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            // accept also stores the packet in the shared field, but processPacket overwrites it
            // before use.
            this.message = (Message) packet;
            if (this.message.getRMType() != null) return this.message.getRMType().equals(rmtype_r);
        }

        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        this.message = (Message) packet;
        String messageid = this.message.getBody();
        // An empty body skips the marking step but still sends displayed status for rows already
        // flagged read.
        if (messageid == null || messageid.isEmpty()) {
            sendReadIdToServer();
            return;
        }
        // The body is a comma-separated list, and the id is the text before the first pipe in each
        // entry. Example: a1|x,b2|y gives ids a1 and b2.
        String[] arr = messageid.split(",");
        String _messageid = null;
        String[] split;
        HashMap<String, Chat> chatusers = new HashMap<>();
        Chat chat ;
        // The loop below walks a copy of app.chatusers taken here, not the shared map itself.
        chatusers.putAll(app.chatusers);
        for (String readedId : arr) {
            split = readedId.split("\\|");
            _messageid = split[0];
            app.addToReadedMessageid(_messageid);
            values.clear();
            values.put("isunread", false);
            dbAdapter.updateMessageWithMessageid(_messageid, values);
            dbAdapter.deleteMessageidFromDeliveredTable(_messageid);
            try {
                for (Map.Entry<String, Chat> entry : chatusers.entrySet()) {
                    chat = entry.getValue();
                    // Stops at the first chat that removed the id while its count was above zero.
                    // A chat that removed it with a zero count does not stop the search.
                    if (chat.removeUnreadMesssageid(_messageid) && chat.getUnreadMessageCount() > 0) {
                        chat.setUnreadMessageCount((short) (chat.getUnreadMessageCount() - 1));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the last id in the body is saved as the last read status id.
        app.saveLastReadedStatusMessageid(_messageid);
        app.sendUnReadWindowBroadcast();
        app.sendRefreshChatsBroadcast();
        sendReadIdToServer();
    }

    private void sendReadIdToServer() {
        String selection = "readed = 1";
        Cursor cursor = dbAdapter.getFromDeliveredTable(selection, null);
        short indexJabberid, indexMessageid;
        // Sends displayed status for each delivered-table row with readed = 1. A failing row is
        // printed and skipped, and the loop moves on.
        if (cursor.moveToFirst()) {
            indexJabberid = (short) cursor.getColumnIndex("jabberid");
            indexMessageid = (short) cursor.getColumnIndex("messageid");
            SCMessageHandler handler = app.getMessageHandler();
            do {
                try {
                    String jabberid = cursor.getString(indexJabberid);
                    String messageid = cursor.getString(indexMessageid);
                    handler.sendDisplayedStatus(jabberid, messageid);

                    // The row is deleted only when compareToCurrentVersion returns 1 for 1.5.0.
                    // Otherwise it stays and is sent again on the next call.
                    if (app.compareToCurrentVersion("1.5.0") == 1)
                        dbAdapter.deleteMessageidFromDeliveredTable(messageid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
