package xmpp;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.server.Version;

import general.Info;
import general.NotificationHelper;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * Client updates announced by the server: custom cmd 41 (Info.CMD_UPDATECLIENT), body = the
 * newest app version, when one is published; cmd 52 (Info.CMD_NOUPDATECLIENT) when none is. A
 * version newer than this app's is shown as a notification (opening the app); cmd 52, or a
 * version that is not newer, takes it away.
 */
public class UpdateListener implements PacketListener, PacketFilter {

    private static final int NOTIFICATION_ID = 11;

    private final MyApplication app;

    public UpdateListener(MyApplication app) {
        this.app = app;
        app.client.getConnection().addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        String cmd = ((Message) packet).getCmd();
        return Info.CMD_UPDATECLIENT.equals(cmd) || Info.CMD_NOUPDATECLIENT.equals(cmd);
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String latest = message.getBody() == null ? "" : message.getBody().trim();
        if (Info.CMD_UPDATECLIENT.equals(message.getCmd()) && isNewer(latest)) {
            notifyUpdate(latest);
        } else {
            app.nmgr.cancel(NOTIFICATION_ID);
        }
    }

    private boolean isNewer(String latest) {
        if (latest.isEmpty()) return false;
        try {
            return new Version(latest).compareTo(new Version(app.getString(R.string.version))) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void notifyUpdate(String latest) {
        OutputNotification notification = OutputNotification.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId)
                .setColor(ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent))
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText("Version " + latest + " is available. Please update the app.")
                .setSmallIcon(R.drawable.icon_notify)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(notification.getLauncherPendingIntent());
        notification.notifyToUser(NOTIFICATION_ID, builder.build());
    }
}
