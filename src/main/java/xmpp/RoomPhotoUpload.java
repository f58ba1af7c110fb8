/*
 * Uploads a new chat-room photo on its own thread and reports the outcome to a UI callback. run
 * sends the file through an outgoing transfer monitor, flagged silent and as a room-profile
 * upload, with this object as callback, and then calls uploadToServer. When the transfer reports
 * complete, the file's name becomes the room's photo key. The bitmap is placed in RoomAvatar's
 * memory cache, the file is copied into its file cache, and the database and chat state are
 * updated. Cancelled or error status shows a retry message instead.
 */
package xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

import chats.GroupChat;

import com.privalia.srimaxutility.Util;

import general.BroadCastUtil;

import java.io.File;
import java.io.OutputStream;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.filetransfer.OutgoingFileTransferMonitor;

public class RoomPhotoUpload extends Thread  implements FileTransfer.NegotiationProgress{

	private MyApplication myApplication;
	private String roomkey;
	private File file;
	private OutgoingFileTransferMonitor oft = null;
	private RoomPhotoUplodUI photoUplodUI;
	
	public interface RoomPhotoUplodUI{
		void uploadToServer();
		void photoChanged();
		void showMessage(String message);
	}
	
	public RoomPhotoUpload(MyApplication app, String roomkey, File file, RoomPhotoUplodUI photoUplodUI) {
		super();
		this.myApplication = app;
		this.roomkey = roomkey;
		this.file = file;
		this.photoUplodUI = photoUplodUI;
	}

	/**
	 * Starts the thread, so it can only be called once per instance.
	 */
	public void execute(){
		start();
	}

	@Override
	public void run() {
		oft = new OutgoingFileTransferMonitor(this.myApplication, this.file, this.myApplication.filetransfermanager.createOutgoingFileTransfer(roomkey),true);
		oft.setSilent(true);
		oft.setUploadRoomProfile(true);
		oft.setCallback(this);
		oft.sendFile();
		photoUplodUI.uploadToServer();
	}

	/**
	 * These negotiation callbacks are intentionally no-ops, since only statusUpdated drives the
	 * outcome.
	 */
	@Override
	public void deleteFile() {}

	@Override
	public void errorEstablishingStream(Exception arg0) {}

	@Override
	public void outputStreamEstablished(OutputStream arg0) {}

	@Override
	public void updateProgress() {}

	/**
	 * Other statuses such as negotiating or in-progress are ignored.
	 */
	@Override
	public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
		if(newStatus == FileTransfer.Status.complete){
			
			saveFile();
			photoUplodUI.photoChanged();
			
		}else if(newStatus == FileTransfer.Status.cancelled || newStatus == FileTransfer.Status.error){
			photoUplodUI.showMessage(myApplication.getResources().getString(R.string.failed_to_upload_please_try_again));
		}
	}
	
	private void saveFile(){
		
		// The file name doubles as the photo key, which matches RoomAvatar.saveFile storing the
		// copy under that same name.
		String pkey = file.getName();
        
        RoomAvatar roomAvatar = RoomAvatar.getSharedInstance();
        
        Bitmap bitmap = Util.decodeFile(file);
        
        // An undecodable file is still copied and recorded, and displayImage would then fall back
        // to the stub when decoding from disk also fails.
        if(bitmap != null) roomAvatar.addBitmapToCache(pkey, bitmap);

        roomAvatar.saveFile(file);
        
        ContentValues values = new ContentValues();
        values.put("pkey", pkey);
        myApplication.getDataBaseAdapter().updateRoom(roomkey, values);
        
        GroupChat.updatePhotoKey(myApplication, roomkey, pkey);
        
        BroadCastUtil.getInstance().sendBroadCast(new Intent("Display Room Photo"));
	}
}
