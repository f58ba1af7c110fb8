package privalia.outputmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewConfiguration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadow.api.Shadow;
import privalia.outputmessenger.launch.Phone;
import xmpp.OutputMessengerChatService;

/** The files/notes/calendar tests' phone: alice signed in from the login form, as SignInTest does. */
final class Alice {
    private Alice() {
    }

    /**
     * Signs alice in on a phone that is on Wi-Fi, has granted media access, notifications and exact alarms, and lists the chat service
     * (which Phone started) as running, as Android does; screens bind the service only then.
     */
    static Phone signIn(int port) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OutputMessengerChatService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ((ShadowViewConfiguration) Shadow.extract(ViewConfiguration.get(app))).setHasPermanentMenuKey(false); // no menu key: the app's own overflow icon
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        return phone;
    }

    /** Runs what the app posted for `millis` later (the main looper's clock moves only when told), then settles. */
    static void later(Phone phone, long millis) throws Exception {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        phone.settle(100);
    }

    /** A plain connection (another device, or another user) signed in on the stand-in server. */
    static XMPPConnection session(int port, String user, String password, String resource) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        c.connect();
        c.login(user, password, resource);
        return c;
    }

    /** One private-notes sync step (cmd 109) from that connection; the server's JSON answer. */
    static String notesStep(XMPPConnection c, String step, String json) {
        Message ask = new Message();
        ask.setType(Message.Type.custom);
        ask.setMt("5");
        ask.setCmd("109");
        ask.setPluginid("NOTES");
        ask.setAttribute(Collections.singletonMap("step", step));
        ask.setBody(json);
        PacketCollector answers = c.createPacketCollector(new PacketIDFilter(ask.getPacketID()));
        c.sendPacket(ask);
        Message answer = (Message) answers.nextResult(Wait.DEADLINE);
        answers.cancel();
        return answer.getBody("privalia");
    }
}
