/*
 * Tracks which contacts have secure chat enabled. sendOTRRequest sends custom command 70, and a
 * custom reply with command 71 carries a comma-separated list of user ids in its body.
 * processPacket marks matching open single chats as secure and broadcasts Securemode when one of
 * them is the active chat. Ids with no open chat go to the application's secure-chat collection.
 */
package xmpp;

import android.content.Intent;

import chats.Chat;
import chats.SingleChat;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class OTRUsersListener implements PacketFilter, PacketListener {
	private XMPPConnection connection;
	private MyApplication app;
	private Message message = null;
	private List<String> userids = null;
	private String activeUserid = null;
	private Intent intent =  null;
	
	public OTRUsersListener(MyApplication app, XMPPConnection connection) {
		this.app = app;
		this.connection = connection;
		this.connection.addPacketListener(this, this);
		intent = new Intent("Securemode");
	}
	
	public void sendOTRRequest() {
		try {
			final Message message = new Message();
			message.setType(Message.Type.custom);
			message.setFrom(app.getDataBaseAdapter().myjabberid);
			message.setMt("5");
			message.setCmd("70");
			connection.sendPacket(message);
		}catch(Exception e) {}
	}
	
	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Message) {
			// accept stores the packet in the shared field, and processPacket overwrites it with
			// the same packet.
			message = (Message) packet;
			return (message.getType() == Message.Type.custom && message.getCmd() != null && message.getCmd().equals("71")) ? true : false;
		}
		return false;
	}

	@Override
	public void processPacket(Packet packet) {
		message = (Message) packet;
		app.printLog("OTRUserListener", " "+message.toXML());
		userids = Arrays.asList(message.getBody().split(","));
		activeUserid = StringUtils.parseName(app.getActiveMemeber());
		// With no open chats, every listed id goes straight to the collection.
		if(app.chatusers.size() == 0) {
			for (final String string : userids) {
				app.addToSecureChatCollection(true,string);
				app.printLog("OTRUsersListener", " "+string);
			}
		} else {
			for (final String string : userids) {
				// chk stays true only when no open single chat has this id, so each id is either
				// applied to a chat or stored, never both.
				boolean chk = true;
				for (final Chat _chat : app.chatusers.values() ) {
					if(_chat.isSingleChat()) {
						// Chat ids are compared by their local part, the same form as the ids in
						// the body.
						final String tmp = StringUtils.parseName(_chat.getChatId());
						if(tmp.equals(string)) { 
							((SingleChat)_chat).setSecureChatEnabled(true);
							chk = false;
							if(tmp.equals(activeUserid)) {
								app.sendBroadcast(intent);
							}
							break;
						}
					}
				}
				if(chk) {
					app.addToSecureChatCollection(true,string);
				}
			}
		}
	}
	
}
