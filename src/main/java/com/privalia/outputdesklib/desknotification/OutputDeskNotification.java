/*
 * Posts ticket-message notifications as a group: one shared summary notification with id 2 plus
 * one child per ticket whose id is the ticket id's hashCode, all on a single channel. A
 * process-wide instance is created by initialize, which must run after OutputDesk is initialized
 * because init reads and writes its preferences. fireNotification updates the summary and the
 * ticket's child, while clearNotification removes children and drops the summary once none remain.
 * The per-ticket builders in map_builder and the summary builder mBuilder are the state that ties
 * posting and clearing together.
 */
package com.privalia.outputdesklib.desknotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.privalia.outputdesklib.Activity_TicketDetail;
import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.srimaxutility.Util;

import java.util.HashMap;

// This class contains code only for Notification

public class OutputDeskNotification
{
	private static OutputDeskNotification deskNotification = null;
	/**
	 * Replaces any earlier instance, dropping the builders it held; getInstance returns null until
	 * this has run.
	 */
	public static void initialize(Context Context)
	{
		deskNotification =  new OutputDeskNotification();
		deskNotification.init(Context);
	}
	
	public static OutputDeskNotification getInstance()
	{
		return deskNotification;
	}


	//########################################################################

	private Context								myContext							=	null;
	/**
	 * Cached once in init so every notification uses the same grouping decision.
	 */
	private boolean								is7andabove							=	false;
	public String									Notification_ChannelId		=	"com.privalia.outputdesklib.desk_ticketnotification";
	public String  								Notification_Group 				=	"com.privalia.outputdesklib.groupnotification";
	private OutputDesk							desk     = null;
	private NotificationManager 				manager  = null;
	private NotificationCompat.Builder  		mBuilder = null;
	/**
	 * Ticket id to its child builder; its size tells clearNotification whether any child is still
	 * showing.
	 */
	private HashMap<String, NotificationCompat.Builder> map_builder  = null;
	private PendingIntent  						launcherPendingIntent  = null;
	private Notification	foregroundNotification  	= null;
	public Uri											uri_ticketmsg 		= null;

	private void init(Context myContext)
	{
		this.myContext = myContext;
		manager  = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		map_builder = new HashMap<>();
		desk = OutputDesk.getInstance();
		is7andabove =  Util.isAndroid7AndAbove();

		// Channels exist only on Android 8 and above; NotificationCompat builders on older
		// versions ignore the channel id.
		if( Util.isAndroid8AndAbove() )
		{
			CharSequence name = "Ticket Notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(Notification_ChannelId, name, importance);
			manager.createNotificationChannel(channel);
		}

		String uri_string = desk.getStringFromPref("desk_pref_message_tone");
		// With no stored tone, the system default notification sound is used and written back, so
		// later runs read it from preferences instead of taking this branch.
		if( uri_string.isEmpty())
		{
			uri_ticketmsg = Settings.System.DEFAULT_NOTIFICATION_URI;
			uri_string = uri_ticketmsg.toString();
			final String temp = uri_string;
			// The preference write is handed to Util.postRunnable with a delay of 0 rather than
			// done inline; temp is a final copy because the anonymous Runnable can capture only
			// effectively final locals.
			Util.postRunnable(new Runnable() {
				@Override
				public void run() {
					desk.saveToPreference("desk_pref_message_tone", temp);
				}
			}, 0);
		}
		else
		{
			uri_ticketmsg = Uri.parse(uri_string);
		}
	}
	
	public void setPendingIntent(PendingIntent intent)
	{
		launcherPendingIntent = intent;
	}
	
	public void saveTicketMessageNotificationUri(Uri sound)
	{
		this.uri_ticketmsg = sound;
		desk.saveToPreference("desk_pref_message_tone", this.uri_ticketmsg.toString());
	}
	
	public void setForegroundNotification(Notification n)
	{
		foregroundNotification = n;
	}
	public Notification getForegroundNotification()
	{
		return foregroundNotification;
	}

	/**
	 * Fixed id 5, distinct from the summary id 2.
	 */
	public int getForegroundNotificaitonId()
	{
		return 5;
	}
	
	/**
	 * Cancels only the summary id and forgets all builders; setting mBuilder to null makes the
	 * next fireNotification build a fresh summary.
	 */
	public void clearNotification()
	{
		manager.cancel(2);
		map_builder.clear();
		mBuilder = null;
	}
	
	public void clearNotification(String ticket_id)
	{
		// Removing the builder means a later message for this ticket builds a new child builder.
		map_builder.remove(ticket_id);
		manager.cancel(ticket_id.hashCode()); // ticketid is set as notification id
		
		// if there are NO messages then remove the parent
		if( map_builder.size() == 0) // since all messages cleared clear the parent
		{
			manager.cancel(2);
		}
	}
	
