/*
 * Base class for tracking one file transfer: it holds per-transfer state (progress, list position,
 * chat key and its own notification id) and gives subclasses helpers to call as the transfer
 * advances. updateProgress turns a 0–1 fraction into a percent, posts throttled progress-bar
 * updates to the main thread and passes the percent to the subclass hook fileTransferProgress.
 * saveStatus writes the status to the message row keyed by getHash(), broadcasts a refresh when
 * the affected chat appears active, drops the transfer from app.filetransfers on final statuses
 * and cancels the notification. cleanUpObject nulls the shared references, so these helpers cannot
 * be used after it runs.
 */
package xmpp.filetransfer;

import adapters.MessageHistoryAdapter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import chats.FileStatus;

import database.DataBaseAdapter;

import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public abstract class FileTransferMonitor
{
	/**
	 * Notification ids are handed out counting down from here
	 */
	private static int FILE_NOTIFICATION_ID = Integer.MAX_VALUE;
	
	/**
	 * Maximum progress 
	 */
	private int MAX_PROGRESS = 100;
	
	/**
	 * oldprogress 
	 */
	private int oldprogress = 0;
	
	/**
	 * My application
	 */
	protected MyApplication app = null;
	
	/**
	 * Dataabase Adapter
	 */
	protected DataBaseAdapter dbAdapter = null;
	
	/**
	 * Content values
	 */
	protected ContentValues values = null;
	
	/**
	 * Handler
	 */
	private Handler handler = null;
	
	/**
	 * Notification builder
	 */
	private NotificationCompat.Builder mBuilder = null;
	
	/**
	 * Earliest wall-clock time in milliseconds at which the next non-final progress post is
	 * allowed; the starting value of 0 lets the first change through.
	 */
	private long progressUpdateTime = 0;
	
	/**
	 * Current View Holder
	 */
	private MessageHistoryAdapter.Holder holder = null;
	
	/**
	 * Dispose
	 */
	private boolean dispose = false;
	
	/**
	 * Chat Key
	 */
	private String chatkey;
	
	/**
	 * Postion
	 */
	private long position;
	
	/**
	 * Progress
	 */
	private int progress;
	
	/**
	 * Runs on the main looper and reads the progress field when it runs, not when it was posted.
	 * It touches the bar only while the holder still shows this transfer's position, since list
	 * rows can be rebound to another message. Exceptions from the view are printed and not
	 * propagated.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try
			{
				if(holder != null && holder.position == FileTransferMonitor.this.position) 
				{
					holder.pbar.setProgress(progress);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private int notificationid;
	
	private Intent intent;
	private Intent chatIntent;
	
	public abstract void cancel();
	public abstract void canceled();
	public abstract String getPeer();
	public abstract void fileTransferProgress(int progress);
	public abstract String getStreamId();
	public abstract String getHash();
	public abstract void setHash(String hash);
	
	public FileTransferMonitor(MyApplication application)
	{
		app = application;
		
		dbAdapter = app.getDataBaseAdapter();
		
		handler = new Handler(Looper.getMainLooper());
		
		values = new ContentValues();
		
		mBuilder = new NotificationCompat.Builder(application);
		
		chatIntent = app.NewChatIntent();
		
		// Post-decrement on the shared static counter: the first monitor gets Integer.MAX_VALUE,
		// the next Integer.MAX_VALUE - 1, so each live monitor has its own notification slot.
		notificationid = FILE_NOTIFICATION_ID--;
		
		intent = new Intent();
		
		// This one intent object is reused for every refresh broadcast that this monitor sends.
		intent.setAction("Message Refresh not Scroll");
	}
	
	protected void cleanUpObject()
	{
		app = null;
		
		dbAdapter = null;
		
		values = null;
		
		handler = null;
		
		intent = null;
		chatIntent = null;
		
		mBuilder = null;
	}
	
	protected void refreshMessage()
	{
		app.sendBroadcast(intent);
	}
	/**
	 * Set view holder
	 * @param holder Instance of a Holder
	 */
	public void setFileViewHolder(MessageHistoryAdapter.Holder holder)
	{
		this.holder = holder;
	}
	
	/**
	 * Setting position
	 * @param position
	 */
	public void setPosition(long position)
	{
		this.position  = position;
	}
	
	public int getNotificationId() {
		return this.notificationid;
	}
	
	/**
	 * Getting Position
	 * @return
	 */
	public long getPosition()
	{
		return position;
	}
	
	public int getProgress()
	{
		return this.progress;
	}
	
	/**
	 * Acts only when the value changes. Turning dispose on removes every pending progress post,
	 * and from then on saveStatus returns without writing anything.
	 */
	public void setDispose(boolean toggle)
	{
		if(this.dispose != toggle)
		{
			this.dispose = toggle;
			
			if(dispose) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}
	
	public void setChatkey(String chatKey)
	{
		this.chatkey = chatKey;
	}
	
	protected void updateProgress(float value)
	{
		// The cast truncates: a value of 0.457 gives 45, and 1.0 gives 100.
		progress = (int)(value*MAX_PROGRESS);
		
		// An unchanged percent posts nothing and does not call the subclass hook.
		if(this.oldprogress != progress)
		{
			this.oldprogress = progress;
			
			// At 100 the pending posts are dropped and the final value is posted at once, so the
			// throttle cannot hold back the last update.
			if(progress == MAX_PROGRESS)
			{
				handler.removeCallbacksAndMessages(null);
				handler.post(runnable);
			}else
			{
				long now = System.currentTimeMillis();
				
				// Throttle example: a post at t=1000 sets the next allowed time to 1250. Changes
				// before then still update the progress field and call the hook but post nothing.
				// The next post shows the latest value.
				if(this.progressUpdateTime <= now)
				{
					handler.post(runnable);
					progressUpdateTime = now + 250;
				}
			}
			
			fileTransferProgress(this.progress);
		}
	}
	
	protected void saveStatus(short status,String initiator)
	{
		saveStatus(status, initiator, null);
	}
	
	/**
	 * The row is matched by messageid = getHash(). The parent message column is written only when
	 * a message id is given.
	 */
	protected void saveStatus(short status, String initiator, String messageid) 
	{
		if(this.dispose)
		{
			return;
		}
		
		String hash = getHash();
		values.clear();
		values.put("filestatus", status);
		if (messageid != null) {
			values.put("parentmessage", messageid);
		}
		dbAdapter.updateMessage(values, "messageid = ?", new String[]{hash});
		
		/* To handle messages with multiple resource from one user */
		if(StringUtils.parseName(app.getActiveMemeber()).equalsIgnoreCase(StringUtils.parseName(initiator)))
		{
			// Compares only the local parts, so any resource of the same user counts as the active
			// chat.
			app.sendBroadcast(intent);
		}else if(app.getActiveMemeber().equalsIgnoreCase(initiator) || app.getActiveMemeber().contains("announcement"))
		{
			app.sendBroadcast(intent);
		}else if(initiator.contains("conference"))
		{
			// For conference initiators the active member must equal the room's bare address, with
			// the occupant resource removed.
			if(app.getActiveMemeber().equalsIgnoreCase(StringUtils.parseBareAddress(initiator)))
			{
				app.sendBroadcast(intent);
			}
		}else
		{
			String activeMember = app.getActiveMemeber();
			// Falls back to the chat key set through setChatkey, compared without regard to case.
			if(this.chatkey != null && activeMember != null && activeMember.equalsIgnoreCase(this.chatkey))
			{
				app.sendBroadcast(intent);
			}
		}
		
		// Only these four final statuses remove the entry from app.filetransfers, keyed here by
		// the message hash.
		if(status == FileStatus.Successful.ordinal() || status == FileStatus.Canceled.ordinal() ||
			status == FileStatus.Denied.ordinal() || status == FileStatus.RemoteServerNotConnected.ordinal())
		{
			app.filetransfers.remove(hash);
		}
		
		// The notification is cancelled on every status save, including Receiving.
		cancelNotificaiton();
	}
	
	@Deprecated
	private void updateNotificationProgress(int percentage)
	{
		//Don't update on cancel
		if(!app.filetransfers.containsKey(getStreamId()))
			return;
		
		mBuilder.setProgress(MAX_PROGRESS,percentage,false);
		
		app.nmgr.notify(notificationid,mBuilder.build());		
	}
	
	@Deprecated
	private void updateNotificationStatus(short status) 
	{
		//Don't update on cancel
		if(!app.filetransfers.containsKey(getStreamId()))
			return;
		
		FileStatus filestatus = FileStatus.fromValue(status);
		
		if(filestatus == FileStatus.Sending || filestatus == FileStatus.Receiving)
		{
			mBuilder.setProgress(MAX_PROGRESS,0,false);
			mBuilder.setContentText(filestatus.toString());
		}else
		{
			mBuilder.setOngoing(false);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0,0,false);
			mBuilder.setContentText(filestatus.toString());
 			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			app.nmgr.notify(notificationid,mBuilder.build());
			app.filetransfers.remove(this.getStreamId());
		}
	}
	
	/**
	 * Shows an ongoing, indeterminate progress notification under this monitor's id. Tapping it
	 * opens the chat intent with the chat key as an extra. The request code comes from
	 * app.getNotificationId(chatkey), and FLAG_UPDATE_CURRENT replaces the extras of a matching
	 * pending intent.
	 */
	protected void fireNotification(String title,FileStatus filestatus,int smallIcon,String chatkey)
	{
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(filestatus.toString());
		mBuilder.setSmallIcon(smallIcon);
		mBuilder.setOngoing(true);
		mBuilder.setAutoCancel(true);
		mBuilder.setProgress(MAX_PROGRESS,0,true);
		chatIntent.putExtra("privalia.outputmessenger.jabberid", chatkey);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(app, app.getNotificationId(chatkey), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		app.nmgr.notify(notificationid,mBuilder.build());
	}
	
	protected void cancelNotificaiton()
	{
		app.nmgr.cancel(notificationid);
	}
}
