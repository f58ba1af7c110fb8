package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * What bob wrote in a room while alice was away shows in that room; alice makes a new room with bob in it, sees it
 * under Rooms and writes in it; bob gets the message; she owns it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
        MessengerServer.stop();
    }

    /** The shown view of the type in the top-most window that has one. */
    private static <T extends View> T shown(Class<T> type) {
        List<View> roots = Phone.roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            T v = Peer.find(roots.get(i), type);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " shown");
    }

    @Test
    public void newRoomWithBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Message early = new Message("general@conference." + StringUtils.parseServer(bob.connection.getUser()), Message.Type.groupchat);
        early.setBody("Standup moved to 10");                   // in General, before alice signs in
        bob.connection.sendPacket(early);
        ShadowViewConfiguration.setHasPermanentMenuKey(false);   // a phone without a menu key: the list has its overflow icon
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.top().findViewById(7));   // the list's overflow icon (made in code, id 7)
        phone.click(phone.findText("New Room"));
        phone.advance(300);
        shown(EditText.class).setText("Launch");
        phone.click(phone.findText("OK"));
        phone.settle(500);
        phone.click(phone.findText("Bob Baker"));
        phone.click(shown(FloatingActionButton.class));
        phone.settle(3000);
        phone.click(phone.findText("OK"));
        phone.settle(1000);
        phone.click(phone.findText("Rooms"));
        phone.settle(1000);
        phone.click(phone.findText("General\n5 Members"));      // the room shows what bob wrote, under its own name
        waitForText(phone, "Standup moved to 10");
        assertEquals("General", ((TextView) phone.find("navigationbar_title")).getText().toString());
        phone.back();
        phone.click(phone.findText("Launch\n2 Members"));   // the room list (cmd 65) shows the new room
        phone.settle(2000);
        bob.received.clear();                                  // his own line in General came back to him too
        ChatTest.send(phone, "Hello room");
        Message got = bob.nextMessage(Message.Type.groupchat, 5000);
        assertNotNull(got);
        assertEquals("Hello room", got.getBody());
        phone.click(phone.find("navigationbar_title"));       // the room's profile lists alice as its owner
        waitForText(phone, "Alice Archer\n" + phone.top().getString(R.string.owner));
    }

    private static void waitForText(Phone phone, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; phone.settle(200)) {
            try {
                phone.findText(text);
                return;
            } catch (IllegalArgumentException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }
}
