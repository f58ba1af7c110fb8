/*
 * Applies edits to earlier single-chat messages received over XMPP. The filter admits chat-type
 * messages that carry an existing packet id and no command. processPacket resolves the chat by
 * peer address and applies either a file-description edit or a text edit, then records the last
 * message id. For incoming edits it checks the delivered table to decide which receipts, unread
 * marks and notifications to send. The from and chat fields are overwritten for each packet while
 * the chatusers lock is held.
 */
package xmpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import chats.Chat;
import chats.ChatLog;
import chats.ChatType;
import chats.MessageType;

import database.DataBaseAdapter;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class IncomingEditMessage implements PacketListener {

	private MyApplication app = null;
	private Chat chat = null;
	private String from = null;
	private DataBaseAdapter dbAdapter = null;
	
	public IncomingEditMessage(MyApplication app){
		
		this.app = app;
		this.dbAdapter = this.app.getDataBaseAdapter();
		this.app.client.getConnection().addPacketListener(this, new PacketFilter() {
			private Message message = null;

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					message = (Message) packet;
					// An existing packet id marks the message as an edit of one already stored.
					if ((message.getCmd() == null) && (message.getExistPacketId() != null) && (message.getType() == Message.Type.chat))
						return true;
				}
				return false;
			}
		});
	}

	
	@Override
	public void processPacket(Packet packet) {
		Message msg  = (Message) packet;
		String errmsg = msg.getErrmsg();
		// Messages that carry an error text are ignored entirely.
		if(errmsg == null)
		{
			synchronized (app.chatusers) {
				try {       
					from = packet.getFrom();
					boolean isIncoming = true;
                    // An edit this user made elsewhere arrives from the user's own id. The peer is
                    // then the recipient, and the edit is applied as outgoing.
                    if (from.equalsIgnoreCase(this.app.getDataBaseAdapter().myjabberid)) { //**Reversal MESSAGE
                        from = packet.getTo();
                        isIncoming = false;
                    }
                    // A resource-less peer address gets "/om" appended so that it matches the keys
                    // in chatusers.
                    if (StringUtils.parseResource(from).isEmpty())
                        from += "/om";
                    this.chat = this.app.chatusers.get(from);
                    if (this.chat == null)
                        this.chat = this.app.newChat(from);
					String msgBody = ((Message)packet).getBody();
                    String messageid = ((Message)packet).getExistPacketId();
                    // A file message with a non-empty body gets a description edit. Every other
                    // case, including a file message with an empty body, becomes a text edit.
                    if(msg.isBooleanFile() && !msgBody.isEmpty()){
                    	this.chat.fileDescriptionEdited(messageid, msgBody,isIncoming, ChatLog.LOG_NONE);
                    }
                    else{
						this.chat.editedEvent(messageid, msgBody,isIncoming, ChatLog.LOG_NONE,((Message)packet).getRid());
                    }
					
					this.app.getDataBaseAdapter().updateLastMessageid(messageid);

					if(isIncoming){
						messageid = ((Message)packet).getExistPacketId();
						String where = "messageid = ?";
						String[] selectionargs = { messageid };
						// No row in the delivered table means this message id has not yet been
						// acknowledged.
						Cursor cursor = this.dbAdapter.getFromDeliveredTable(where, selectionargs);
						try {
						SCMessageHandler messageHandler = this.app.getMessageHandler();
						if (cursor.getCount() == 0) {
							// For the open chat with the app in front, only a displayed receipt is
							// sent. With the app closed, a delivered receipt is sent, the message
							// is marked unread and the user is notified.
							if (this.chat.isActiveChat()) {
								if (this.app.isApplicationOpen())
									messageHandler.sendDisplayedStatus(from, messageid);
								else {
									messageHandler.saveMessageId(this.chat.getChatId(), messageid);
									messageHandler.sendDeliverdStatus(this.chat.getChatId(), messageid);
									updateAsUnread(chat, messageid);
									notifyToUser(this.chat, msgBody, messageid);
								}
							} else {
								// For a chat that is not open, the edit is always acknowledged and
								// marked unread, and a notification fires only when the app is
								// closed.
								messageHandler.saveMessageId(this.chat.getChatId(), messageid);
								messageHandler.sendDeliverdStatus(this.chat.getChatId(), messageid);
								updateAsUnread(this.chat, messageid);
								if (!this.app.isApplicationOpen())
									notifyToUser(this.chat, msgBody, messageid);
							}
						} 
						else {
							// An id that was already delivered gets the delivered receipt again.
							// With the app closed, the existing notification is rebuilt rather
							// than a new one added.
							messageHandler.sendDeliverdStatus(this.chat.getChatId(), messageid);
							if (!this.app.isApplicationOpen())
								OutputNotification.getInstance().regenerateNotifcation(null);
						}
						} finally {
							// The cursor is closed even when a handler call throws; the outer
							// catch then prints the exception.
							cursor.close();
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void updateAsUnread(Chat chat, String msgId) {
    	ContentValues values = new ContentValues();
    	values.put("isunread",true);
    	// The message id is escaped as an SQL literal because it is concatenated into the where
    	// clause.
    	this.dbAdapter.updateMessage(values, "messageid = " + DatabaseUtils.sqlEscapeString(msgId));
    	chat.setUnreadMessageCount((short) (chat.getUnreadMessageCount() + 1));
    }
	
	private void notifyToUser(Chat chat, String msgBody, String msgId) {
		// An empty body produces no notification.
		if (msgBody.isEmpty())
			return;
		int notificationId = this.app.getNotificationId(chat.getChatId());
		this.app.NewChatIntent().putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
		OutputNotification.getInstance().fireNotification(
				chat.getName()+" Says", chat.getName(), msgBody, this.app.getBitmapFromMemCache(chat.getChatId()),
				R.drawable.icon_message_chat_you, notificationId, this.app.getDataBaseAdapter().uri_chat, 
				System.currentTimeMillis(), chat.getName(), msgBody, msgId, chat.getChatId(), ChatType.SINGLE_CHAT, MessageType.MESSAGE);
	}
	
}
