package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** What the open chat with bob offers besides plain text: receipts, typing, edits and removal, buzz, history. */
@RunWith(RobolectricTestRunner.class)
public class MessageFeaturesTest {
    private Peer bob;
    private Phone phone;

    @Before
    public void openChatWithBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        phone = Peer.signInAlice(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.settle(2000);
    }

    @After
    public void stop() {
        if (bob != null) bob.close();
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    /** The message event bob received next (within the wait), null if none. */
    private MessageEvent nextEvent(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Packet p;
        while ((p = bob.received.poll(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            MessageEvent e = (MessageEvent) p.getExtension("x", MessageEvent.NAMESPACE);
            if (e != null && e.getPacketID() != null && !e.isServerDelivered()) return e;
        }
        return null;
    }

    private Message fromBob(String body) {
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody(body);
        bob.connection.sendPacket(m);
        return m;
    }

    private static int statusIconRes(Phone phone) {
        ImageView icon = (ImageView) phone.find("rightmessageview_status");
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void receipts() throws Exception {
        ChatTest.send(phone, "ping");
        Message ping = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(ping);
        phone.settle(500);
        assertEquals(R.drawable.icon_recent_msg_deliverdtoserver, statusIconRes(phone));
        Message seen = new Message(bob.jid(1), Message.Type.chat);
        MessageEvent ev = new MessageEvent();
        ev.setDisplayed(true);
        ev.setPacketID(ping.getPacketID());
        seen.addExtension(ev);
        bob.connection.sendPacket(seen);
        phone.settle(1500);
        assertEquals(R.drawable.icon_recent_msg_displayed, statusIconRes(phone));

        Message pong = fromBob("pong");
        phone.settle(1500);
        MessageEvent back = nextEvent(3000);
        assertNotNull(back);
        assertEquals(pong.getPacketID(), back.getPacketID());
    }

    @Test
    public void typing() throws Exception {
        ((EditText) ChatTest.chatView(phone, "editbox_message")).setText("Hello");
        phone.settle(500);
        Packet p;
        do {
            p = bob.received.poll(3, java.util.concurrent.TimeUnit.SECONDS);
        } while (p != null && !(p instanceof Message && ((Message) p).getType() == Message.Type.chat && ((Message) p).getBody() == null));
        assertNotNull(p);

        bob.connection.sendPacket(new Message(bob.jid(1), Message.Type.chat));
        phone.settle(1000);
        assertEquals("Typing...", ((TextView) ChatTest.chatView(phone, "textview_status")).getText().toString());
    }

    @Test
    public void bobEditsThenRemovesHisMessage() throws Exception {
        Message first = fromBob("See you at 5");
        phone.settle(1500);
        assertNotNull(phone.findText("See you at 5"));
        Message edit = new Message(bob.jid(1), Message.Type.chat);
        edit.setExistPacketId(first.getPacketID());
        edit.setBody("See you at 6");
        bob.connection.sendPacket(edit);
        phone.settle(1500);
        assertNotNull(phone.findText("\u270e See you at 6"));   // marked as edited
        Message remove = new Message(bob.jid(1), Message.Type.chat);
        remove.setExistPacketId(first.getPacketID());
        remove.setBody("");
        bob.connection.sendPacket(remove);
        phone.settle(1500);
        assertNotNull(phone.findText("\u2715 This message has been removed."));
    }

    /** The next message bob received that edits another (within the wait), null if none. */
    private Message nextEdit(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Packet p;
        while ((p = bob.received.poll(Math.max(1, end - System.currentTimeMillis()), java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            if (p instanceof Message && ((Message) p).getExistPacketId() != null && ((Message) p).getBody() != null) return (Message) p;
        }
        return null;
    }

    /** Long-presses the message (a held touch: the bubbles read gestures) and taps the action of the message toolbar. */
    private void messageAction(String text, String action) throws Exception {
        View v = phone.findText(text);
        phone.longPress(v);
        phone.click(phone.find(action));
        phone.settle(500);
    }

    @Test
    public void aliceEditsThenRemovesHerMessage() throws Exception {
        ChatTest.send(phone, "Meet at 5");
        Message sent = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(sent);
        messageAction("Meet at 5", "menu_messagetoolbar_edit");
        EditText box = (EditText) phone.findText("Meet at 5");   // the edit screen's box
        box.setText("Meet at 6");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.advance(100);
        Message edit = nextEdit(5000);
        assertNotNull(edit);
        assertEquals(sent.getPacketID(), edit.getExistPacketId());
        assertEquals("Meet at 6", edit.getBody());
        phone.settle(1000);

        messageAction("\u270e Meet at 6", "menu_messagetoolbar_remove");
        Message remove = nextEdit(5000);
        assertNotNull(remove);
        assertEquals(sent.getPacketID(), remove.getExistPacketId());
        assertEquals("", remove.getBody());
        phone.settle(1000);
        assertNotNull(phone.findText("\u2715 This message has been removed."));
    }

    /** The shown dialog button (android.R.id.button1 = positive) of the top-most dialog. */
    private static View dialogButton(int id) {
        java.util.List<View> roots = Phone.roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no dialog button shown");
    }

    @Test
    public void clearThenLoadEarlierFromTheServer() throws Exception {
        fromBob("first of two");
        phone.settle(500);
        fromBob("second of two");
        phone.settle(1500);
        phone.click(ChatTest.chatView(phone, "iconview_others"));   // the chat menu
        phone.click(phone.findText("Clear"));
        phone.advance(300);
        phone.click(dialogButton(android.R.id.button1));   // the confirmation's Clear
        phone.settle(1500);
        assertEquals(0, ((android.widget.ListView) ChatTest.chatView(phone, "listview_messagehistory")).getAdapter().getCount()
                - ((android.widget.ListView) ChatTest.chatView(phone, "listview_messagehistory")).getHeaderViewsCount());
        phone.click(phone.findText("Load earlier messages"));
        phone.settle(3000);
        assertNotNull(phone.findText("first of two"));
        assertNotNull(phone.findText("second of two"));
    }

    @Test
    public void buzzAndReply() throws Exception {
        phone.click(ChatTest.chatView(phone, "iconview_others"));
        phone.click(phone.findText(phone.top().getString(R.string.send_buzz)));
        phone.advance(300);
        Message buzz = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(buzz);
        assertEquals("BUZZ!", buzz.getBody());
        assertEquals(true, buzz.isBuzz());

        Message question = fromBob("Lunch?");
        phone.settle(1500);
        messageAction("Lunch?", "menu_messagetoolbar_reply");
        ChatTest.send(phone, "Yes");
        Message reply = bob.nextMessage(Message.Type.chat, 5000);
        assertNotNull(reply);
        assertEquals(question.getPacketID(), reply.getRid());
        phone.settle(500);
        assertEquals("Yes", ((TextView) phone.find("rightreplymessageview_replymessage")).getText().toString());
        assertEquals("Lunch?", ((TextView) phone.find("rightreplymessageview_message")).getText().toString());
    }
}
