/*
 * Wraps one Smack outgoing file transfer and registers itself as that transfer's negotiation
 * callback, so the transfer's status changes are saved as file statuses for the peer. On
 * completion, cancellation or error it calls app.sendfiles() so the outgoing queue keeps moving.
 * Callers set the description, dt, remote-server flag and room-profile flag first; sendFile then
 * copies them onto the transfer and starts it. The first two constructors store a digest of the
 * stream id with the file path and compute the hash field. The three-flag constructor does
 * neither, so hash stays null until setHash is called.
 */
package xmpp.filetransfer;

import android.content.ContentValues;

import chats.ChatType;
import chats.FileStatus;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Utils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import privalia.outputmessenger.MyApplication;

public class OutgoingFileTransferMonitor extends FileTransferMonitor implements FileTransfer.NegotiationProgress {

	private OutgoingFileTransfer outgoingfile = null;
	private File file = null;
	private String hash = null;
	private boolean offline = false;
	private boolean background = false;
	private boolean room = false;
	private boolean uploadroomprofile = false;
	/**
	 * Set only when an error arrives with a server message, so that a later
	 * errorEstablishingStream does not overwrite the Denied or RemoteServerNotConnected status
	 * with Canceled.
	 */
	private boolean denied = false;
	private boolean remoteServer;
	private String remoteServerId = "";
	/**
	 * Compared case-insensitively with the server error message: a match saves
	 * RemoteServerNotConnected, and any other message saves Denied.
	 */
	private final String REMOTE_SERVER_ERROR_MSG = "Remote Server not connected";
	private String fdescription = "";
	private ChatType chatType = ChatType.NONE;
	private String dt = null;
	
	public OutgoingFileTransferMonitor(MyApplication application,File file,OutgoingFileTransfer outgoingfile){
		super(application);
		this.outgoingfile = outgoingfile;
		this.file = file;
		// The callback is registered before the hash work so that status changes from this
		// transfer reach statusUpdated and errorEstablishingStream.
		this.outgoingfile.setCallback(this);
		saveFileHash();
		// Any peer containing "conference" is treated as a room; makeHash(true) also switches the
		// transfer into chat-room mode.
		if(getPeer().contains("conference")){
			makeHash(true);
			room = true;
		}else{
			makeHash(false);
		}
	}
	
	public OutgoingFileTransferMonitor(MyApplication application,File file,OutgoingFileTransfer outgoingfile,boolean room){
		super(application);
		this.outgoingfile = outgoingfile;
		this.file = file;
		this.room = room;
		this.outgoingfile.setCallback(this);
		saveFileHash();
		makeHash(room);	
	}
	
	/**
	 * Unlike the other constructors, this one neither stores a file hash nor computes one.
	 */
	public OutgoingFileTransferMonitor(MyApplication application,File file,OutgoingFileTransfer outgoingfile,boolean room,boolean notification){
		super(application);
		this.outgoingfile = outgoingfile;
		this.file = file;
		this.outgoingfile.setCallback(this);
		this.room = room;
	}
	
	/**
	 * Reads getStreamId() from outgoingfile, so it must run after that field is set. The stored
	 * digest always uses empty JIDs, so for a one-to-one peer it differs from the hash field that
	 * makeHash computes.
	 */
	private void saveFileHash(){
		String hash = Socks5Utils.createDigest(getStreamId(), "", "");
		ContentValues values = new ContentValues();
		values.put("filepath",file.getAbsolutePath());
		values.put("hash", hash);
		dbAdapter.insertFileHash(values);		
	}
	
	/**
	 * Rooms and conference peers hash the stream id alone. Other peers hash the stream id together
	 * with the own jabber id and the peer, giving a different digest for each sender and receiver
	 * pair.
	 */
	private void makeHash(boolean room){
		if(room){
			outgoingfile.enableChatRoom();
			hash = Socks5Utils.createDigest(getStreamId(), "",  "");
		}else{
			if(getPeer().contains("conference")){
				hash = Socks5Utils.createDigest(getStreamId(),"","");
			}else{
				hash = Socks5Utils.createDigest(getStreamId(), 
						dbAdapter.myjabberid, 
						getPeer());
			}
		}
	}
	
	public void setBackground(boolean background) {
		this.background = background;
	}
	
	public boolean isBackground() {
		return background;
	}
	
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	public boolean isOffline() {
		return offline;
	}
	
	public boolean isRoom() {
		return room;
	}
	
	public void setSecureChat(boolean secure){
		outgoingfile.setOTR(secure);
	}
	
	public void setFdescription(String fdescription){
		this.fdescription = fdescription;
	}
	
