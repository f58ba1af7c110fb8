package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void reactToBobsMessage() throws Exception {
        signIn();
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Nice work");
        bob.connection.sendPacket(m);
        phone.longPress(Wait.text(phone, "Nice work"));
        phone.click(phone.findText("\uD83D\uDC4D"));   // the thumbs-up of the reaction row
        Packet r = bob.next(phone, "the reaction at bob", p -> p.toXML().contains("<reacted/>"));
        assertEquals("\uD83D\uDC4D", ((Message) r).getReaction());   // the reaction goes in rm, the message id in the event
        assertTrue(r.toXML(), r.toXML().contains("<id>" + m.getPacketID() + "</id>"));

        phone.click(Wait.text(phone, "\uD83D\uDC4D"));   // alice's own reaction shows as a badge under the message
        phone.click(Wait.text(phone, "Tap to remove"));   // and she takes it back from the reaction sheet
        r = bob.next(phone, "the removal at bob", p -> p.toXML().contains("<reacted/>"));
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
        phone.click(Wait.text(phone, "\u2764"));   // the badge under the message
        Wait.id(phone, "layout_reaction_message_view_txtView_name");
        assertEquals("Bob Baker", ((android.widget.TextView) phone.find("layout_reaction_message_view_txtView_name")).getText().toString());
        assertEquals("\u2764", ((android.widget.TextView) phone.find("layout_reaction_message_view_txtView_reaction")).getText().toString());

        phone.back();   // the sheet closes
        phone.longPress(Wait.text(phone, "Nice work"));   // alice reacts again, so the sheet has her tab before bob's
        phone.click(phone.findText("\uD83D\uDC4D"));
        bob.next(phone, "alice's second reaction at bob", p -> p.toXML().contains("<reacted/>"));
        phone.click(Wait.text(phone, "\u2764\uD83D\uDC4D"));
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2) Wait.id(phone, "layout_reaction_bottom_sheet_viewPager");
        phone.click(Wait.text(phone, "\uD83D\uDC4D(1)"));
        pageShown(pager, 1);
        phone.click(Wait.text(phone, "Tap to remove"));   // her tab goes, bob's takes its place
        phone.click(Wait.text(phone, "\u2764(1)"));
        pageShown(pager, 1);
        Wait.until(phone, "bob's reaction in his tab", () -> {
            java.util.ArrayList<android.view.View> names = new java.util.ArrayList<>();
            pager.findViewsWithText(names, "Bob Baker", android.view.View.FIND_VIEWS_WITH_TEXT);
            return names.stream().anyMatch(v -> v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect()));   // on the page shown, not one paged out
        });
    }

    /** Waits until the sheet's pager rests on the page. */
    private void pageShown(androidx.viewpager2.widget.ViewPager2 pager, int page) throws Exception {
        Wait.until(phone, "page " + page + " of the sheet", () -> pager.getCurrentItem() == page && pager.getScrollState() == androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE);
    }
}
