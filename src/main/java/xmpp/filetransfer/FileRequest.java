/*
 * Listens on the application's XMPP connection for custom-typed messages that carry the
 * file-request command, and answers each one by sending a file back to the sender. The filter
 * registered in the constructor decides which packets reach processPacket, so every instance stays
 * subscribed for as long as the connection keeps the listener. The file to send is looked up in
 * the database by the message's hash and sent under the message's new hash. The negotiation
 * callbacks are left empty, so this class does not react to transfer progress or status.
 */
package xmpp.filetransfer;

import database.DataBaseAdapter;

import general.Info;

import java.io.File;
import java.io.OutputStream;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import privalia.outputmessenger.MyApplication;

public class FileRequest implements PacketListener,FileTransfer.NegotiationProgress
{
	/**
	 * Database adapter
	 */
	private DataBaseAdapter dbAdapter = null;
	
	/**
	 * Message packet
	 */
	private Message message = null;
	
	private MyApplication app;
	
	public FileRequest(MyApplication application)
	{
		app = application;
		
		dbAdapter = application.getDataBaseAdapter();
		// The anonymous filter runs for every incoming packet; only a Message of type custom whose
		// command equals Info.CMD_FILE_REQUEST returns true. A null command is rejected before
		// equals is called.
		application.client.getConnection().addPacketListener(this, new PacketFilter() {
			
			private Message message;
			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {

					message = (Message) packet;

					if (message.getType() == Message.Type.custom
							&& message.getCmd() != null
							&& message.getCmd().equals(Info.CMD_FILE_REQUEST)) {
						return true;
					}

					return false;
				}

				return false;
			}
		});
	}
	
	@Override
	public void deleteFile() {
	}
	
	
	@Override
	public void errorEstablishingStream(Exception e) {
	}
	
	@Override
	public void outputStreamEstablished(OutputStream stream) {
	}
	
	@Override
	public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
	}
	
	@Override
	public void updateProgress() {
	}
	
	@Override
	public void processPacket(Packet packet) 
	{
		this.message = (Message)packet;
		
		// parseBareAddress drops the resource from the sender's address, so the transfer targets
		// the user's bare JID.
		OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(StringUtils.parseBareAddress(packet.getFrom()));
		
		transfer.setCallback(this);
		
		// The path comes from dbAdapter.filePathFromHash with the request's hash, and getNewHash
		// is passed through as the identifier for the outgoing file.
		transfer.custom_sendFile(new File(dbAdapter.filePathFromHash(message.getHash())),message.getNewHash());
	}
}