	public void setSilent(boolean silent){
		this.outgoingfile.setSilent(silent);
	}
	
	public void setUploadRoomProfile(boolean upload){
		this.uploadroomprofile = upload;
	}
	
	public void setChatType(ChatType chatType){
		this.chatType = chatType;
	}
	
	public ChatType getChatType(){
		return chatType;
	}
	
	public void setCallback(FileTransfer.NegotiationProgress progress){
		this.outgoingfile.setCallback(progress);
	}
	
	public void setDt(String dt){
		this.dt = dt;
	}
	
	/**
	 * When uploadroomprofile is set, chat-room mode is disabled even if a constructor enabled it,
	 * and serverfirst is left untouched. The attributes map is sent even when empty, holding only
	 * dt and/or remoteserver="1". An XMPPException is only printed, and no status is saved for it.
	 */
	public void sendFile(){
		
		try {
			outgoingfile.setFdescription(fdescription);
			if(uploadroomprofile){
				outgoingfile.setUploadroomprofile(true);
				outgoingfile.disableChatRoom();
			}else
				outgoingfile.setServerfirst(app.fileSavedInServer);
			
			Map<String,String> attributes = new HashMap<String, String>();
			if(this.dt != null)
				attributes.put("dt", dt);
			if(this.remoteServer)
				attributes.put("remoteserver", "1");
			
			outgoingfile.setAttributes(attributes);
			outgoingfile.sendFile(file,"");
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel() {
		// Cancels on a new thread, so the caller does not wait on the network. Any exception from
		// sending the error IQ is swallowed.
		new Thread(){
			public void run(){
				outgoingfile.cancel();
				String streamid = getStreamId();
				// Tells the peer that the stream was refused: the IQ carries this transfer's
				// stream id, is addressed from the own user to the peer, and has a forbidden
				// error.
				IQ response = FileTransferNegotiator.createIQ(streamid, outgoingfile.getPeer(),
						app.client.getConnection().getUser(), IQ.Type.ERROR);
				response.setError(new XMPPError(XMPPError.Condition.forbidden));
				try{
					app.client.getConnection().sendPacket(response);
				}catch(Exception ex){}
			}
		}.start();		
	}

	@Override
	public String getStreamId() {
		return outgoingfile.getStreamID();
	}

	@Override
	public void updateProgress() {
		updateProgress((float)outgoingfile.getProgress());
	}
	
	@Override
	public void statusUpdated(FileTransfer.Status arg0, FileTransfer.Status arg1) {

		if(arg1 == FileTransfer.Status.in_progress){
			saveStatus((short)FileStatus.Sending.ordinal(),outgoingfile.getPeer());
		}else if(arg1 == FileTransfer.Status.complete){
			saveStatus((short)FileStatus.Successful.ordinal(),outgoingfile.getPeer());
			
			app.sendfiles();
		}else if(arg1 == FileTransfer.Status.cancelled || arg1 == FileTransfer.Status.error){
			// Only an error that carries a server message is classified; a plain error or a cancel
			// falls through to Canceled.
			if(arg1 == FileTransfer.Status.error && outgoingfile.serverErrorMsg != null){
				FileStatus fstatus = null;
				if(outgoingfile.serverErrorMsg.equalsIgnoreCase(REMOTE_SERVER_ERROR_MSG))
					fstatus = FileStatus.RemoteServerNotConnected;
				else
					fstatus = FileStatus.Denied;
				saveStatus((short)fstatus.ordinal(),outgoingfile.getPeer(),outgoingfile.serverErrorMsg);
				denied = true;
			}else{
				saveStatus((short)FileStatus.Canceled.ordinal(),outgoingfile.getPeer());
			}
			
			app.sendfiles();
		}
	} 

	@Override
	public void deleteFile() {
	}

	@Override
	public void errorEstablishingStream(Exception arg0) {
		// Saves Canceled unless statusUpdated has already recorded a server refusal for this
		// transfer.
		arg0.printStackTrace();
		if(!denied)
			saveStatus((short)FileStatus.Canceled.ordinal(),outgoingfile.getPeer());
	}

	@Override
	public void fileTransferProgress(int arg0) {
	}

	@Override
	public void outputStreamEstablished(OutputStream arg0) {
	}

	@Override
	public String getPeer() {
		return outgoingfile.getPeer();
	}

	@Override
	public String getHash() {
		return this.hash;
	}
	
	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public void enableRemoteServer(){
		this.remoteServer = true;
	}
	
	public void setRemoteServerId(String remoteServerId){
		this.remoteServerId = remoteServerId; 
	}
	
	@Override
	public void canceled() {
	}
}
