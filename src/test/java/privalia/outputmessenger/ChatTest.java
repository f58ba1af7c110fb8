package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.reflect.Field;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** One-to-one chat between alice (the app) and bob (a plain connection). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    /** The chat screen's own view in a field of its fragment (its views are made in code, without ids). */
    static View chatView(Phone phone, String field) throws Exception {
        Object chat = ((AppCompatActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("CHAT");
        Field f = Fragment_Chat.class.getDeclaredField(field);
        f.setAccessible(true);
        return (View) f.get(chat);
    }

    /** Types the text in the open chat and taps send. */
    static void send(Phone phone, String text) throws Exception {
        ((EditText) chatView(phone, "editbox_message")).setText(text);
        phone.settle(100);
        phone.click(chatView(phone, "icon_send"));
        phone.settle(1000);
    }

    @Test
    public void chatWithBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.settle(2000);
        send(phone, "Hello Bob");
        Message got = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(got);
        assertEquals("Hello Bob", got.getBody());

        Message reply = new Message(bob.jid(1), Message.Type.chat);
        reply.setBody("Hi Alice");
        bob.connection.sendPacket(reply);
        phone.settle(2000);
        assertNotNull(phone.findText("Hi Alice"));
    }

    @Test
    public void messageWhileSignedOutArrivesAtSignIn() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Call me when you are in");
        bob.connection.sendPacket(m);
        Thread.sleep(500);
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.findText("Recent"));
        phone.settle(500);
        TextView recent = (TextView) phone.find("layout_chatusers_txtview");   // the recent chat, with its last message
        assertTrue(recent.getText().toString().matches("Bob Baker\\n\\s*Call me when you are in"));
        phone.click(recent);
        phone.settle(2000);
        assertNotNull(phone.findText("Call me when you are in"));
    }

    @Test
    public void closeAllEmptiesRecent() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Call me when you are in");
        bob.connection.sendPacket(m);
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.findText("Recent"));
        phone.advance(1000);                                   // the pager slides to Recent
        for (int i = 0; i < 40 && chatRows(phone) == 0; i++) phone.settle(250);
        assertEquals(1, chatRows(phone));
        View row = phone.find("layout_chatusers_txtview");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        row.performLongClick();                                // the list's long press of the row
        phone.advance(100);                                    // the options dialog lays out its rows
        phone.click(phone.findText("Close All"));
        assertEquals(0, chatRows(phone));
        assertNotNull(phone.findText("No chats"));
    }

    /** The rows the Recent list shows. */
    private static int chatRows(Phone phone) {
        View v;
        try {
            v = phone.find("layout_chatusers_txtview");
        } catch (IllegalArgumentException e) {
            return 0;
        }
        while (!(v instanceof AdapterView)) v = (View) v.getParent();
        return ((AdapterView<?>) v).getCount();
    }
}
