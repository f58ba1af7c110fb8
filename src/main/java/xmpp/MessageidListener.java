/*
 * Logs the packet ids of selected messages and is marked deprecated. The constructor registers the
 * listener on the client connection together with an inline filter. The filter accepts messages
 * that have a non-empty packet id and no existing packet id, are not from a chat room, and come
 * from senders that containsChatid does not report. Chat and groupchat types pass; custom messages
 * pass only for the mail command or the announcement flag.
 */
package xmpp;

import android.util.Log;

import database.DataBaseAdapter;

import general.Info;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

@Deprecated
public class MessageidListener implements PacketListener
{
	private DataBaseAdapter dbAdapter = null;
	private Message message = null;
	public MessageidListener(final MyApplication app)
	{
		dbAdapter = app.getDataBaseAdapter();
		app.client.getConnection().addPacketListener(this, new PacketFilter()
		{
			Message.Type type = null;
			@Override
			public boolean accept(Packet packet)
			{
				if(packet instanceof Message && packet.getPacketID() != null)
				{
					if(!packet.getPacketID().isEmpty())
					{
						// The filter writes the shared message field, which processPacket
						// overwrites again.
						message = (Message) packet;
						if(message.getExistPacketId() == null && !message.isChatRoom())
						{
							if(app.containsChatid(packet.getFrom()))
							{
								return false;
							}
							type = message.getType();
							switch (type)
							{
								case chat:
									return true;
									
									
								case groupchat:
									return true;
									
								// A custom message that matches neither check falls through to
								// default and is rejected.
								case custom:
									String cmd = message.getCmd();
									String requestcmd = message.getMail();
									if(isMail(cmd))
									{
										return true;
									}
									if(isAnnouncement(requestcmd))
									{
										return true;
									}

								default:
									break;
							}
						}
						
					}
				}
				return false;
			}
		});
	}
	
	private boolean isAnnouncement(String mail)
	{
		if(mail != null)
		{
			// The announcement flag is compared without regard to case.
			if(mail.equalsIgnoreCase("A"))
			{
				return true;
			}
			
		}
		return false;
	}
	
	private boolean isMail(String command)
	{
		if(command != null)
		{
			if(command.equalsIgnoreCase(Info.CMD_MAIL))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void processPacket(Packet packet)
	{
		message = (Message) packet;
		if(message.getType() == Message.Type.custom)
		{
			Log.v("last messageid", " message id ");
		}
		else
		{
			Log.v("last messageid", " packet id "+packet.getPacketID());
		}
	}
}
