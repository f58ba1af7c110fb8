package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import general.UserFormatUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import panel.IconView;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Bob's presence changes show in alice's user list; alice's personal message reaches bob. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    private static Object statusIcon(Phone phone, String name) throws Exception {
        View row = (View) Peer.userRow(phone, name).getParent();
        while (row.findViewById(R.id.layout_user_statusicon) == null) row = (View) row.getParent();
        ImageView icon = row.findViewById(R.id.layout_user_statusicon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @Test
    public void bobGoesAwayThenOffline() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        Wait.until(phone, "bob online", () -> statusIcon(phone, "Bob Baker") == UserFormatUtils.getInstance().getOnlineBitmap());

        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        bob.connection.sendPacket(away);
        Wait.until(phone, "bob away", () -> statusIcon(phone, "Bob Baker") == UserFormatUtils.getInstance().getStatusBitmap());

        bob.close();
        bob = null;
        assertNotNull(Peer.userRow(phone, "Offline (4)"));
        Wait.until(phone, "bob offline", () -> statusIcon(phone, "Bob Baker") == UserFormatUtils.getInstance().getOfflineBitmap());
    }

    @Test
    public void receiptKeptWhileSignedOutLeavesBobOffline() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        // bob read alice's message two minutes ago, while she was signed out: the server kept his receipt
        Message read = new Message(bob.jid(1), Message.Type.chat);
        MessageEvent event = new MessageEvent();
        event.setDisplayed(true);
        event.setPacketID("m1");
        read.addExtension(event);
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        dt.setTimeZone(TimeZone.getTimeZone("GMT"));
        read.setDt(dt.format(new Date(System.currentTimeMillis() - 120_000)));
        bob.connection.sendPacket(read);
        String bobJid = bob.jid(2);
        bob.close();
        Phone phone = Peer.signInAlice(port);
        // carol signs in after the kept packets reached alice: once she shows online, they have been read
        bob = new Peer(port, "carol", "carol123");
        Wait.until(phone, "carol online", () -> statusIcon(phone, "Carol Chen") == UserFormatUtils.getInstance().getOnlineBitmap());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotEquals(Presence.Type.available.ordinal(), (int) app.getDataBaseAdapter().getPresenceType(bobJid));
        assertNotNull(Peer.userRow(phone, "Offline (3)"));
        assertEquals(UserFormatUtils.getInstance().getOfflineBitmap(), statusIcon(phone, "Bob Baker"));
    }

    @Test
    public void personalMessageReachesBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.find("profile_image"));                 // My Profile
        phone.click(Wait.id(phone, "userinfo_psnlmsg"));
        ((EditText) phone.find("3")).setText("Out at lunch until 2pm");     // the edit box (made in code, id 3)
        bob.received.clear();
        phone.click(Peer.find(phone.find("1"), IconView.class));  // the accept icon of the edit screen's bar
        Presence got = (Presence) bob.next(phone, "alice's status at bob", p -> p instanceof Presence && ((Presence) p).getStatus() != null);
        assertEquals("Out at lunch until 2pm", got.getStatus());
    }
}
