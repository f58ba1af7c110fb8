/*
 * Receives one incoming file as the receiving side of FileTransferMonitor. A caller builds it from
 * a FileTransferRequest, sets the flags (room, offline, message id, digest, callback), calls
 * createHash, then calls autoaccept, forceaccept or accept. Accepting either receives at once, or
 * negotiates the stream on a background thread and keeps the stream-initiation packet so that a
 * later accept can use it. Status callbacks arrive in statusUpdated. On completion it may decrypt
 * the file in place with AES-CBC, adds it to the media store, builds a thumbnail, writes the path
 * to the message row, saves Successful or Canceled, and then reports to the DownloadCallback.
 */
package xmpp.filetransfer;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import chats.Chat;
import chats.FileStatus;
import chats.MessageInfo;

import com.privalia.srimaxutility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import manager.DownloadCallback;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Utils;
import org.jivesoftware.smackx.bytestreams.socks5.packet.Bytestream;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import privalia.outputmessenger.MyApplication;

import thumbnail.Thumbnail;

import xmpp.MyInfo;

public class IncomingFileTransferMonitor extends FileTransferMonitor implements 
												FileTransfer.NegotiationProgress,MediaScannerConnection.OnScanCompletedListener
{
	/**
	 * Incoming filetransfer object
	 */
	private IncomingFileTransfer incomingtransfer = null;
	
	/**
	 * Filetransfer Request object
	 */
	private FileTransferRequest transferrequest = null;
	
	/**
	 * Initiator user id
	 */
	private String initiator = null;
	
	/**
	 * When set, getHash returns messageid_hash instead of hash.
	 */
	private String messageid = null;
	
	/**
	 * Built by setMessageId as messageid@filename.
	 */
	private String messageid_hash = null;
	
	private String attachmentId = null;
	
	/**
	 * Incoming File
	 */
	private File file = null;
	
	/**
	 * StreamInitiation packet
	 */
	private volatile Packet streamInitiation = null;
	
	/**
	 * When true, the hash is built from the stream id with empty peers, and the receipt strings
	 * end with the flag "1".
	 */
	private boolean room = false;
	
	private boolean offline = false;
	
	private String hash = null;
	
	private DownloadCallback callback;
	
	/**
	 * Leads every string built in receiveFile. A null value is appended as the text "null" by
	 * StringBuilder.
	 */
	private String file_digest = null;
	
	public IncomingFileTransferMonitor(MyApplication application,FileTransferRequest request,String initiator)
	{
		super(application);
		this.transferrequest = request;
		setInitiator(initiator);
	}
	
	public IncomingFileTransferMonitor(MyApplication application, FileTransferRequest transferrequest)
	{
		super(application);
		this.transferrequest = transferrequest;
	}
	
	@Override
	protected void cleanUpObject() 
	{
		incomingtransfer = null;
		transferrequest = null;
		initiator = null;
		messageid = null;
		file = null;
		streamInitiation = null;
		hash = null;
		file_digest = null;
		super.cleanUpObject();
	}
	
	/**
	 * Clears this object's references when the garbage collector finalizes it.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		this.cleanUpObject();
		super.finalize();
	}
	
	/**
	 * Set the initiator for this file transfer
	 * @param initiator jabberid
	 */
	public void setInitiator(String initiator)
	{
		this.initiator = initiator;
	}
	
	/**
	 * Set the message id for announcement 
	 * @param messageid ID generated for current message
	 */
	public void setMessageId(String messageid)
	{
		this.messageid = messageid;
		messageid_hash = this.messageid + "@" + transferrequest.getFileName(); 
	}
	
	public void setEventAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	
	public String getAnnouncementMessageId()
	{
		return this.messageid;
	}
	
	public void setEnabledRoom(boolean toggle)
	{
		this.room = toggle;
	}
	
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	/**
	 * Set Callback 
	 * @param callback callback class
	 */
	public void setCallback(DownloadCallback callback){
		this.callback = callback;
	}
	
	/**
	 * Four cases: a direct chat with no message id, online, digests the stream id with the
	 * requestor and own JID. A conference requestor uses empty strings instead. The offline case
	 * with no message id leaves hash as it is, so only setHash fills it. A room always uses the
	 * empty-peer digest. A non-room chat with a message id leaves hash untouched, because getHash
	 * returns messageid_hash there.
	 */
	public void createHash()
	{
		if(!room && this.messageid == null)
		{
			if (!offline) {
				if (transferrequest.getRequestor().contains("conference"))
					hash = Socks5Utils.createDigest(transferrequest.getStreamID(), "","");
				else
					hash = Socks5Utils.createDigest(transferrequest.getStreamID(), transferrequest.getRequestor(), dbAdapter.myjabberid);
			}
		}else
		{
			if(room) hash = Socks5Utils.createDigest(transferrequest.getStreamID(), "","");
		}
	}
	
	@Override
	public String getHash() 
	{
		if(messageid != null)
		{
			return messageid_hash;
		}
		return hash;
	}
	
	public FileTransferRequest getFileTransferRequest()
	{
		return transferrequest;
	}
	
	/**
	 * Force to accept file
	 */
	public void forceaccept()
	{
		// Accepts and starts receiving at once, whatever the auto-accept setting is.
		createIncomingTransfer();
		receiveFile();
	}
	
	/**
	 * Automatically Accept file for autoaccept enabled else stream initiation packet
	 * will be sent to Initiator of filetransfer to receive the packet.
	 */
	public void autoaccept(boolean force_accept)
	{
		// With auto-accept on, the file is received now. Otherwise, unless force_accept is set,
		// the stream is negotiated in the background so that accept() can use it later. With
		// force_accept true and auto-accept off, the request is accepted but nothing else starts
		// here.
		createIncomingTransfer();
		if(app.isautoaccept())
			receiveFile();
		else
		{
			if (!force_accept)
				recieveStreamInitiationPacket();
		}
	}
	
	/**
	 * Get Incoming File Name by creating File with given file name 
	 * @param filename Given file name
	 * @return File object which is not exists.
	 */
	private File makeFile(String filename)
	{
		// Only the last path element of the sender's name is kept, so any directory parts are
		// dropped.
		filename = new File(filename).getName();
		File file = new File(app.getReceivedFilePath(),filename);
		
		String name = Util.stripExtension(filename);
		String ext = Util.getExtension(filename);
		short i = 1;
		// Example: if photo.jpg exists, the loop tries photo(1).jpg, then photo(2).jpg, and so on
		// until a name is free.
		while(file.exists()) 
		{
			String newName = name +"("+i+")."+ext;
			file = new File(app.getReceivedFilePath(), newName);
			i++;
		}
		return file;
	}
	
	/**
	 * Create Incoming File Transfer
	 */
	private void createIncomingTransfer()
	{
		// A file already given through setFile, or made by an earlier call, is kept.
		if(file == null)
			file = makeFile(transferrequest.getFileName());
		incomingtransfer = transferrequest.accept();
		incomingtransfer.setCallback(this);
	}
	
	/**
	 * Accept Incoming file transfer
	 */
	public void accept(boolean force_accept)
	{
		// The negotiated packet is used only when negotiation has finished and the call is not
		// forced; otherwise it falls back to receiveFile. incomingtransfer must already exist, so
		// autoaccept or forceaccept has to run first.
		if (!force_accept && streamInitiation != null) {
			try
			{
				saveStatus((short)FileStatus.Receiving.ordinal(),incomingtransfer.getPeer());
				// The string is separated by "||" and holds, in order: a session digest, own bare
				// JID, own name, the peer, the sender, the local file name, a digest with own JID
				// and the room flag. Any exception is only printed.
				StringBuilder sb = new StringBuilder();
				sb.append(Socks5Utils.createDigest(((Bytestream)streamInitiation).getSessionID(), "", ""));
				sb.append("||");
				sb.append(StringUtils.parseBareAddress(dbAdapter.myjabberid));
				sb.append("||");
				sb.append(MyInfo.getName());
				sb.append("||");
				sb.append(incomingtransfer.getPeer());
				sb.append("||");
				
				if (room) {
					sb.append(StringUtils.parseResource(getPeer()));
				}
				else {
					// Outside a room, the sender field is the bare JID found in the database for
					// the name held in the peer's resource.
					sb.append(StringUtils.parseBareAddress(dbAdapter.getJabberidFromName(StringUtils.parseResource(incomingtransfer.getPeer()))));
				}
				
				sb.append("||");
				sb.append(this.file.getName());
				sb.append("||");
				sb.append(Socks5Utils.createDigest(((Bytestream)streamInitiation).getSessionID(), "", dbAdapter.myjabberid));
				sb.append("||");
				sb.append((room) ? "1" : "0");
				this.incomingtransfer.receiveFile(file,streamInitiation,sb.toString());
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else
		{
			receiveFile();
		}
	}
	
	/**
	 * Negotiating the stream in the background and keeping its stream initiation packet.
	 */
	private void recieveStreamInitiationPacket()
	{
		// Negotiation runs on its own thread because it blocks. Until it finishes,
		// streamInitiation stays null and accept() takes the receiveFile path. The field is
		// volatile, so the assignment is seen by other threads.
		new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					streamInitiation = incomingtransfer.custom_negotiateStream();
				}catch(XMPPException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Receiving file from the initiator of this file transfer
	 */
	private void receiveFile()
	{
		try
		{
			// Receiving is saved before the transfer starts. Offline requests send only the digest
			// and own bare JID. Online requests send the digest, own JID, own name, peer, sender,
			// file name, a digest, the room flag and a trailing "||".
			saveStatus((short)FileStatus.Receiving.ordinal(),incomingtransfer.getPeer());
			StringBuilder sb = new StringBuilder();
			if (offline) {
				sb.append(this.file_digest);
				sb.append("||");
				sb.append(StringUtils.parseBareAddress(dbAdapter.myjabberid));
			}
			else {
				sb.append(this.file_digest);
				sb.append("||");
				sb.append(StringUtils.parseBareAddress(dbAdapter.myjabberid));
				sb.append("||");
				sb.append(MyInfo.getName());
				sb.append("||");
				sb.append(getPeer());
				sb.append("||");
				
				// Sender field: a plain chat uses the peer's bare JID, a room uses the occupant
				// resource, and a conference outside room mode uses the name looked up from that
				// resource.
				if (!room && !getPeer().contains("conference")) {
					sb.append(StringUtils.parseBareAddress(getPeer()));
				} else {
					String getResourcePeer = StringUtils.parseResource(getPeer());
					if (room) 
						sb.append(getResourcePeer);
					else
						sb.append(dbAdapter.getName(getResourcePeer));
				}
				
				sb.append("||");
				sb.append(transferrequest.getFileName());
				sb.append("||");
				// A random five-character string is digested with the peer and recipient, so this
				// digest changes on every call.
				sb.append(Socks5Utils.createDigest(StringUtils.randomString(5), getPeer(), transferrequest.getTo()));
				sb.append("||");
				
				if(room)
					sb.append("1");
				else
					sb.append("0");
				sb.append("||");
			}		
			this.incomingtransfer.recieveFile(file,sb.toString());
		}catch (XMPPException e) 
		{
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel Incoming file transfer.
	 */
	@Override
	public void cancel()
	{
		// Runs off the calling thread. The reject is sent first, and its failure is only printed.
		// If no transfer was ever created, Canceled is saved here against the stored initiator;
		// otherwise the transfer itself is cancelled.
		new Thread()
		{
			@Override
			public void run() 
			{
				try
				{
					transferrequest.reject();
				}catch (Exception e) {
					e.printStackTrace();
				}

				if(incomingtransfer != null)
					incomingtransfer.cancel();
				else
				{
					saveStatus((short)FileStatus.Canceled.ordinal(),
							IncomingFileTransferMonitor.this.initiator);
				}
			}
		}.start();
	}
	
	@Override
	public void canceled()
	{
		/*
		 * Update Status here
		 */
		saveStatus((short)FileStatus.Canceled.ordinal(),initiator);
	}
	
	@Override
	public String getPeer() 
	{
		// Valid only after createIncomingTransfer has set incomingtransfer.
		return this.incomingtransfer.getPeer();
	}
	
	@Override
	public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) 
	{
		// The callback gets None for every other status, and also when the transfer completes but
		// the file is missing from disk.
		FileStatus status = FileStatus.None; 
		if(newStatus == FileTransfer.Status.in_progress)
		{
			status = FileStatus.Receiving; 
			saveStatus((short)FileStatus.Receiving.ordinal(),incomingtransfer.getPeer());
		}else if(newStatus == FileTransfer.Status.complete)
		{
			if(file.exists()){
				boolean proceed = true;
				// The whole file is read into memory, decrypted and written back over itself. A
				// null result, an exception or an OutOfMemoryError leads to Canceled instead of
				// Successful.
				if(incomingtransfer.isEncrypted())
				{
					try
					{
						/* Decrypt for file*/
						byte[] filedata = new byte[(int)file.length()];
						
						FileInputStream in = new FileInputStream(file);
						try
						{
							in.read(filedata);
						}finally
						{
							in.close();
						}
						
						byte[] decrypteddata = decryptData(filedata);
						
						if(decrypteddata == null)
							proceed = false;
						else
						{
							FileOutputStream out = new FileOutputStream(file);
							try
							{
								out.write(decrypteddata);
							}finally
							{
								out.close();
							}
						}
					}catch(Exception e)
					{
						e.printStackTrace();
						proceed = false;
					}catch(OutOfMemoryError e)
					{
						proceed = false;
					}
				}
				
				// The media scan runs only when chat logs are saved. The path is written before
				// Successful is saved, so the refresh broadcast already finds the new path.
				if(proceed)
				{
					/* Adding file to media store */
					if(app.isSaveChatLog())
						MediaScannerConnection.scanFile(app,
								new String[]{file.toString()}, null, this);
					
					/*
					 * Make a thumbnail for the received file.
					 */
					Bitmap thumbnail = Thumbnail.saveThumbnail(app,
							file.getAbsolutePath(), file.getName());

					if (thumbnail != null)
						app.putThumbnail(file.getAbsolutePath(), thumbnail);
					
					updateFilePath(file.getAbsolutePath(),file.getName());
					saveStatus((short)FileStatus.Successful.ordinal(),incomingtransfer.getPeer());
					status = FileStatus.Successful; 
				}else {
					saveStatus((short)FileStatus.Canceled.ordinal(),incomingtransfer.getPeer());
					status = FileStatus.Canceled; 
				}
			}
		}else if(newStatus == FileTransfer.Status.cancelled || newStatus == FileTransfer.Status.error)
		{
			saveStatus((short)FileStatus.Canceled.ordinal(),incomingtransfer.getPeer());
			status = FileStatus.Canceled; 
		}
		
		if (callback != null) {
			callback.downloadStatus(this, status);
		}
	}
	
	@Override
	public void errorEstablishingStream(Exception e) 
	{
		e.printStackTrace();
	}
	
	@Override
	public void outputStreamEstablished(OutputStream stream) 
	{
	
	}
	
	@Override
	public void updateProgress() 
	{
		// The transfer reports a 0–1 fraction, which the base method turns into a percent.
		updateProgress((float)incomingtransfer.getProgress());
	}

	@Override
	public void deleteFile() 
	{
		// Only an empty file is deleted, so partly received data stays on disk.
		if(file != null)
		{
			if(file.length() == 0)
				file.delete();
		}
	}
	
	@Override
	public String getStreamId() 
	{
		return transferrequest.getStreamID();
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public void setFileDigest(String digest) {
		this.file_digest = digest;
	}
	
	/**
	 * Decrypting file data.
	 * @param data
	 * @return
	 */
	public byte[] decryptData(byte[] data)
	{
		// The key comes from generateKey, and the IV is the request's enc key taken as ASCII
		// bytes. AES/CBC needs a 16-byte IV, so any other length makes init throw. That exception,
		// like a null key, is caught and null is returned.
		try
		{
			SecretKeySpec keySpec = generateKey();
			
			byte[] siv = transferrequest.getEnckey().getBytes("ASCII");
			IvParameterSpec ivspec = new IvParameterSpec(siv);
			Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");

			ci.init(Cipher.DECRYPT_MODE,keySpec,ivspec);
			return ci.doFinal(data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * PKCS5S2ParametersGenerator is run for 3 iterations to derive a 128-bit key and a 128-bit IV.
	 * Only the key part is used, since decryptData takes its IV from the request. Every call uses
	 * the same inputs, so every call derives the same key.
	 */
	private SecretKeySpec generateKey()
	{
		try
		{
			String passphrase = "PASSPHRASE_PLACEHOLDER";
			byte[] salt = new byte[16];

			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
			// Repeated calls do not change the provider list, because Security.addProvider does
			// not add a provider that is already installed.
			Security.addProvider(new BouncyCastleProvider());
			gen.init(passphrase.getBytes("ASCII"),salt,3);
			ParametersWithIV params = (ParametersWithIV)gen.generateDerivedParameters(128,128);
			
			KeyParameter key = (KeyParameter)params.getParameters();
			String mode = "AES/CBC/PKCS5Padding";
			
			return new SecretKeySpec(key.getKey(), mode);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Updating file path to incoming message file path.
	 * @param filePath Absolute path of a file.
	 * @param filename Name of a file
	 */
	private void updateFilePath(String filePath,String filename)
	{
		// A local ContentValues is used instead of the shared values field, so it cannot collide
		// with the clear in saveStatus.
		ContentValues values = new ContentValues();
		values.put("filepath", filePath);
		dbAdapter.updateMessage(values,"messageid = ?",new String[]{getHash()});
		
		
		// The chat list preview is updated only when this message is the chat's last message.
		String chatKey = dbAdapter.getJabberidForMessage(getHash());
		Chat chat = app.getChat(chatKey);
		if(chat == null)
			return;
		MessageInfo msgInfo = chat.getLastMessageInfo();
		if(msgInfo == null || msgInfo.getMessageid() == null)
			return;
		if(msgInfo.getMessageid().equals(getHash()))
		{
			msgInfo.setMessage(filename);
			app.sendRefreshChatsBroadcast();
		}
	}
	
	@Override
	public void fileTransferProgress(int progress) 
	{
		// The percent is forwarded only when a callback has been set.
		if (callback != null)
			callback.downloadProgress(progress);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}

	/**
	 * Call this before accepting to choose the target file; otherwise makeFile picks a free name.
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return this.file;
	}
}
