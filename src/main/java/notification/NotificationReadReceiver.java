package notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chats.Chat;

import privalia.outputmessenger.MyApplication;

/**
 * The "mark as read" action of a chat notification: the chat's messages become read (the sender
 * gets the displayed status) and its notification goes away.
 */
public class NotificationReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String jabberid = intent.getStringExtra("privalia.outputmessenger.jabberid");
        if (jabberid == null) {
            return;
        }
        MyApplication app = (MyApplication) context.getApplicationContext();
        Chat chat = app.getChat(jabberid);
        if (chat != null) {
            chat.updateUnreadToRead();
            // counted as read now: updateUnreadToRead clears the count on its own thread, after the summary below is built
            chat.setUnreadMessageCount((short) 0);
        }
        OutputNotification notification = OutputNotification.getInstance();
        if (notification != null) {
            notification.clearNotification(jabberid.hashCode());
            notification.updateNotification();
        }
    }
}
