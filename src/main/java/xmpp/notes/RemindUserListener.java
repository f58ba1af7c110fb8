package xmpp.notes;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

/**
 * A reminder another user shares with me has come due on their side (XmppClient.sendReminderAlert):
 * custom cmd 47, pluginid REMINDER, attrs rtime [, title], body = the description (or the title).
 * It is shown as a "Reminder From <name>" notification.
 */
public class RemindUserListener implements PacketListener, PacketFilter {

    public RemindUserListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "47".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String from = message.getFrom();
        if (from == null) return;
        MyApplication app = MyApplication.appInstance;
        String name = app == null ? "" : app.getDataBaseAdapter().getName(from);
        if (name == null || name.isEmpty()) {
            name = StringUtils.parseName(from);
        }
        String title = message.getTitle() == null ? "" : message.getTitle();
        String body = message.getBody() == null ? "" : message.getBody();
        OutputNotification.getInstance().notifyRemindUser(name, title, body);
    }
}
