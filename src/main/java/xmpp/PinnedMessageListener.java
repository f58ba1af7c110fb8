/*
 * Applies pinned-message updates to group chats. A message with command 142 is matched to a
 * locally loaded room by its sender, and the body becomes that room's pinned message.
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

public class PinnedMessageListener implements PacketFilter, PacketListener {
	
	public PinnedMessageListener(XMPPConnection connection) {
		connection.addPacketListener(this, this);
	}

	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Message) {
			Message message = (Message) packet;
			// Unlike the other listeners, there is no type check: any Message with command 142 is
			// accepted.
			return message.getCmd() != null && message.getCmd().equals("142");
		}
		return false;
	}

	@Override
	public void processPacket(Packet packet) {
		final MyApplication myApplication = MyApplication.appInstance;
		final Message msg = (Message) packet;
		// The bare address drops the resource, so a message sent from a room occupant still maps
		// to the room's key.
		final GroupChat chat = myApplication.getRoom(StringUtils.parseBareAddress(msg.getFrom()));
		// Only update the pinned message when the room is loaded locally
		if (chat != null) {
			chat.updatePinnedMessage(msg.getBody());
		}
	}
}
