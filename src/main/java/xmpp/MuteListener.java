/*
 * Mutes or unmutes a group chat when a command 86 message arrives. The constructor registers this
 * object as both the filter and the listener. The room is the bare address of the message
 * recipient, looked up in rooms, and unknown rooms are ignored.
 */
package xmpp;

import chats.GroupChat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class MuteListener implements PacketFilter, PacketListener {

    private MyApplication myApplication;

    public MuteListener(MyApplication myApplication, XMPPConnection connection) {
        this.myApplication = myApplication;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            final String cmd = message.getCmd();
            if (cmd != null && cmd.equals("86"))
                return true;
        }

        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        final Message message = (Message) packet;
        final String roomjid = StringUtils.parseBareAddress(message.getTo());
        final GroupChat groupChat = myApplication.rooms.get(roomjid);
        if (groupChat != null) {
            // A body of "0" mutes the room; any other body unmutes it.
            if (message.getBody().equals("0"))
                groupChat.muteChat(true);
            else
                groupChat.muteChat(false);
        }
    }

}
