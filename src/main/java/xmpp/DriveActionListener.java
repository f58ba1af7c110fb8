package xmpp;

import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class DriveActionListener implements PacketFilter, PacketListener {


    public DriveActionListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getCmd() != null) {
                if (message.getCmd().equals("124")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Log.v("DriveFileAction"," Drive Action "+packet.toXML());
    }
}
