/*
 * Receives one-to-one chat messages from the Smack connection, stores them in the matching
 * SingleChat, and sends delivered or displayed receipts back to the sender. processMessage picks
 * the message time, then takes one of three paths: the chat currently on screen, a message delayed
 * while offline, or a live message for another chat. Each path that is not on screen ends in
 * openchat, which saves, notifies and records the message id in the delivered table. Later, a
 * "Displayed Status" broadcast makes sendDispalyedStatusToJabberid send displayed receipts for
 * those recorded ids on a background thread. The shared fields from and singlechat are overwritten
 * on every call.
 */
package xmpp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import chats.Acknowledge;
import chats.ChatLog;
import chats.ChatType;
import chats.MessageType;
import chats.SingleChat;

import conversationtone.ConversationTone;

import database.DataBaseAdapter;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import notification.OutputNotification;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class SCMessageHandler implements ChatStateListener {

	private DataBaseAdapter dbAdapter = null;
	protected XMPPConnection connection = null;
	private PacketExtension packetextension = null;
	private XmlPullParserFactory factory = null;
	private XmlPullParser xpp = null;
	public static final String NAMESPACE = "jabber:x:delay";
	public static final String ELEMENT_NAME = "x";
	private boolean offlinemsg = false;
	private Intent chatintent = null;
	private Receiver receiver = null;
	private Thread statusThread = null;
	private ConversationTone cTone = null;
	private String from = null;
	private SingleChat singlechat = null;
	private SimpleDateFormat format = null;
	protected MyApplication app;

	public SCMessageHandler(MyApplication app, XMPPConnection connection) {
		this.app = app;
		dbAdapter = app.getDataBaseAdapter();
		this.connection = connection;
		// Used both for the dt attribute and for the delay stamp, so both are read as
		// second-precision GMT times.
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		chatintent = app.NewChatIntent();
		chatintent.putExtra("privalia.outputmessenger.chattype",
				ChatType.SINGLE_CHAT.ordinal());
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// If the factory fails, xpp stays null; offlineMessage then catches the resulting
			// exception and returns null, so delayed messages fall back to dt or date.
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Displayed Status");
		// The receiver stays registered until unRegisterReciver is called.
		this.app.registerMyReceiver(app, receiver, filter);
		cTone = ConversationTone.getInstance(app);
	}

	public void unRegisterReciver() {
		app.unregisterReceiver(receiver);
	}

	private class Receiver extends BroadcastReceiver {
		private String jabberid = null, action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (action
					.equals("Displayed Status")) {
				jabberid = intent.getStringExtra("xmpp.jabberid");
				// The broadcast must carry the chat id in "xmpp.jabberid"; the receipts are then
				// sent for that chat.
				sendDispalyedStatusToJabberid(jabberid);
			}
		}
	}

	public synchronized void sendDispalyedStatusToJabberid(
			final String jabberid) {
		// The synchronized modifier only covers creating and starting the thread; the database and
		// network work runs after the method returns, so two broadcasts can overlap.
		statusThread = new Thread() {
			private ContentValues values = null;

			@Override
			public void run() {
				try {
					this.values = new ContentValues();
					// All delivered-table rows for this chat are marked read, whether or not the
					// client is authenticated.
					this.values.put("readed",
							true);
					dbAdapter.updateDeliveredTable(this.values,
							"jabberid=?",
							new String[] { jabberid });
					if (app.client.isAuthenticated()) {
						Cursor c = app.getDataBaseAdapter()
								.getMessageIdsFromDeliveredTable(jabberid);
						try {
						if (c.moveToFirst())
							do {
								sendDisplayedStatus(jabberid, c.getString(0));
							} while (c.moveToNext());
						// The same compareToCurrentVersion("1.5.0") test appears in
						// sendDisplayedStatus. When it returns 1, the rows are deleted here.
						// Otherwise they stay, and each id is added to the sent-displayed
						// collection.
						if (c.getCount() != 0
								&& app.compareToCurrentVersion("1.5.0") == 1)
							app.getDataBaseAdapter()
									.deleteJabberidFromDeliveredTable(
											jabberid);
						} finally {
							// The finally block closes the cursor even when sending a receipt
							// throws.
							c.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		statusThread.start();
		// The field is cleared at once; the started thread keeps running on its own reference.
		statusThread = null;
	}

	@Override
	public void processMessage(org.jivesoftware.smack.Chat chat,
			org.jivesoftware.smack.packet.Message message) {
		try {
			// Bodyless packets such as events and chat states are ignored here.
			if (message.getBody() == null)
				return;
			// A packet id that is already stored means a repeated delivery: the receipt and id row
			// are sent and stored again so the sender gets its ack, but the message is not saved
			// twice.
			if (dbAdapter.isMessageThere(message.getPacketID())) {
				sendDeliverdStatus(chat.getParticipant(),
						message.getPacketID());
				saveMessageId(chat.getParticipant(), message.getPacketID());
				return;
			}
			from = chat.getParticipant();
			this.packetextension = message.getExtension(ELEMENT_NAME,
					NAMESPACE);
			String body = message.getBody();
			app.validateStatusAndUpdate(from);
			long Time = 0l;
			// A jabber:x:delay extension marks a message stored while offline, so its time comes
			// from that stamp; a stamp that cannot be read falls back to dt or date as for a live one.
			offlinemsg = this.packetextension != null;
			Date stamp = offlinemsg ? offlineMessage(this.packetextension
					.toXML()) : null;
			if (stamp != null) {
				Time = stamp.getTime();
			} else {
				if (message.getDt() != null) {

					try {
						long datetime = format.parse(message.getDt())
								.getTime();
						long currettime = System.currentTimeMillis();
						// Sender stamps in the future are clamped to the local clock, so a dt one
						// hour ahead is stored as now.
						if (datetime > System.currentTimeMillis())
							datetime = currettime;
						Time = datetime;
					} catch (Exception e) {
						e.printStackTrace();
						Time = System.currentTimeMillis();
					}

				} else {
					// When neither a delay stamp nor dt is present, the packet date is used, and a
					// zero date becomes the current time.
					Time = message.getDate();
					if (Time == 0l)
						Time = System.currentTimeMillis();
				}
			}
			Acknowledge acknowledge = Acknowledge.NONE;
			if (message.isAck())
				acknowledge = Acknowledge.ACKNOWLEDGE;
			if (message.isBuzz())
				OutputNotification.getInstance().vibrate();
			app.expandTimer();
			// The active member is matched case-insensitively, but the chatusers lookup below uses
			// the exact from string; a miss falls back to the temporary chat.
			if (isActiveMember(from)) {
				singlechat = (SingleChat) app.chatusers.get(from);
				if (singlechat == null)
					singlechat = (SingleChat) app.getTempChat();
				validateSecureChat(message.getType());
				boolean isPaused = !app.isApplicationOpen();
				if (message.isVoicecall())
					singlechat.saveVoiceCallMessage(body,
							message.getPacketID(), singlechat.getName(), true,
							System.currentTimeMillis(),
							ChatLog.LOG_NONE);
				else {
					// On this path the saved time is the current clock; the computed Time is used
					// only by openchat.
					singlechat.saveMessage(body, singlechat.getName(), true,
							false, System.currentTimeMillis(), message
									.getPacketID(), isPaused,
							ChatLog.LOG_NONE, message.isBuzz(),
							message.getRid(), acknowledge, message
									.isAutodownload());
				}
				// An open application counts as read at once and gets a displayed receipt.
				// Otherwise the message gets a delivered receipt and its id is stored for a later
				// displayed receipt.
				if (app.isApplicationOpen())
					sendDisplayedStatus(singlechat.getChatId(),
							message.getPacketID());
				else {
					// Acknowledge messages are left out of the unread count; the notification text
					// adds them back through getAckmessagecount.
					if (acknowledge == Acknowledge.NONE) {
						short count = singlechat.getUnreadMessageCount();
						count++;
						singlechat.setUnreadMessageCount(count);
					}
					showNotification(singlechat, System.currentTimeMillis());
					
					sendDeliverdStatus(singlechat.getChatId(), message.getPacketID());
					saveMessageId(singlechat.getChatId(), message.getPacketID());
				}
				
				cTone.playIncomingTone();
				
			}
			else {
				// Delayed messages skip validateSecureChat, so the chat's secure flag keeps its
				// earlier value.
				if (offlinemsg) {
					if (app.offlinechatusers.containsKey(from)) {
						singlechat = (SingleChat) app.offlinechatusers
								.get(from);
					} else {
						singlechat = app.newChat(from);
					}
					try {
						openchat(singlechat, body, Time, message
								.getPacketID(), true, message.isBuzz(), message
								.getRid(), acknowledge, message.isAutodownload(), message.isVoicecall());
					} catch (Exception e) {
						// The wrapped exception is caught by the outer handler and printed, so the
						// receipt for this message is not sent.
						throw new RuntimeException(e);
					}
				} else {
					// Lookup order is offlinechatusers, then chatusers, then a new chat, under the
					// chatusers lock so that concurrent messages do not create two chats for one
					// sender.
					synchronized (app.chatusers) {
						if (app.offlinechatusers.containsKey(from)) {
							singlechat = (SingleChat) app.offlinechatusers
									.get(from);
						} else {
							if (app.chatusers.containsKey(from)) {
								singlechat = (SingleChat) app.chatusers
										.get(from);
							} else
								singlechat = app.newChat(from);
						}
						validateSecureChat(message.getType());
						openchat(singlechat, body, Time, message.getPacketID(),
								false, message.isBuzz(), message.getRid(),
								acknowledge, message.isAutodownload(), message.isVoicecall());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This reset is skipped by the two early returns above, but those returns happen before
		// from is assigned.
		from = null;
	}

	private void validateSecureChat(Message.Type type) {
		// Any message type other than securechat turns secure mode off for the chat.
		switch (type) {
		case securechat:
			singlechat.setSecureChatEnabled(true);
			break;
		default:
			singlechat.setSecureChatEnabled(false);
			break;
		}
	}

	private boolean isActiveMember(String jabberid) {
		if (app.getActiveMemeber().equalsIgnoreCase(jabberid))
			return true;
		return false;
	}

	private void openchat(SingleChat singlechat, String msg, long time,
			String messageid, boolean offline, boolean isBuzzz, String rid,
			Acknowledge acknowledge, boolean isautodownload, boolean isVoicecall) {
		// Voice call entries are saved without a notification, but they still get a delivered
		// receipt and an id row below.
		if(isVoicecall)
			singlechat.saveVoiceCallMessage(msg, messageid, singlechat.getName(), true, time, ChatLog.LOG_NONE);
		else {
			try {
				singlechat.saveMessage(msg, singlechat.getName(), true, false,
						time, messageid, true, ChatLog.LOG_NONE, isBuzzz, rid,
						acknowledge, isautodownload);
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean isOpen = app.isApplicationOpen();

			// The application being closed always notifies. When it is open, only delayed messages
			// notify.
			if (isOpen == false) {
				showNotification(singlechat, time);
				
			}
			else {
				if (offline)
					showNotification(singlechat, time);
			}
		}
		// Every message handled by openchat gets its id recorded, so that a later displayed
		// broadcast can send displayed receipts for it.
		sendDeliverdStatus(singlechat.getChatId(), messageid);
		saveMessageId(singlechat.getChatId(), messageid);
	}

	public synchronized void saveMessageId(String jabberid, String messageid) {
		ContentValues values = new ContentValues();
		values.clear();
		values.put("jabberid", jabberid);
		values.put("messageid", messageid);
		app.getDataBaseAdapter().insertIntoDeliveredTable(values);
	}

	public synchronized void sendDeliverdStatus(String to, String messageid) {

		MessageEvent event = new MessageEvent();
		event.setDelivered(true);
		event.setPacketID(messageid);
		Message msg = new Message(to);
		msg.setType(Message.Type.chat);
		msg.addExtension(event);
		// The receipt is a chat-type message whose MessageEvent carries the original packet id and
		// the delivered flag.
		app.client.getConnection().sendPacket(msg);
	}
	public synchronized void sendDisplayedStatus(String to, String messageid) {

		MessageEvent event = new MessageEvent();
		event.setDisplayed(true);
		event.setPacketID(messageid);
		Message msg = new Message(to);
		msg.setType(Message.Type.chat);
		msg.addExtension(event);
		app.client.getConnection().sendPacket(msg);
		// The id is saved as the last one read, whichever branch the version test below takes.
		app.saveLastReadedStatusMessageid(messageid);
		if (app.compareToCurrentVersion("1.5.0") != 1)
			app.addTosentDisplayedCollection(messageid);
	}

	@Override
	public void stateChanged(Chat chat, ChatState state) {

	}

	/** Reads the delay timestamp from the first start tag of the extension XML. */
	private Date offlineMessage(String msg) {
		Date d = null;
		try {
			xpp.setInput(new StringReader(msg));
			int eventType = xpp.getEventType();
			// The loop runs until END_DOCUMENT (1) and stops at the first START_TAG (2). It
			// returns null when there is no start tag or the first attribute does not parse.
			while (eventType != 1) {
				if (eventType == 2) {
					d = format.parse(xpp.getAttributeValue(0));
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}


	/**
	 * The caller supplies the text, unlike the private overload, which builds the text from the
	 * chat's counts.
	 */
	public void showNotification(SingleChat chat, String msg, long shutdown_time) {
		int id = app.getNotificationId(chat.getChatId());
		chatintent.putExtra("privalia.outputmessenger.jabberid", chat.getChatId());
		OutputNotification.getInstance().fireNotification(
				chat.getName() + " Says", chat.getName(), msg,
				app.getBitmapFromMemCache(chat.getChatId()),
				R.drawable.icon_message_chat_you, id,
				app.getDataBaseAdapter().uri_chat, shutdown_time,
				chat.getName(), msg, chat.getLastMessageInfo()
						.getMessageid(), chat.getChatId(),
				ChatType.SINGLE_CHAT, MessageType.MESSAGE);
	}

	private void showNotification(SingleChat singlechat, long time) {
		int id = app.getNotificationId(singlechat.getChatId());
		chatintent.putExtra("privalia.outputmessenger.jabberid",
				singlechat.getChatId());
		// Example: two unread ids plus one ack message give 3, shown as "3 Messages"; a total of 0
		// or 1 shows the last message's own text.
		short count = (short) (singlechat.getUnreadMessageidsCount() + singlechat
				.getAckmessagecount());
		String msg = null;
		if (count > 1)
			msg = count + " Messages";
		else
			msg = singlechat.getLastMessageInfo().getNotificationMessage();
		OutputNotification
				.getInstance()
				.fireNotification(singlechat.getName() + " Says",
						singlechat.getName(), msg,
						app.getBitmapFromMemCache(singlechat.getChatId()),
						R.drawable.icon_message_chat_you, id,
						app.getDataBaseAdapter().uri_chat, time,
						singlechat.getName(),
						singlechat.getLastMessageInfo()
								.getNotificationMessage(),
						singlechat.getLastMessageInfo().getMessageid(),
						singlechat.getChatId(), ChatType.SINGLE_CHAT,
						MessageType.MESSAGE);
	}
}
