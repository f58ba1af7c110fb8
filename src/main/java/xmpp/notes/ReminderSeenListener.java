package xmpp.notes;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * A task reminder opened on one of my devices counts as seen on all of them: custom mt 5 cmd 108,
 * pluginid TASK, to my own bare JID, body = the reminder id. The server passes it to my other
 * sessions, which take the reminder's notification away (the task plug-in posts it under the
 * id's hash code).
 */
public class ReminderSeenListener implements PacketListener, PacketFilter {

    private final XMPPConnection connection;

    public ReminderSeenListener(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(this, this);
    }

    public static void sendTaskReminderSeen(MyApplication app, String reminderId) {
        try {
            if (reminderId == null || reminderId.isEmpty()) return;
            XMPPConnection connection = app.client.getConnection();
            if (connection == null || !connection.isAuthenticated()) return;
            Message message = new Message(StringUtils.parseBareAddress(connection.getUser()), Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("108");
            message.setPluginid(XmppClient.PLUGINID_TASK);
            message.setBody(reminderId);
            connection.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        return "108".equals(message.getCmd()) && message.getFrom() != null
                && StringUtils.parseBareAddress(message.getFrom()).equalsIgnoreCase(StringUtils.parseBareAddress(connection.getUser()));
    }

    @Override
    public void processPacket(Packet packet) {
        String reminderId = ((Message) packet).getBody();
        MyApplication app = MyApplication.appInstance;
        if (reminderId == null || reminderId.isEmpty() || app == null) return;
        app.nmgr.cancel(reminderId.hashCode());
    }
}
