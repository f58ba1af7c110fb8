/*
 * Requests displayed receipts in bulk and applies them. sendRequest sends a custom message with
 * command 74 that carries the last displayed id, or a count of 100 when no id is saved. accept
 * lets through command 74 messages whose RMType is absent or not "R". processPacket reads the body
 * as comma-separated "messageid|timestamp" entries and marks each one DISPLAYED in the database
 * and in the chat summaries. It then saves the last id and broadcasts a refresh.
 */
package xmpp;

import android.content.ContentValues;

import chats.Chat;
import chats.MessageStatus;

import database.DataBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class MessageStatusListener implements PacketFilter
{
	private DataBaseAdapter dbAdapter = null;
	private MyApplication app = null;
	private XMPPConnection connection = null;
	private Message message = null;
	private SimpleDateFormat format = null;
	private ContentValues values = null;
	
	public MessageStatusListener(MyApplication application, XMPPConnection connection)
	{
		this.app = application;
		this.connection = connection;
		dbAdapter = app.getDataBaseAdapter();
		values = new ContentValues();
		// Timestamps are parsed in GMT with no zone suffix and no fractional seconds.
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public boolean sendRequest() 
	{
		String messageid = app.getLastDisplayedMessageId();
		int compared = app.compareToCurrentVersion("1.5.0");
		
		// Returns false without sending only when no id is saved and the version comparison
		// returns 0 or 1; an empty id with any other result is sent with tcnt 100.
		if(messageid.isEmpty() && (compared == 1 || compared == 0))
		{
			return false;
		}
		
		// Once sent, the displayed ids of the previous answer are cleared (this answer fills them);
		// the saved id stays until the answer replaces it, so a failed send is asked again later.
		Message message = new Message();
		message.setType(Message.Type.custom);
		message.setFrom(connection.getUser());
		message.setMt("5");
		message.setCmd("74");
		message.setMid(messageid);
		if(messageid.isEmpty())
		{
			message.setTcnt("100");
		}
		message.toXML();
		connection.sendPacket(message);
		clearDisplayedMessageid();
		return true;
	}
	public void clearDisplayedMessageid()
	{
		app.clearDisplayedMessageid();
	}
	@Override
	public boolean accept(Packet packet)
	{
		if (packet instanceof Message)
		{
			message = (Message) packet;
			if (message.getCmd() != null
					&& message.getCmd().equals("74"))
			{
				if (message.getRMType() == null)
					return true;
				if (!message.getRMType().equals("R"))
					return true;
			}
		}

		return false;
	}

	public void processPacket(Packet packet)
	{
		
		message = (Message) packet;
		String messagestatus = message.getBody();
		if (messagestatus == null || messagestatus.isEmpty())
			return;
		
		String messageidstatus = "";
		String split[] = messagestatus.split(",");
		String messageid = null;
		long serverdeliveredtime = 0;
		
		HashMap<String, Chat> map = new HashMap<String, Chat>();
		// The copy lets matched chats be removed during the loop, so each chat is updated at most
		// once, while app.chatusers itself is left untouched.
		map.putAll(app.chatusers);

		for (String string : split)
		{
			messageidstatus = string; // messageid|yyyy-MM-ddTHH:mm:ss
			String data[] = messageidstatus.split("\\|");
			messageid = data[0];
			SimpleDateFormat dateTime = format;
			app.addToDisplayedMessageid(messageid);
			try
			{
				// If parsing fails, serverdeliveredtime keeps the previous entry's value, or 0 for
				// the first entry.
				serverdeliveredtime = dateTime.parse(data[1]).getTime();
			} catch (ParseException e)
			{
				e.printStackTrace();
			}

			values.clear();
			values.put("status", MessageStatus.DISPLAYED.ordinal());
			values.put("statusdate", serverdeliveredtime);
			dbAdapter.updateMessageWithMessageid(messageid, values);
			
			try
			{
				Iterator<Map.Entry<String, Chat>> iterator = map.entrySet().iterator();
				Chat chat = null;
				while (iterator.hasNext())
				{
					Map.Entry<String, Chat> entry = iterator.next();
					chat = entry.getValue();
					if (chat.messageInfo.getMessageid() != null
							&& chat.messageInfo.getMessageid().equals(messageid)
							)
					{
						chat.messageInfo.setMessageStatus(MessageStatus.DISPLAYED);
						iterator.remove();
						break;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Only the id of the final entry is saved as the last displayed id.
		app.saveLastDisplayedStatusMessageId(messageid);
		app.sendRefreshChatsBroadcast();
		
    	
	}
}
