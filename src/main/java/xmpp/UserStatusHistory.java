package xmpp;

import android.content.Intent;

import model.UserStatus;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

/**
 * A user's status history (servers from 1.9.33, UserStatusHistoryView). Request: custom mt 5
 * cmd 116 to the user's JID. Answer: custom cmd 116 from that JID (as asked), body =
 * "date^time^status^updatedDate^networkId" entries separated by '|', newest first (model.UserStatus;
 * updatedDate GMT yyyy-MM-dd'T'HH:mm:ss.SSS'Z', status e.g. Online, Away, Offline); empty = no
 * history. The entries replace the ones held in UserStatus and "StatusHistoryRecived" is broadcast
 * with the JID (and notfound when there were none).
 */
public class UserStatusHistory implements PacketListener, PacketFilter {

    private final MyApplication app;

    public UserStatusHistory(MyApplication app, XMPPConnection connection) {
        this.app = app;
        connection.addPacketListener(this, this);
    }

    public static void request(XMPPConnection connection, String jabberid) {
        try {
            Message message = new Message(jabberid, Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("116");
            connection.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "116".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String body = message.getBody() == null ? "" : message.getBody();
        UserStatus.clear();
        int count = 0;
        for (String entry : body.split("\\|")) {
            if (entry.trim().isEmpty()) continue;
            try {
                UserStatus.addUserStatus(new UserStatus(entry));
                count++;
            } catch (RuntimeException e) {
                app.writelog("UserStatusHistory", "processPacket", "bad entry " + entry);
            }
        }
        Intent intent = new Intent("StatusHistoryRecived");
        intent.putExtra("privalia.outputmessenger.jabberid", message.getFrom());
        intent.putExtra("userinterface.userstatushistoryview.notfound", count == 0);
        app.sendBroadcast(intent);
    }
}
