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

    /** Long-presses the message and taps the titled item of the message toolbar's overflow. */
    private void messageMenu(String text, String title) throws Exception {
        View v = Wait.text(phone, text);
        phone.longPress(v);
        java.util.ArrayList<View> more = new java.util.ArrayList<>();
        for (View root : Phone.roots()) root.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ChatTest.tapPastReactions(phone, more.get(more.size() - 1));
        phone.click(Wait.text(phone, title));
    }

    @Test
    public void forwardToCarol() throws Exception {
        signIn();
        carol = new Peer(port, "carol", "carol123");
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Lunch?");
        bob.connection.sendPacket(m);
        ChatTest.messageAction(phone, "Lunch?", "menu_messagetoolbar_forward");
        Activity forward = Wait.until(phone, "the recipient picker over the forward screen", () -> {
            java.util.List<View> roots = Phone.roots();
            return Peer.find(phone.top().getWindow().getDecorView(), AutoCompleteTextView.class) != null
                    ? (Activity) roots.get(roots.size() - 2).findViewById(R.id.util_id_2).getContext() : null;   // under the picker
        });
        pick("Carol Chen");
        phone.click(forward.findViewById(3));   // the send icon (id 3, made in code)
        Message got = carol.nextMessage(phone, Message.Type.chat);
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
        Wait.until(phone, "the picker closed", () -> phone.top() != picker);
    }

    /** Signs in, opens the General room (alice, bob, carol, dave, erin) and lets bob write the message into it. */
    private Message openGeneralWithBobsMessage(String body) throws Exception {
        signIn();
        phone.click(Wait.text(phone, "Rooms"));
        phone.click(Wait.text(phone, "General\n5 Members"));
        ChatTest.chatOpen(phone);
        Message m = new Message("general@conference." + org.jivesoftware.smack.util.StringUtils.parseServer(bob.connection.getUser()), Message.Type.groupchat);
        m.setBody(body);
        bob.connection.sendPacket(m);
        Wait.text(phone, body);
        return m;
    }

    /** The next packet bob receives whose XML has the text. */
    private org.jivesoftware.smack.packet.Packet bobGets(String text) throws Exception {
        return bob.next(phone, text + " at bob", p -> p.toXML().contains(text));
    }

    @Test
    public void pinInRoom() throws Exception {
        openGeneralWithBobsMessage("Agenda at 10");
        messageMenu("Agenda at 10", "Pin Message");
        org.jivesoftware.smack.packet.Packet pin = bobGets("cmd=\"142\"");   // the room's members are told
        assertTrue(pin.toXML(), pin.toXML().contains("\"Message\":\"Agenda at 10\""));
        Wait.until(phone, "the pinned message", () -> "Agenda at 10".equals(((android.widget.TextView) phone.find("pin_msg_txtView")).getText().toString()));
        phone.click(phone.find("pin_msg_close"));   // unpin
        bobGets("cmd=\"142\"");
        Wait.until(phone, "the pin bar gone", () -> phone.top().findViewById(R.id.util_id_20).getVisibility() == View.GONE);
    }

    @Test
    public void acknowledgeBobsRequest() throws Exception {
        signIn();
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Please confirm");
        m.setAck(true);
        bob.connection.sendPacket(m);
        phone.click(Wait.id(phone, "leftmessageview_ack"));   // alice acknowledges
        org.jivesoftware.smack.packet.Packet ack = bobGets("<acknowledged/>");
        assertTrue(ack.toXML(), ack.toXML().contains("<id>" + m.getPacketID() + "</id>"));
        Wait.until(phone, "her acknowledgement done (the spinner gone)", () -> iconRes(phone.find("leftmessageview_ack")) == R.drawable.icon_ack_left_tick);
        phone.click(phone.find("leftmessageview_ack"));         // who acknowledged: she, by name
        Wait.until(phone, "the acknowledged users", () -> Wait.onTop("Alice Archer"));
        phone.back();

        phone.click(ChatTest.chatView(phone, "iconview_others"));   // alice asks for acknowledgement herself
        phone.click(phone.findText("Acknowledgement"));
        phone.advance(300);
        ChatTest.send(phone, "Got it?");
        Message asked = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(asked);
        assertTrue(asked.isAck());
        Wait.until(phone, "the asked mark", () -> iconRes(phone.find("rightmessageview_ack")) == R.drawable.icon_ack_right);
        Message back = new Message(bob.jid(1), Message.Type.chat);
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setAcknowledged(true);
        ev.setPacketID(asked.getPacketID());
        back.addExtension(ev);
        bob.connection.sendPacket(back);
        Wait.until(phone, "bob's acknowledgement", () -> iconRes(phone.find("rightmessageview_ack")) == R.drawable.icon_ack_right_tick);
    }

    @Test
    public void bobsRequestCountsInRecent() throws Exception {
        signIn();
        Peer.userRow(phone, "Bob Baker");   // the roster first
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Please confirm");
        m.setAck(true);
        bob.connection.sendPacket(m);
        phone.click(phone.findText("Recent"));
        Wait.until(phone, "the request in Recent", () -> ((android.widget.TextView) phone.find("layout_chatusers_txtview")).getText().toString().matches("Bob Baker\\n\\s*Please confirm"));
        View badge = Wait.id(phone, "layout_chatusers_ackindicator");   // one message waits for her acknowledgement
        assertEquals("1", ((panel.MessageIndicator) badge).messagecount);
    }

    private static int iconRes(View image) {
        return shadowOf(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void seenByInRoom() throws Exception {
        Message room = openGeneralWithBobsMessage("Hi all");
        ChatTest.send(phone, "Read me");
        Message mine = bob.nextMessage(phone, Message.Type.groupchat);
        while (mine != null && !"Read me".equals(mine.getBody())) mine = bob.nextMessage(phone, Message.Type.groupchat);
        assertNotNull(mine);
        Message seen = new Message(room.getTo(), Message.Type.groupchat);
        org.jivesoftware.smackx.packet.MessageEvent ev = new org.jivesoftware.smackx.packet.MessageEvent();
        ev.setDisplayed(true);
        ev.setPacketID(mine.getPacketID());
        seen.addExtension(ev);
        bob.connection.sendPacket(seen);
        // the server has taken his seen mark before alice asks for it (his own seen-by request, cmd 126, names him)
        Message his = new Message(room.getTo(), Message.Type.custom);
        his.setMt("5");
        his.setCmd("126");
        his.setPacketID(mine.getPacketID());
        bob.connection.sendPacket(his);
        bob.next(phone, "bob's own seen-by answer", p -> p instanceof Message && "126".equals(((Message) p).getCmd())
                && ((Message) p).getBody() != null && ((Message) p).getBody().contains("Bob Baker"));
        messageMenu("Read me", "Seen by");
        Wait.until(phone, "bob among the seen users (cmd 126)",
                () -> "Bob Baker".equals(((android.widget.TextView) phone.find("layout_message_seen_tvSeen")).getText().toString()));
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
        Message poll = bob.nextMessage(phone, Message.Type.groupchat);
        while (poll != null && !"4".equals(poll.getRid())) poll = bob.nextMessage(phone, Message.Type.groupchat);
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
        Wait.until(phone, "bob's vote counted", () -> "1".equals(((android.widget.TextView) ((View) phone.findText("Sushi").getParent())
                .findViewById(R.id.poll_option_txtView_count)).getText().toString()));
        phone.click(phone.find("layout_message_poll_txtView_viewVotes"));
        Wait.text(phone, "2. Sushi (1)");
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
        // the roster first: the member list reads the users once, as it opens (the My tab takes the Users tab's place)
        Wait.until(phone, "the roster", () -> ((MyApplication) org.robolectric.RuntimeEnvironment.getApplication()).getDataBaseAdapter().getUserId("Bob Baker"));
        phone.click(phone.top().findViewById(7));   // the list's overflow icon (made in code, id 7)
        phone.click(phone.findText("New Section"));
        phone.advance(300);
        phone.settle(500);
        java.util.ArrayList<android.widget.EditText> boxes = new java.util.ArrayList<>();
        for (View root : Phone.roots()) collect(root, boxes);
        boxes.get(boxes.size() - 1).setText("Lunch club");   // the name asked first
        phone.click(phone.findText("OK"));
        phone.click(Wait.until(phone, "the section's member list", () -> Wait.onTop("Bob Baker")));
        phone.click(Peer.find(phone.top().getWindow().getDecorView(), com.google.android.material.floatingactionbutton.FloatingActionButton.class));
        phone.click(Wait.text(phone, "My"));
        Wait.text(phone, "Lunch club (1)");   // the group with its one member (saved with cmd 105, the list fetched again with cmd 104)

        // its group chat (long press, Group Chat): alice joins it, bob is invited and gets her message
        ((View) phone.findText("Lunch club (1)").getParent()).performLongClick();   // the group's row (as a screen reader holds it)
        phone.click(Wait.text(phone, "Group Chat"));
        Wait.until(phone, "the group chat", () -> phone.top() instanceof Activity_Chat);
        bobGets("<invite");   // sent once alice has joined
        ChatTest.send(phone, "Hi club");
        Message got = bob.nextMessage(phone, Message.Type.groupchat);
        assertNotNull(got);
        assertEquals("Hi club", got.getBody());
        Wait.text(phone, "Hi club");
        assertEquals("Lunch club", ((android.widget.TextView) phone.find("navigationbar_title")).getText().toString());
    }
}
