/*
 * Registers on the connection for groupchat messages that carry a gckey and either have no cmd but
 * a dt, or a cmd of "11" or "62" in any case. A packet is handled only when no chat exists yet for
 * its gckey. In that case a new group chat is created, its chat functioning is disabled, and it
 * processes the packet itself; packets for existing chats are left alone here.
 */
package xmpp.log;

import chats.GroupChat;

import database.DataBaseAdapter;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class GroupChatLog implements PacketFilter, PacketListener{

	private DataBaseAdapter dbAdapter = null;
	private MyApplication application;
	private XMPPConnection xmppConnection;
	public GroupChatLog(MyApplication application, XMPPConnection connection){
		this.application = application;
		this.xmppConnection = connection;
		this.dbAdapter = application.getDataBaseAdapter();
		connection.addPacketListener(this, this);
	}
	
	@Override
	public boolean accept(Packet packet) {
		if(packet instanceof Message) {
			Message imsg = (Message) packet;

			if(imsg.getType() == Message.Type.groupchat) {
				if(imsg.getGckey() != null) {

					String cmd = imsg.getCmd();
					if(cmd == null) { 
						if(imsg.getDt() != null){
							return true;
						}
					}else if(cmd.equalsIgnoreCase("11") || cmd.equalsIgnoreCase("62")){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		String gckey = message.getGckey();
		// getChat is keyed directly by gckey; a missing entry returns null and leads to creation
		// below.
		GroupChat groupChat = (GroupChat) application.getChat(gckey);
		
		if(groupChat == null){
			groupChat = application.newGroupChat(gckey);
			groupChat.disableChatFunctioning();
			groupChat.processPacket(packet);
		}
	}
}
