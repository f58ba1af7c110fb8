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
        ChatTest.chatOpen(phone);
        ChatTest.peerOnline(phone);   // bob's presence has reached her phone (typing and buzz go to him only then)
    }

    @After
    public void stop() {
        if (bob != null) bob.close();
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    /** The message event bob receives next. */
    private MessageEvent nextEvent() throws Exception {
        return (MessageEvent) bob.next(phone, "a message event at bob", p -> {
            MessageEvent e = (MessageEvent) p.getExtension("x", MessageEvent.NAMESPACE);
            return e != null && e.getPacketID() != null && !e.isServerDelivered();
        }).getExtension("x", MessageEvent.NAMESPACE);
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
        Message ping = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(ping);
        Wait.until(phone, "the delivered mark", () -> statusIconRes(phone) == R.drawable.icon_recent_msg_deliverdtoserver);
        Message seen = new Message(bob.jid(1), Message.Type.chat);
        MessageEvent ev = new MessageEvent();
        ev.setDisplayed(true);
        ev.setPacketID(ping.getPacketID());
        seen.addExtension(ev);
        bob.connection.sendPacket(seen);
        Wait.until(phone, "the seen mark", () -> statusIconRes(phone) == R.drawable.icon_recent_msg_displayed);

        Message pong = fromBob("pong");
        MessageEvent back = nextEvent();
        assertEquals(pong.getPacketID(), back.getPacketID());
    }

    @Test
    public void typing() throws Exception {
        ((EditText) ChatTest.chatView(phone, "editbox_message")).setText("Hello");
        bob.next(phone, "alice's typing at bob", p -> p instanceof Message && ((Message) p).getType() == Message.Type.chat && ((Message) p).getBody() == null);

        bob.connection.sendPacket(new Message(bob.jid(1), Message.Type.chat));
        Wait.until(phone, "bob typing", () -> "Typing...".equals(((TextView) ChatTest.chatView(phone, "textview_status")).getText().toString()));
    }

    @Test
    public void bobEditsThenRemovesHisMessage() throws Exception {
        Message first = fromBob("See you at 5");
        Wait.text(phone, "See you at 5");
        Message edit = new Message(bob.jid(1), Message.Type.chat);
        edit.setExistPacketId(first.getPacketID());
        edit.setBody("See you at 6");
        bob.connection.sendPacket(edit);
        Wait.text(phone, "\u270e See you at 6");   // marked as edited
        Message remove = new Message(bob.jid(1), Message.Type.chat);
        remove.setExistPacketId(first.getPacketID());
        remove.setBody("");
        bob.connection.sendPacket(remove);
        Wait.text(phone, "\u2715 This message has been removed.");
    }

    /** The next message bob receives that edits another. */
    private Message nextEdit() throws Exception {
        return (Message) bob.next(phone, "an edit at bob", p -> p instanceof Message && ((Message) p).getExistPacketId() != null && ((Message) p).getBody() != null);
    }

    @Test
    public void aliceEditsThenRemovesHerMessage() throws Exception {
        ChatTest.send(phone, "Meet at 5");
        Message sent = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(sent);
        ChatTest.messageAction(phone, "Meet at 5", "menu_messagetoolbar_edit");
        EditText box = Wait.until(phone, "the edit screen's box", () -> (EditText) phone.findText("Meet at 5"));
        box.setText("Meet at 6");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.advance(100);
        Message edit = nextEdit();
        assertEquals(sent.getPacketID(), edit.getExistPacketId());
        assertEquals("Meet at 6", edit.getBody());

        ChatTest.messageAction(phone, "\u270e Meet at 6", "menu_messagetoolbar_remove");
        Message remove = nextEdit();
        assertEquals(sent.getPacketID(), remove.getExistPacketId());
        assertEquals("", remove.getBody());
        Wait.text(phone, "\u2715 This message has been removed.");
    }

    @Test
    public void copyTwoMessagesInTheirOrder() throws Exception {
        for (int i = 1; i <= 9; i++) fromBob("Line " + i);   // rows 2 to 10 of the chat (row 1 is the day's header)
        Wait.text(phone, "Line 9");
        Wait.until(phone, "the message toolbar", () -> {
            try {
                return phone.find("menu_messagetoolbar_copy");
            } catch (IllegalArgumentException none) {   // (again) a long press: the list's refresh during one drops it
                phone.longPress(phone.findText("Line 8"));
                return phone.find("menu_messagetoolbar_copy");
            }
        });
        ChatTest.tapPastReactions(phone, phone.findText("Line 9"));   // a tap adds it to the selection
        Wait.until(phone, "two selected", () -> "2".contentEquals(((TextView) phone.find("action_bar_title")).getText()));
        phone.click(phone.find("menu_messagetoolbar_copy"));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Line 8\n\nLine 9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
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
        Wait.text(phone, "first of two");
        fromBob("second of two");
        Wait.text(phone, "second of two");
        phone.click(ChatTest.chatView(phone, "iconview_others"));   // the chat menu
        phone.click(phone.findText("Clear"));
        phone.advance(300);
        phone.click(dialogButton(android.R.id.button1));   // the confirmation's Clear
        android.widget.ListView history = (android.widget.ListView) ChatTest.chatView(phone, "listview_messagehistory");
        Wait.until(phone, "the chat cleared", () -> history.getAdapter().getCount() - history.getHeaderViewsCount() == 0);
        phone.click(Wait.text(phone, "Load earlier messages"));
        Wait.text(phone, "first of two");
        Wait.text(phone, "second of two");
    }

    @Test
    public void buzzAndReply() throws Exception {
        phone.click(ChatTest.chatView(phone, "iconview_others"));
        phone.click(phone.findText(phone.top().getString(R.string.send_buzz)));
        phone.advance(300);
        Message buzz = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(buzz);
        assertEquals("BUZZ!", buzz.getBody());
        assertEquals(true, buzz.isBuzz());

        Message question = fromBob("Lunch?");
        ChatTest.messageAction(phone, "Lunch?", "menu_messagetoolbar_reply");
        ChatTest.send(phone, "Yes");
        Message reply = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(reply);
        assertEquals(question.getPacketID(), reply.getRid());
        assertEquals("Yes", ((TextView) phone.find("rightreplymessageview_replymessage")).getText().toString());
        assertEquals("Lunch?", ((TextView) phone.find("rightreplymessageview_message")).getText().toString());
    }

    @Test
    public void bobsReplyShowsTheQuotedTime() throws Exception {
        String date = "2026-12-01 10:30";   // the quoted message's date as a client writes it without T and seconds
        Message reply = new Message(bob.jid(1), Message.Type.chat);
        reply.setRid("q1");
        reply.setBody("{\"UsersMessages\":[{\"Displayname\":\"Alice Archer\",\"Date\":\"" + date
                + "\",\"Message\":\"Lunch?\",\"IsFile\":\"0\"}],\"Message\":\"Yes\"}");
        bob.connection.sendPacket(reply);
        Wait.text(phone, "Yes");
        long quoted = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime();
        assertEquals(MyApplication.appInstance.getFormattedDate(quoted), ((TextView) phone.find("leftreplymessageview_time")).getText().toString());
    }
}
