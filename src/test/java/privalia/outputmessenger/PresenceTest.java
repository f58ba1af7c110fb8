package privalia.outputmessenger;

import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import general.UserFormatUtils;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Bob's presence changes show in alice's user list. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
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
}
