/*
 * Runs the post-login sync sequence whenever processPacket is called; the incoming packet only
 * triggers it, and its content is not read. When logs are kept on the server, it sends status
 * requests and blocks for each reply. It then always syncs messages, schedules the resend of
 * stored offline files after five seconds, and reloads rosters and presence only when logs are not
 * on the server. The constructor binds its helper listeners to the connection that is current at
 * that moment.
 */
package xmpp.log;

import android.database.Cursor;

import general.Info;
import general.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

import xmpp.AcknowledgeMessageidListener;
import xmpp.MessageStatusCategory;
import xmpp.MessageStatusListener;
import xmpp.ReadmsgidListener;
import xmpp.XmppClient;
import xmpp.filetransfer.OutgoingFileTransferMonitor;

public class IncomingLogRequest implements  PacketListener{

	private MyApplication app;

	private MessageStatusListener msgstatuslistener = null;
	private ReadmsgidListener readmsgidlistener = null;
	private AcknowledgeMessageidListener acknowledgeMessageidListener = null;
	private MessageStatusCategory msgstatuscategory = null;
	public IncomingLogRequest(MyApplication app){
		this.app = app;
		msgstatuslistener = new MessageStatusListener(app,app.client.getConnection());
		readmsgidlistener = new ReadmsgidListener(app,app.client.getConnection());
		acknowledgeMessageidListener = new AcknowledgeMessageidListener(app,app.client.getConnection());
		msgstatuscategory = new MessageStatusCategory(app,app.client.getConnection());
	}
	

	@Override
	public void processPacket(Packet packet) {
		try{
			if(app.logsavedInServer){
				// compareToCurrentVersion returning -1 selects the single category request.
				// Otherwise two requests run one after the other, each with its own collector.
				if(app.compareToCurrentVersion("1.5.0") == -1){
					// The collector exists before the request is sent so the reply cannot be
					// missed. nextResult waits at most the response timeout for it.
					PacketCollector collector  = app.client.getConnection().createPacketCollector(msgstatuscategory);
					if (msgstatuscategory.sendRequest()) {
						packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
						if (packet != null) msgstatuscategory.processPacket(packet);
					}
					// The collector is cancelled whether or not the request was sent or a reply
					// came, so it stops gathering packets.
					collector.cancel();
				}else{
					PacketCollector collector  = app.client.getConnection().createPacketCollector(msgstatuslistener);
					if (msgstatuslistener.sendRequest()) {
						packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
						if (packet != null) msgstatuslistener.processPacket(packet);
					}
					collector.cancel();

					PacketCollector collector1  = app.client.getConnection().createPacketCollector(readmsgidlistener);
					if (readmsgidlistener.sendRequest()) {
						packet = collector1.nextResult(XmppClient.RESPONSE_TIME_OUT);
						if (packet != null) readmsgidlistener.processPacket(packet);
					}
					collector1.cancel();
				}
			}
			
		}catch(Exception e){
			// A failure in the requests is only printed; message sync, the offline file resend and
			// the roster reload still go ahead.
			e.printStackTrace();
		}
		app.syncMessages();
		sendOfflineFile();
		
		if(app.logsavedInServer == false) {
			app.client.reloadRostersAndPresence();
		}
	}
	
	/**
	 * Sends a custom message with cmd CMD_ROOM_AVAILABLE and waits up to 15000 ms for a custom
	 * reply carrying the same cmd. A reply's content is not examined here.
	 */
	private void requestRooms(){
		try{
			Message message = new Message();
			message.setType(Message.Type.custom);
			message.setFrom(app.getDataBaseAdapter().myjabberid);
			message.setMt("5");
			message.setCmd(Info.CMD_ROOM_AVAILABLE);
			
			PacketFilter filter = new PacketFilter() {
				Message msg = null;
				@Override
				public boolean accept(Packet packet) {
					if(packet instanceof Message){
						msg = (Message) packet;
						if(msg.getType() == Message.Type.custom ){
							if(msg.getCmd() != null && msg.getCmd().equalsIgnoreCase(Info.CMD_ROOM_AVAILABLE)){
								return true;
							}
						}
					}
					return false;
				}
			};
			
			final  PacketCollector rcollector =  
				app.client.getConnection().createPacketCollector(filter);
			
			app.client.getConnection().sendPacket(message);
			
			Packet packet = rcollector.nextResult(15000);
			rcollector.cancel();
			
			// no reply within the timeout: request each room's log separately
			if(packet == null){
				Set<String> roomset = app.rooms.keySet();
				Iterator<String> iterator = roomset.iterator();
				String roomId = null;
			
				while(iterator.hasNext()){
					roomId = iterator.next();
					app.requestRoomLog(roomId);
				
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void sendOfflineFile(){
		// One-shot task on a new Timer thread, delayed 5000 ms.
		new Timer().schedule(new OfflineFile(), 5000);
	}
	
	/**
	 * Rebuilds an outgoing transfer for each stored single-chat offline file and queues it. The
	 * cursor columns map as follows: 0 becomes the queue position, 1 is the file path, 2 is the
	 * peer, 3 is the description and 4 is the time, which becomes the dt attribute.
	 */
	private class OfflineFile extends TimerTask{

		private File file = null;
		private OutgoingFileTransferMonitor ofm = null;
		private Cursor cursor = null;
		private Queue<OutgoingFileTransferMonitor> queue = null;
		
		@Override
		public void run() {		
			
			String[] columns = new String[]{
					"_id",
					"filepath",
					"jabberid",
					"fdescription",
					"time"
			};
			
			cursor = app.getDataBaseAdapter().readSingleChatOfflineFiles(columns);
		
			queue = app.getOutGoingQueue();
			
			// An empty cursor queues nothing, but sendfiles still runs below.
			if(cursor.moveToFirst()) {
				try{
					do{
						file = new File(cursor.getString(1));
						// Rows whose file no longer exists on disk are skipped.
						if(file.exists()){
							ofm =  new OutgoingFileTransferMonitor(app,file, 
									app.filetransfermanager.createOutgoingFileTransfer(cursor.getString(2)));
							ofm.setOffline(true);
							ofm.setPosition(cursor.getLong(0));
							ofm.setFdescription(cursor.getString(3));
							try{
								// A failed conversion leaves dt null, so the transfer is sent
								// without a dt attribute.
								ofm.setDt(Util.longToGMTDateStringFormat(cursor.getLong(4)));
							}catch(Exception e){}
							queue.add(ofm);
						}
					}while(cursor.moveToNext());
				}catch(NullPointerException e){}
			}
			
			cursor.close();
			app.sendfiles();
			cursor = null;
		}
	}
}
