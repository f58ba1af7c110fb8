/*
 * Applies secure-mode changes that arrive as bodyless control messages to the right single chat.
 * The constructor adds this listener to the connection, with a filter that selects those packets.
 * processPacket then broadcasts the new state to the open chat screen, sets it on a known chat, or
 * stores it for a chat that does not exist yet.
 */
package xmpp;

import android.content.Intent;
import android.util.Log;

import chats.SingleChat;

import database.DataBaseAdapter;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class SecureChat implements PacketListener {

	private final String ZERO="0";
	private MyApplication app;
	private Message message = null;
	private SingleChat chat = null;
	private Intent intent_schat = null;
	private String chatid = null;
	private DataBaseAdapter dbAdapter = null;

	/**
	 * 
	 * 0=OffSecure, anything else=OnSecure
	 * 
	 * */

	public SecureChat(MyApplication app) {
		this.app = app;
		this.dbAdapter = app.getDataBaseAdapter();
		this.intent_schat = new Intent();
		this.app.client.getConnection().addPacketListener(this, new PacketFilter() {
			
			private Message message = null;
			
			@Override
			public boolean accept(Packet packet) {
				// Only messages without a body pass: those with a secured value or the securechat
				// type.
				if ((packet instanceof Message && (((message = (Message) packet).getSecured() != null || message.getType()==Message.Type.securechat))
						&& message.getBody() == null)) {
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void processPacket(Packet packet) {
		message = (Message) packet;
		Log.v("SecureChat", "Secure Chat  " + message.getSecured());
		// A packet sent by this account names the other party in to, so the chat id is taken from
		// there.
		if ((chatid = message.getFrom()).equals(this.dbAdapter.myjabberid))
			chatid = message.getTo();
		boolean value = false;
		// A secured value of "0" turns secure mode off. Any other value, or a securechat packet
		// with no value, turns it on.
		if(message.getSecured()!=null)
			value=	!message.getSecured().equalsIgnoreCase(this.ZERO);
		else
			value=true;
		if (this.app.getActiveMemeber().equals(chatid)) {
			intent_schat.setAction("Securemodevalue");
			intent_schat.putExtra("privalia.outputmessenger.off-the-record",
					value);
			this.app.sendBroadcast(intent_schat);
			Log.v("SecureChat", "Secure Chat " + value + " fired");
		} else {
			if (this.app.chatusers.containsKey(chatid)) {
				chat = (SingleChat) this.app.chatusers.get(chatid);
				chat.setSecureChatEnabled(value);
				Log.v("SecureChat", "Secure Chat " + value + " fired else");
			} else {
				this.app.addToSecureChatCollection(value, chatid);
			}
		}
	}

}
