/*
 * Watches for messages with command 94 and answers each by calling PluginListener.requestPlugin,
 * so the server sends the plugin list again. The reply is then handled by PluginListener. The
 * constructor registers this instance as both filter and listener.
 */
package xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class PluginModifiedListener implements PacketListener, PacketFilter {

    private XMPPConnection xmppConnection;

    public PluginModifiedListener(XMPPConnection xmppConnection) {
        this.xmppConnection = xmppConnection;
        this.xmppConnection.addPacketListener(this, this);
    }

    @Override
    public void processPacket(Packet packet) {
        PluginListener.requestPlugin(xmppConnection);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getCmd() != null && message.getCmd().equalsIgnoreCase("94")) return true;
        }

        return false;
    }
}
