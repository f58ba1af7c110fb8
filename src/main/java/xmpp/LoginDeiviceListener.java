package xmpp;

import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import general.DeviceInfo;
import general.NotificationHelper;

import notification.OutputNotification;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * My account signed in on another device: the server tells my other sessions with custom cmd 100,
 * body = that device as a DeviceInfo JSON object (deviceid, device, OS, hostname, lastLoggedIn,
 * url_location ...). The device joins my profile's device list ("UserInfo_Device") and a
 * notification names it, so a sign-in I did not make is seen.
 */
public class LoginDeiviceListener implements PacketListener, PacketFilter {

    private static final int NOTIFICATION_ID = 12;

    private final MyApplication app;
    private final XMPPConnection connection;

    public LoginDeiviceListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "100".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        String body = ((Message) packet).getBody();
        if (body == null || body.isEmpty()) return;
        DeviceInfo device = new DeviceInfo(body);
        if (device.deviceid != null && device.deviceid.equals(app.getMyDeviceId())) return;

        Intent intent = new Intent("UserInfo_Device");
        intent.putExtra("xmpp.jabberid", connection.getUser());
        intent.putExtra("privalia.outputmessenger.deviceinfo", body);
        intent.putExtra("privalia.outputmessenger.devicelocation", device.url_location);
        app.sendBroadcast(intent);

        String detail = device.getDeviceDetail();
        OutputNotification notification = OutputNotification.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NotificationHelper.Notification_ChannelId)
                .setColor(ContextCompat.getColor(app, com.privalia.outputobo.R.color.colorAccent))
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText("Signed in on " + (detail.isEmpty() ? "another device" : detail))
                .setSmallIcon(R.drawable.icon_notify)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(notification.getLauncherPendingIntent());
        notification.notifyToUser(NOTIFICATION_ID, builder.build());
    }
}