	// posts the group summary and a child notification for the ticket
	public void fireNotification(final String ticketid, final String messageid, final String content, final String fullMessage, final long when, final Uri sound)
	{
		// The summary builder is created once and reused, so each call overwrites its title, text,
		// time and sound with the latest message.
		if( mBuilder == null)
		{
			mBuilder = new NotificationCompat.Builder(myContext, Notification_ChannelId);
			mBuilder.setAutoCancel(true);
			mBuilder.setSmallIcon(R.drawable.icon_desk_notification);
			// Below Android 7 the summary is posted without a group, while children always set the
			// group.
			if(is7andabove)
			{
				mBuilder.setGroup(Notification_Group);	// group the notifications
				mBuilder.setGroupSummary(true);				// the mbuilder will be treated as PARENT group to other notificaitons		
			}
		}
		
		mBuilder.setContentTitle(content);
		mBuilder.setContentText(fullMessage);
		mBuilder.setWhen(when);
		mBuilder.setContentIntent(launcherPendingIntent);
		mBuilder.setSound(sound);
		
		// The child is posted before the summary, both through notifyToUser, so each is skipped
		// when notification permission is off.
		childNotification(ticketid, messageid, content, fullMessage, when, sound);
		notifyToUser(2, mBuilder.build());
	}
	
	private void childNotification(String ticketid, String messageid, String content, String fullMessage, long when, Uri uri_sound)
	{
		// Reusing the ticket's builder and id means a second message for the same ticket replaces
		// its earlier child instead of adding one.
		NotificationCompat.Builder cBuilder = map_builder.get(ticketid);
		if( cBuilder == null)
		{
			cBuilder = new NotificationCompat.Builder(myContext, Notification_ChannelId);
			cBuilder.setAutoCancel(true);
			cBuilder.setSmallIcon(R.drawable.icon_desk_notification);
			cBuilder.setGroup(Notification_Group);	// group the notifications
			cBuilder.setGroupSummary(false);  // not parent notification
			cBuilder.setLargeIcon(BitmapFactory.decodeResource(myContext.getResources(), R.drawable.icon_desk_notification_color));		
			map_builder.put(ticketid, cBuilder); // put the map
		}
		
		Intent notificationIntent = new Intent(myContext, Activity_TicketDetail.class);
		notificationIntent.putExtra("com.privalia.outputdesklib.ticketid", ticketid);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(myContext);
		// Adds the parent activities declared for Activity_TicketDetail so back navigation from
		// the opened ticket leads through them.
		stackBuilder.addParentStack(Activity_TicketDetail.class);
		stackBuilder.addNextIntent(notificationIntent);
		
		// The request code is the message id's hashCode, so each message gets its own
		// PendingIntent; FLAG_CANCEL_CURRENT discards an existing one with the same code so the
		// new ticket extra is used.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(messageid.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		cBuilder.setContentIntent(contentIntent);
		cBuilder.setContentTitle(content);
		cBuilder.setContentText(fullMessage);
		cBuilder.setWhen(when);
		cBuilder.setSound(uri_sound);
		
		notifyToUser(ticketid.hashCode(), cBuilder.build());
	}
	
	
	/**
	 * Example: with MY_TICKETS, an owner equal to the current user_id and type "w" gives true
	 * because the type test ignores case, while type "C" gives false; the two AND_UNASSIGNED
	 * settings ignore the owner and test only the type, and any other setting allows every ticket.
	 */
	public boolean notificationEnabled(String owned_operatorID, String ticket_type)
	{
		com.privalia.outputdesklib.database.models.Settings.TicketNotification action = com.privalia.outputdesklib.database.models.Settings.TicketNotification.fromInteger(DatabaseAdapter.getInstance().settings.ticketNotification);
		boolean is_my_ticket = owned_operatorID.equals(OutputDesk.getInstance().user_id);
		switch (action)
		{
			case MY_TICKETS:
				return (is_my_ticket) && (ticket_type.equalsIgnoreCase("E") || ticket_type.equalsIgnoreCase("W"));
			case MY_CHATTICKETS:
				return (is_my_ticket) && (ticket_type.equalsIgnoreCase("C"));
			case MYTICKETS_AND_UNASSIGNED_TICKETS:
				return (ticket_type.equalsIgnoreCase("E") || ticket_type.equalsIgnoreCase("W"));
			case MYCHATTICKETS_AND_UNASSIGNED_CHATTICKETS:
				return (ticket_type.equalsIgnoreCase("C"));
			default:
				return true;
		}
	}

	/**
	 * When the permission check fails the notification is dropped, not queued, though builders in
	 * map_builder are still kept.
	 */
	private void notifyToUser(int id, Notification notification)
	{
		if( Util.isNotificationPermissionEnabled(myContext))
			manager.notify(id , notification);
	}
}
