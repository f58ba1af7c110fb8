/*
 * Listens on the connection for custom messages whose mail is "A" and cmd2 is "11", and files each
 * one in an Announcement chat keyed by its resolved sender, creating that chat when needed.
 * Message ids already in the log are skipped. In both cases lastSyncedmessageid is advanced to the
 * packet's id.
 */
package xmpp.log;

import chats.Acknowledge;
import chats.Announcement;
import chats.ChatLog;

import database.DataBaseAdapter;

import general.Util;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

public class AnnouncementLog implements PacketFilter, PacketListener{

	
	private MyApplication myApplication;
	
	public AnnouncementLog(MyApplication application, XMPPConnection connection) {
		this.myApplication = application;
		connection.addPacketListener(this, this);
	}
	
	@Override
	public void processPacket(Packet packet) {
		
		DataBaseAdapter dbAdapter = this.myApplication.getDataBaseAdapter();
		Message msg = (Message)packet;
		
		boolean incoming =false;
		String sender = packet.getFrom();
		boolean sep = false;
		// With no from address, the sender is taken from DName and sep is set. That skips the
		// own-user check and JID resolution, and it names a newly created announcement.
		if(sender == null){
			sender =  msg.getDName();
			sep= true;
		}
		
		String messageid = msg.getMessageId();
		// A duplicate still moves lastSyncedmessageid forward, so the sync position passes it
		// without saving it again.
		if(dbAdapter.isMessagidInLogFileCollection(messageid)){
			this.myApplication.lastSyncedmessageid = msg.getMessageId();
			return;
		}
		
		String jabberid = StringUtils.parseName(sender);
		// A message from the own user id is outgoing and is filed under the recipient, so the
		// announcement id comes from msg.getTo().
		if(sep == false && dbAdapter.myuserid.equals(jabberid)) {
			sender = msg.getTo();
		}else{
			incoming = true;
			// A bare sender is replaced by the full JID stored for that name, or by one built from
			// the name when none is stored.
			if(sep == false && StringUtils.isFullJID(sender) == false) {
				String fromjabberid = dbAdapter.getJabberid(StringUtils.parseName(packet.getFrom()));
				if(fromjabberid == null) {
					sender = XmppClient.makeFullJabberid(jabberid);
				}else{
					sender=fromjabberid;
				}
			}
		}

		String dt = msg.getDt();
		String announcementId = Announcement.makeAnnouncementId(sender);
		Announcement announcement = (Announcement) this.myApplication.getChat(announcementId);
		if(announcement == null ) {
			announcement = this.myApplication.newAnnouncement(announcementId);
			if(sep) {
				announcement.setName(msg.getDName());
			}
		}
		
		// The dt attribute is parsed as a GMT date; a missing or unparsable dt falls back to the
		// current time.
		long time = 0;
		if(dt == null) {
			time = System.currentTimeMillis();
		}else{
			try{
				Date date = Util.getGMTDateFormat().parse(dt);
				time = date.getTime();
			}catch(Exception e){
				time =  System.currentTimeMillis();
				e.printStackTrace();
			}
		}
		
		announcement.saveMessage(msg.getBody(), announcement.getName(), incoming, false, time, 
				messageid, false, ChatLog.LOG_BOTTOM, false, Acknowledge.NONE);
		
		if(msg.getFiles() != null){
			announcement.saveAttachment(msg.getFiles(), messageid, time, incoming, msg.getRsId());
		}
		
		this.myApplication.lastSyncedmessageid = messageid;
	}	

	@Override
	public boolean accept(Packet packet) {
		if(packet instanceof Message) {
			Message imsg = (Message) packet;

			if(imsg.getType() == Message.Type.custom
					&& (imsg.getMail() != null && imsg.getMail().equals("A"))
					&&(imsg.getCmd2() != null && imsg.getCmd2().equals("11"))) {

				return true;
			}
		}
		return false;
	}

}
