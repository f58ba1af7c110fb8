/*
 * Receives announcement messages from the XMPP connection, files each one under an Announcement
 * chat object, and then raises either a notification or a chat tone. The constructor registers the
 * listener with a filter. The filter admits only custom-type messages whose mail field equals "A"
 * (ignoring case), whose cmd equals Info.CMD_MAIL and whose cmd2 is absent. processPacket
 * classifies the sender, finds or creates the Announcement in app.chatusers, stores the message
 * and any matching received file, and updates the unread count. The fields from and announcement
 * are overwritten on each packet and read afterwards by showNotification, so that method relies on
 * processPacket having set them first.
 */
package xmpp;

import android.content.Intent;

import chats.Acknowledge;
import chats.Announcement;
import chats.ChatLog;
import chats.ChatType;
import chats.FileStatus;
import chats.MessageType;

import database.DataBaseAdapter;

import general.Info;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class IncomingAnnouncement implements PacketListener {

	private DataBaseAdapter dbAdapter = null;
	private String announcementid = null;
	private String announcement_messageid = null;
	private Announcement announcement = null;
	private MyApplication app = null;
	private Intent intent = null;
	private FileTransferRequest request = null;
	private String from = null;
	private SimpleDateFormat format = null;
	
	public IncomingAnnouncement(MyApplication app){
		this.app = app;
		this.dbAdapter = app.getDataBaseAdapter();
		this.intent = app.NewChatIntent();
		// Server timestamps are parsed as yyyy-MM-ddTHH:mm:ss in GMT, with an English locale so
		// that parsing does not depend on the device's locale.
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		this.app.client.getConnection().addPacketListener(this, new PacketFilter(){

			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Message){
					Message msg = (Message)packet;
					// Messages with no mail field are rejected before the combined check, so
					// equalsIgnoreCase is never called on null.
					String ancid = msg.getMail();
					if(ancid == null)
						return false;
					if((msg.getCmd() != null) && (msg.getCmd().equals(Info.CMD_MAIL)) && (msg.getCmd2() == null) && (msg.getType() == Message.Type.custom) && (ancid.equalsIgnoreCase("A"))){
						return true;
					}
				}
				return false;
			}
			
		});
	}
	
	@Override
	public void processPacket(Packet packet) {
		Message msg = (Message)packet;
		String replyId = msg.getRsId();
		boolean isReplyMessage = !replyId.isEmpty();
		announcement_messageid = msg.getMessageId();
		boolean isIncoming = true;
		boolean isSystemInfo = false;
		from = packet.getFrom();
		// A packet with no from address is treated as system info: its display name stands in as
		// the sender, and the message counts as incoming.
		if(from == null){
			from = msg.getDName(); //Sender Name
			isIncoming = (isSystemInfo = true);
		}
		else if(app.client.isMyUserId(from)){
			from = msg.getDest() + ";@";
			isIncoming = (isSystemInfo = false);
		}
		else{
			// A sender address without a resource is replaced by the full Jabber id that the
			// database holds for that user name.
			if(!StringUtils.isFullJID(from))
				from = dbAdapter.getJabberid(StringUtils.parseName(packet.getFrom())); //Bare Jid
			isSystemInfo = false;
			isIncoming = true;
		}
		// Replies are keyed by their own message id and all other messages by sender, so each
		// distinct key gets its own Announcement in app.chatusers.
		if(isReplyMessage)
			announcementid = Announcement.makeAnnouncementId(announcement_messageid);
		else
			announcementid = Announcement.makeAnnouncementId(from);
		// The lookup and the creation both happen inside the chatusers lock, which is the same
		// lock other handlers hold while touching this map.
		synchronized (app.chatusers) {			
			if (app.chatusers.containsKey(announcementid)) {
				announcement = (Announcement) app.chatusers.get(announcementid);
			} else {
				announcement = app.newAnnouncement(announcementid);
			}
		}
		
		// Arrival time defaults to now. A missing or unparseable dt value leaves that default in
		// place.
		long announcementtime = System.currentTimeMillis();
		String dateTime = msg.getDt();
		if (dateTime != null) {
			try {
				announcementtime = format.parse(dateTime).getTime();
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(isSystemInfo){
			announcement.setName(msg.getDName());
		}
		// Only incoming messages for an announcement that is not currently open are notified and
		// counted as unread.
		boolean notify = isIncoming && !announcement.isActiveChat();
		announcement.saveMessage(msg.getBody(), announcement.getName(), isIncoming, false, announcementtime, announcement_messageid, notify,
				ChatLog.LOG_NONE,false,Acknowledge.NONE);
		if(isIncoming){
			// Each pending incoming file transfer whose announcement message id matches this
			// message is saved as a successful file under the received-files folder, dated with
			// this message's time.
			for (IncomingFileTransferMonitor monitor : app.files_others) {
				if(announcement_messageid.equalsIgnoreCase(monitor.getAnnouncementMessageId())){
					request = monitor.getFileTransferRequest();
					announcement.saveFileInfo("", request.getFileName(), app.getReceivedFilePath()+File.separator+request.getFileName(), app.fileSize(request.getFileSize()), monitor.getHash(), announcementtime, true, false,(short)FileStatus.Successful.ordinal(),ChatLog.LOG_NONE,"",msg.getRsId());
				}
			}
		}
		else if(msg.getFiles() != null){
			announcement.saveAttachment(msg.getFiles(), announcement_messageid, announcementtime, isIncoming,msg.getRsId());
		}
		if (notify){
			announcement.setUnreadMessageCount((short) (announcement.getUnreadMessageCount() + 1));
			this.app.moveToFirst(announcement);
		}
		// A notification is posted only when the app is closed and the message is notifiable. In
		// every other case, including while the app is open, the chat tone plays instead.
		if (!this.app.isApplicationOpen() && notify){
			showNotification(msg.getBody(), announcementtime);
		}
		else{
			OutputNotification.getInstance().playChatTone();
		}
		this.app.sendRefreshChatsBroadcast();
		this.app.sendUnReadWindowBroadcast();
	}

	/**
	 * The unread count shapes the subtitle: a count of 1 gives "Announcement", and a count of 3
	 * gives "3 Announcement".
	 */
	private void showNotification(String msg, long time){
		int notificationId = this.app.getAnnouncementNotificaitonId(announcement.getJabberId());
		intent.putExtra("privalia.outputmessenger.jabberid", announcement.getChatId());
		intent.putExtra("privalia.outputmessenger.chattype",ChatType.ANNOUNCEMENT.ordinal());
		String sub = "Announcement";
		if(announcement.getUnreadMessageCount() > 1)
			sub = announcement.getUnreadMessageCount() + " " + sub;
		OutputNotification.getInstance().fireNotification("Announcement From "+announcement.getName(), announcement.getName(), sub, app.getBitmapFromMemCache(from), 
				R.drawable.icon_announcement_notify, notificationId, dbAdapter.uri_chat, time, announcement.getName(), msg, "", announcement.getChatId(),ChatType.ANNOUNCEMENT, MessageType.MESSAGE);
	}
}
