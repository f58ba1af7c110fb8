package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** What the chat screen offers beyond MessageFeaturesTest: forward, pin, acknowledgement, polls, seen-by, my groups. */
@RunWith(RobolectricTestRunner.class)
public class MessageFeatures2Test {
    private Peer bob, carol;
    private Phone phone;
    private int port;

    @After
    public void stop() {
        if (bob != null) bob.close();
        if (carol != null) carol.close();
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    private void signIn() throws Exception {
        port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        phone = Peer.signInAlice(port);
    }

    /** Long-presses the message (a held touch: the bubbles read gestures) and taps the action of the message toolbar. */
    private void messageAction(String text, String action) throws Exception {
        View v = phone.findText(text);
        phone.longPress(v);
        phone.click(phone.find(action));
        phone.settle(500);
    }

    /** Long-presses the message and taps the titled item of the message toolbar's overflow. */
    private void messageMenu(String text, String title) throws Exception {
        View v = phone.findText(text);
        phone.longPress(v);
        java.util.ArrayList<View> more = new java.util.ArrayList<>();
        for (View root : Phone.roots()) root.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        phone.click(more.get(more.size() - 1));
        phone.settle(300);
        phone.click(phone.findText(title));
        phone.settle(500);
    }

    @Test
    public void forwardToCarol() throws Exception {
        signIn();
        carol = new Peer(port, "carol", "carol123");
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.settle(2000);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Lunch?");
        bob.connection.sendPacket(m);
        phone.settle(1500);
        messageAction("Lunch?", "menu_messagetoolbar_forward");
        phone.settle(1000);
        java.util.List<View> roots = Phone.roots();
        Activity forward = (Activity) roots.get(roots.size() - 2).findViewById(R.id.util_id_2).getContext();   // under the picker
        pick("Carol Chen");
        phone.click(forward.findViewById(3));   // the send icon (id 3, made in code)
        phone.settle(1500);
        Message got = carol.nextMessage(Message.Type.chat, 5000);
        assertNotNull(got);
        assertEquals("1", got.getRid());   // rid 1 marks a forward
        assertTrue(got.getBody(), got.getBody().contains("Lunch?"));
    }

    /** Picks the user on the recipient picker the activity opened (the phone hands the pick back to it). */
    private void pick(String name) throws Exception {
        Activity picker = phone.top();
        AutoCompleteTextView box = Peer.find(picker.getWindow().getDecorView(), AutoCompleteTextView.class);
        ListAdapter items = box.getAdapter();
        int pos = 0;
        while (!name.equals(((to.ToItem) items.getItem(pos)).getDisplayName())) pos++;
        box.getOnItemClickListener().onItemClick(null, null, pos, pos);
        phone.click(picker.findViewById(R.id.id_3));   // accept
        phone.settle(500);
    }

    /** Signs in, opens the General room (alice, bob, carol, dave, erin) and lets bob write the message into it. */
    private Message openGeneralWithBobsMessage(String body) throws Exception {
        signIn();
        phone.click(phone.findText("Rooms"));
        phone.settle(1000);
        phone.click(phone.findText("General\n5 Members"));
        phone.settle(2000);
        Message m = new Message("general@conference." + org.jivesoftware.smack.util.StringUtils.parseServer(bob.connection.getUser()), Message.Type.groupchat);
        m.setBody(body);
        bob.connection.sendPacket(m);
        phone.settle(1500);
        return m;
    }

    /** The next packet bob received whose XML has the text (within the wait), null if none. */
    private org.jivesoftware.smack.packet.Packet bobGets(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        org.jivesoftware.smack.packet.Packet p;
        while ((p = bob.received.poll(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            if (p.toXML().contains(text)) return p;
        }
        return null;
    }

    @Test
    public void pinInRoom() throws Exception {
        openGeneralWithBobsMessage("Agenda at 10");
        messageMenu("Agenda at 10", "Pin Message");
        org.jivesoftware.smack.packet.Packet pin = bobGets("cmd=\"142\"", 3000);   // the room's members are told
        assertNotNull(pin);
        assertTrue(pin.toXML(), pin.toXML().contains("\"Message\":\"Agenda at 10\""));
        phone.settle(1000);
        assertEquals("Agenda at 10", ((android.widget.TextView) phone.find("pin_msg_txtView")).getText().toString());
        phone.click(phone.find("pin_msg_close"));   // unpin
        phone.settle(1000);
        assertNotNull(bobGets("cmd=\"142\"", 3000));
        assertEquals(View.GONE, phone.top().findViewById(R.id.util_id_20).getVisibility());
    }

    @Test
    public void acknowledgeBobsRequest() throws Exception {
        signIn();
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.settle(2000);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Please confirm");
        m.setAck(true);
        bob.connection.sendPacket(m);
        phone.settle(1500);
        phone.click(phone.find("leftmessageview_ack"));   // alice acknowledges
        org.jivesoftware.smack.packet.Packet ack = bobGets("<acknowledged/>", 3000);
        assertNotNull(ack);
        assertTrue(ack.toXML(), ack.toXML().contains("<id>" + m.getPacketID() + "</id>"));

        phone.click(ChatTest.chatView(phone, "iconview_others"));   // alice asks for acknowledgement herself
        phone.click(phone.findText("Acknowledgement"));
        phone.advance(300);
        ChatTest.send(phone, "Got it?");
        Message asked = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(asked);
        assertTrue(asked.isAck());
        phone.settle(500);
        assertEquals(R.drawable.icon_ack_right, iconRes(phone.find("rightmessageview_ack")));
        Message back = new Message(bob.jid(1), Message.Type.chat);
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setAcknowledged(true);
        ev.setPacketID(asked.getPacketID());
        back.addExtension(ev);
        bob.connection.sendPacket(back);
        phone.settle(1500);
        assertEquals(R.drawable.icon_ack_right_tick, iconRes(phone.find("rightmessageview_ack")));   // bob acknowledged
    }

    private static int iconRes(View image) {
        return shadowOf(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void seenByInRoom() throws Exception {
        Message room = openGeneralWithBobsMessage("Hi all");
        ChatTest.send(phone, "Read me");
        Message mine = bob.nextMessage(Message.Type.groupchat, 5000);
        while (mine != null && !"Read me".equals(mine.getBody())) mine = bob.nextMessage(Message.Type.groupchat, 5000);
        assertNotNull(mine);
        Message seen = new Message(room.getTo(), Message.Type.groupchat);
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setDisplayed(true);
        ev.setPacketID(mine.getPacketID());
        seen.addExtension(ev);
        bob.connection.sendPacket(seen);
        phone.settle(1000);
        messageMenu("Read me", "Seen by");
        phone.settle(2000);   // the seen users come with cmd 126
        assertEquals("Bob Baker", ((android.widget.TextView) phone.find("layout_message_seen_tvSeen")).getText().toString());
    }

    @Test
    public void pollInRoom() throws Exception {
        Message room = openGeneralWithBobsMessage("Poll coming");
        phone.click(ChatTest.chatView(phone, "iconview_others"));
        phone.click(phone.findText("New Poll"));
        phone.advance(300);
        java.util.ArrayList<android.widget.EditText> boxes = new java.util.ArrayList<>();
        collect(phone.top().getWindow().getDecorView(), boxes);
        boxes.get(0).setText("Where to eat?");
        boxes.get(1).setText("Pizza");
        boxes.get(2).setText("Sushi");
        phone.click(phone.findText("Send"));
        phone.settle(1500);
        Message poll = bob.nextMessage(Message.Type.groupchat, 5000);
        while (poll != null && !"4".equals(poll.getRid())) poll = bob.nextMessage(Message.Type.groupchat, 5000);
        assertNotNull(poll);   // rid 4 marks a poll
        assertTrue(poll.getBody(), poll.getBody().contains("Where to eat?"));

        Message vote = new Message(room.getTo(), Message.Type.groupchat);   // bob votes for the second option (index 1)
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setVoted(true);
        ev.setPacketID(poll.getPacketID());
        vote.addExtension(ev);
        java.util.Map<String, String> at = new java.util.HashMap<>();
        at.put("vm", "1");
        vote.setAttribute(at);
        bob.connection.sendPacket(vote);
        phone.settle(1500);
        View sushi = phone.findText("Sushi");
        assertEquals("1", ((android.widget.TextView) ((View) sushi.getParent()).findViewById(R.id.poll_option_txtView_count)).getText().toString());
        phone.click(phone.find("layout_message_poll_txtView_viewVotes"));
        phone.settle(1000);
        assertNotNull(phone.findText("2. Sushi (1)"));
        assertEquals("Bob Baker", ((android.widget.TextView) phone.find("layout_poll_vote_child_txtView_name")).getText().toString());
    }

    private static void collect(View v, java.util.List<android.widget.EditText> boxes) {
        if (v instanceof android.widget.EditText && v.isShown()) boxes.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), boxes);
    }

    @Test
    public void myGroupWithBob() throws Exception {
        ((MyApplication) org.robolectric.RuntimeEnvironment.getApplication()).getDataBaseAdapter().update_showmy(true);   // Settings "Show My tab"
        org.robolectric.shadows.ShadowViewConfiguration.setHasPermanentMenuKey(false);   // the list's overflow icon shows
        signIn();
        phone.click(phone.top().findViewById(7));   // the list's overflow icon (made in code, id 7)
        phone.click(phone.findText("New Section"));
        phone.advance(300);
        phone.settle(500);
        java.util.ArrayList<android.widget.EditText> boxes = new java.util.ArrayList<>();
        for (View root : Phone.roots()) collect(root, boxes);
        boxes.get(boxes.size() - 1).setText("Lunch club");   // the name asked first
        phone.click(phone.findText("OK"));
        phone.settle(300);
        phone.click(phone.findText("Bob Baker"));
        phone.click(Peer.find(phone.top().getWindow().getDecorView(), com.google.android.material.floatingactionbutton.FloatingActionButton.class));
        phone.settle(2000);   // saved with cmd 105, the list fetched again with cmd 104
        phone.click(phone.findText("My"));
        phone.settle(1000);
        assertNotNull(phone.findText("Lunch club (1)"));   // the group with its one member
    }
}
