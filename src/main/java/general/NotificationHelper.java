package general;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channels of the messenger: one-to-one chats, group chats and rooms, silent
 * (ongoing calls, transfers) and emergent (incoming calls), and the group all chat notifications
 * are bundled under.
 */
public class NotificationHelper {
    public static final String Notification_ChannelId = "oum_channel_chat";
    public static final String Notification_ChannelId_GROUP = "oum_channel_groupchat";
    public static final String Notification_ChannelId_Silent = "oum_channel_silent";
    public static final String Notification_ChannelId_Emergent = "oum_channel_emergent";
    public static final String Notification_Group = "oum_notification_group";

    /** Creates the channels (Android 8 and above); creating an existing channel changes nothing. */
    public static void createChannels(Context context) {
        if (!Util.isAndroid8AndAbove()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(Notification_ChannelId, "Chat", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(Notification_ChannelId_GROUP, "Group chat", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel silent = new NotificationChannel(Notification_ChannelId_Silent, "Calls and transfers", NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null);
        manager.createNotificationChannel(silent);
        manager.createNotificationChannel(new NotificationChannel(Notification_ChannelId_Emergent, "Incoming call", NotificationManager.IMPORTANCE_HIGH));
    }
}
