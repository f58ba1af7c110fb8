package privalia.outputmessenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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
        assertSame(UserFormatUtils.getInstance().getOnlineBitmap(), statusIcon(phone, "Bob Baker"));

        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        bob.connection.sendPacket(away);
        phone.settle(2000);
        assertSame(UserFormatUtils.getInstance().getStatusBitmap(), statusIcon(phone, "Bob Baker"));

        bob.close();
        bob = null;
        phone.settle(2000);
        assertNotNull(Peer.userRow(phone, "Offline (4)"));
        assertSame(UserFormatUtils.getInstance().getOfflineBitmap(), statusIcon(phone, "Bob Baker"));
    }
}
