package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

        // a preset message (chat menu, Preset Messages) goes into the message box and is sent from there
        phone.click(chatView(phone, "iconview_others"));
        phone.click(phone.findText("Preset Messages"));
        phone.advance(300);   // the menu answers 200 ms after the tap
        phone.click(Alice.await(phone, "On my way"));
        assertEquals("On my way", ((EditText) chatView(phone, "editbox_message")).getText().toString());
        phone.click(chatView(phone, "icon_send"));
        got = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(got);
        assertEquals("On my way", got.getBody());
    }

    @Test
    public void announcementFromBobOpensFromRecent() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        Message a = new Message(org.jivesoftware.smack.util.StringUtils.parseServer(bob.connection.getUser()), Message.Type.custom);
        a.setMt("13");   // as the app's AnnouncementWritter sends one, to alice (user id 1)
        a.setCmd("8");
        a.setBody("Office closed on Friday");
        java.util.Map<String, String> attrs = new java.util.HashMap<>();
        attrs.put("dest", "1");
        attrs.put("mail", "A");
        attrs.put("messageid", a.getPacketID());
        attrs.put("files", "");
        a.setAttribute(attrs);
        bob.connection.sendPacket(a);
        phone.click(phone.findText("Recent"));
        AccountTest.until(phone, () -> phone.find("layout_chatusers_txtview") != null);
        TextView recent = (TextView) phone.find("layout_chatusers_txtview");
        assertTrue(recent.getText().toString(), recent.getText().toString().matches("Bob Baker\\n\\s*Announcement"));
        phone.click(recent);
        assertNotNull(Alice.await(phone, "Office closed on Friday"));
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof Activity_Chat);
        assertEquals("Bob Baker", ((TextView) phone.find("navigationbar_title")).getText().toString());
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
}
