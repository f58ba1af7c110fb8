/*
 * Listens for group-chat messages from rooms that the database knows but that are not yet open in
 * memory, and has GroupChatHandler build those rooms. The filter takes the sender's bare address
 * as the room id. It rejects rooms already in app.chatusers and accepts only those the database
 * lists.
 */
package xmpp;

import database.DataBaseAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

@Deprecated
public class IncomingGroupChat implements PacketListener
{

	private DataBaseAdapter dbAdapter=null;
	private Message message=null;
	private GroupChatHandler groupchathandler= null;
	
	public IncomingGroupChat(final MyApplication app, GroupChatHandler groupchathandler)
	{
		this.groupchathandler=groupchathandler;
		this.dbAdapter = app.getDataBaseAdapter();	
		app.client.getConnection().addPacketListener(this,new PacketFilter(){
			private String groupchatid=null;
			@Override
			public boolean accept(Packet packet)
			{
				if(packet instanceof Message){
					message = (Message)packet;
					if(message.getType() == Message.Type.groupchat)
					{
						groupchatid=StringUtils.parseBareAddress(message.getFrom());
						synchronized(app.chatusers)
						{
							try
							{
								// A room already in memory is rejected here. If the database check
								// throws, the exception is printed and the packet falls through to
								// rejection.
								if(app.chatusers.containsKey(groupchatid))
									return false;
								else
									return dbAdapter.isGroupChatIdThere(groupchatid);
							} 
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				return false;
			}
		});
	}
	@Override
	public void processPacket(final Packet packet)
	{
		// The room is built one second later on a new Timer thread per packet, from the sender's
		// bare address and resource part. The timer is cancelled when its task runs, which ends the thread.
		final Timer timer = new Timer();
		TimerTask timertask = new TimerTask()
		{
			
			@Override
			public void run()
			{
				timer.cancel();
				groupchathandler.makeGroupChat(StringUtils.parseBareAddress(packet.getFrom()), StringUtils.parseResource(packet.getFrom()));
			}
		};
		timer.schedule(timertask,1000);
	}
}
