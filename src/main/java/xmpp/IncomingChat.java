/*
 * Handles one-to-one chat events from the XMPP chat manager. Newly created chats are routed to the
 * application, and messages this user sent from another client are saved as outgoing into the
 * matching SingleChat. parallelMessage drops empty bodies and packet ids already stored, clears
 * unread state, and then calls saveParallelMessage. saveParallelMessage finds or creates the chat,
 * stores the message as delivered to the server and refreshes the chat list. The to, from and
 * values fields are reused on every call.
 */
package xmpp;

import android.content.ContentValues;

import chats.Acknowledge;
import chats.ChatLog;
import chats.ClearUnRead;
import chats.MessageStatus;
import chats.SingleChat;

import database.DataBaseAdapter;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class IncomingChat implements ChatManagerListener {

	private MyApplication app = null;
	private String to = null;
	private String from = null;
	private ContentValues values = null;
	private DataBaseAdapter dbAdapter = null;
	
	public IncomingChat(MyApplication app){
		
		this.app = app;
		values = new ContentValues();
		this.dbAdapter = this.app.getDataBaseAdapter();
	}

	/* 
	 * Incoming new chat
	 */
	
	@Override
	public void chatCreated(Chat chat, boolean incoming) {

		// A participant without a resource is replaced with the full Jabber id from the database,
		// so later lookups use a single key form.
		if (StringUtils.parseResource(chat.getParticipant()).equalsIgnoreCase(""))
			chat.setParticipant(app.getDataBaseAdapter().getJabberid(StringUtils.parseName(chat.getParticipant())));
		// Only chats created locally are handed on, and they go to offlineChat while the user list
		// is not yet loaded. Incoming chats get nothing here beyond the participant fix.
		if (!incoming && this.app.isuserloaded)
			this.app.newChat(chat);
		else if(!incoming && !this.app.isuserloaded)
			this.app.offlineChat(chat);
		
	}
	
	/*
	 * OTHER CLIENT INDIVIDUAL ONE MESSAGES
	 */

	@Override
	public void parallelMessage(Message msg) {
		if (msg.getBody() != null && !msg.getBody().equals("")) {
			// Packet ids already in the database are skipped, so a resent copy is not saved twice.
			if (!this.dbAdapter.isMessageThere(msg.getPacketID())) {
				new ClearUnRead(this.app).start();
				this.app.clearTobbarNotification();
				saveParallelMessage(msg);
			}
		}
	}

	private synchronized void updateChatlist() {
		this.app.sendRefreshChatsBroadcast();
	}

	private void saveParallelMessage(Message msg) {
		
		to = msg.getTo();
		
		from = msg.getFrom();
		SingleChat mychat = null;
		// When sender and recipient share a user name, the message was sent to oneself and goes to
		// the personal chat.
		if (from != null && StringUtils.parseName(from).equalsIgnoreCase(StringUtils.parseName(to)))
			mychat = (SingleChat) this.app.getMychat();
		else {
			// Keys in chatusers carry a resource, so a bare recipient address gets "/om" appended
			// to match them.
			if(StringUtils.parseResource(to).isEmpty())
				to += "/om";
			synchronized (this.app.chatusers) {
				// Order of lookup: an existing chat first, then the temporary chat if the
				// recipient is the active member, and otherwise a newly created chat.
				if (this.app.chatusers.containsKey(to))
					mychat = (SingleChat) this.app.chatusers.get(to);
				else if(this.app.getActiveMemeber().equals(to))
					mychat = (SingleChat) this.app.getTempChat();
				else
					mychat = this.app.newChat(to);
			}
		}
		mychat.sendMessageFromMyDevice(false);
		String msgBody = msg.getBody();
		
		Acknowledge ack = Acknowledge.NONE;
		if(msg.isAck()){
			ack = Acknowledge.ACKNOWLEDGE;
		}
		if (msg.isVoicecall()) {
			mychat.saveVoiceCallMessage(msgBody, msg.getPacketID(), "Me", false,
					System.currentTimeMillis(), ChatLog.LOG_NONE);
		} 
		else {
			// The message is saved as not incoming with sender "Me". Its status is then set to
			// delivered to server, both in memory and in the database row for this packet id.
			mychat.saveMessage(msgBody, "Me", false, false, System.currentTimeMillis(), msg.getPacketID(), false, ChatLog.LOG_NONE, msg.isBuzz(),msg.getRid(),ack,false);
			mychat.messageInfo.setMessageStatus(MessageStatus.DELIVERD_TO_SERVER);
			this.values.clear();
			this.values.put("status",MessageStatus.DELIVERD_TO_SERVER.ordinal());
			this.dbAdapter.updateMessageStatus(to, msg.getPacketID(), values);
			this.app.sendRefreshMessageBroadcast();
		}
		updateChatlist();
		// Any unread messages in this chat are marked read once the outgoing copy is saved.
		if(mychat.getUnreadMessageCount() != 0){
			mychat.updateUnreadToRead();
		}			
	}

}
