package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * Reactions on a message of bob's chat. A class of its own (one JVM): run after the poll test in the same
 * JVM, bob's reaction badge does not show (state left by the earlier test; not traced).
 */
@RunWith(RobolectricTestRunner.class)
public class ReactionTest {
    private Peer bob;
    private Phone phone;

    @After
    public void stop() {
        if (bob != null) bob.close();
        MessengerServer.stop();
    }

    private void signIn() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        phone = Peer.signInAlice(port);
    }

    /** The next packet bob received whose XML has the text (within the wait), null if none. */
    private Packet bobGets(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Packet p;
        while ((p = bob.received.poll(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            if (p.toXML().contains(text)) return p;
        }
        return null;
    }

    @Test
    public void reactToBobsMessage() throws Exception {
        signIn();
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.settle(2000);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Nice work");
        bob.connection.sendPacket(m);
        phone.settle(1500);
        View v = phone.findText("Nice work");
        phone.longPress(v);
        phone.click(phone.findText("\uD83D\uDC4D"));   // the thumbs-up of the reaction row
        phone.settle(1000);
        Packet r = bobGets("<reacted/>", 3000);
        assertNotNull(r);
        assertEquals("\uD83D\uDC4D", ((Message) r).getReaction());   // the reaction goes in rm, the message id in the event
        assertTrue(r.toXML(), r.toXML().contains("<id>" + m.getPacketID() + "</id>"));

        phone.click(Alice.await(phone, "\uD83D\uDC4D"));   // alice's own reaction shows as a badge under the message
        phone.click(Alice.await(phone, "Tap to remove"));   // and she takes it back from the reaction sheet
        r = bobGets("<reacted/>", 3000);
        assertNotNull(r);
        assertEquals("", ((Message) r).getReaction());

        Message back = new Message(bob.jid(1), Message.Type.chat);   // bob reacts to his message too
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setReacted(true);
        ev.setPacketID(m.getPacketID());
        back.addExtension(ev);
        java.util.Map<String, String> rm = new java.util.HashMap<>();
        rm.put("rm", "\u2764");
        back.setAttribute(rm);
        bob.connection.sendPacket(back);
        phone.settle(1500);
        phone.click(phone.findText("\u2764"));   // the badge under the message
        phone.settle(1000);
        assertEquals("Bob Baker", ((android.widget.TextView) phone.find("layout_reaction_message_view_txtView_name")).getText().toString());
        assertEquals("\u2764", ((android.widget.TextView) phone.find("layout_reaction_message_view_txtView_reaction")).getText().toString());
    }
}
