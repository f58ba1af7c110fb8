package xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * The devices signed in to my account changed (a sign-in, a device signed out, "keep me signed in"
 * cleared): the server tells all my sessions with custom cmd 101 (no body). The device list
 * (cmd 135, DeviceProfileListener) is asked for again, so a shown list stays current.
 */
public class LoggedinDeviceListener implements PacketListener, PacketFilter {

    private final XMPPConnection connection;

    public LoggedinDeviceListener(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "101".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        if (connection.isAuthenticated()) {
            DeviceProfileListener.request(connection, connection.getUser());
        }
    }
}
