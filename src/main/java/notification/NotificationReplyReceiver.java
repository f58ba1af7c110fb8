package notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import chats.Chat;
import chats.MessageSend;

import com.privalia.srimaxutility.ActivityUtil;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * The reply action of a chat notification: the typed text is sent to the chat, whose messages are
 * then read, and the notification goes away.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {
    public static final String KEY_REPLY_TEXT = "privalia.outputmessenger.key_reply_text";

    @Override
    public void onReceive(Context context, Intent intent) {
        String jabberid = intent.getStringExtra("privalia.outputmessenger.jabberid");
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        if (jabberid == null || input == null) {
            return;
        }
        CharSequence text = input.getCharSequence(KEY_REPLY_TEXT);
        if (text == null || text.toString().trim().isEmpty()) {
            return;
        }
        MyApplication app = (MyApplication) context.getApplicationContext();
        Chat chat = app.getChat(jabberid);
        if (chat == null) {
            return;
        }
        if (chat.sendMessage(text.toString().trim()) == MessageSend.Failed) {
            ActivityUtil.showToast(context, context.getString(R.string.not_connected_to_server));
            return;
        }
        chat.updateUnreadToRead();
        // counted as read now: updateUnreadToRead clears the count on its own thread, after the summary below is built
        chat.setUnreadMessageCount((short) 0);
        OutputNotification notification = OutputNotification.getInstance();
        if (notification != null) {
            notification.clearNotification(jabberid.hashCode());
            notification.updateNotification();
        }
    }
}
