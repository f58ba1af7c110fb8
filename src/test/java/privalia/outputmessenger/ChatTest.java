package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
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

    /** Taps a view of the chat after a long press: the reaction row it left over the chat (a popup) takes the first tap. */
    static void tapPastReactions(Phone phone, View v) throws Exception {
        boolean reactions = Phone.roots().stream().anyMatch(r -> r.isShown() && r.getClass().getSimpleName().equals("PopupDecorView"));
        phone.click(v);
        if (reactions) phone.click(v);
    }

    /** Long-presses the message (a held touch: the bubbles read gestures) and taps the action of the message toolbar. */
    public static void messageAction(Phone phone, String text, String action) throws Exception {
        tapPastReactions(phone, Wait.until(phone, "the message toolbar", () -> {
            try {
                return phone.find(action);
            } catch (IllegalArgumentException none) {   // (again) a long press: the list's refresh during one drops it
                phone.longPress(phone.findText(text));
                return phone.find(action);
            }
        }));
    }

    /** Waits for the chat screen that a tap opened (its box to write in). */
    static void chatOpen(Phone phone) throws Exception {
        Wait.until(phone, "the chat screen", () -> phone.top() instanceof Activity_Chat && chatView(phone, "editbox_message").isShown());
    }

    /** Waits for the peer's presence to reach the open chat (its header shows Online): the app sends an offline peer no typing or buzz. */
    public static void peerOnline(Phone phone) throws Exception {
        Wait.until(phone, "the peer online in the chat's header", () -> "Online".equals(((TextView) chatView(phone, "textview_status")).getText().toString().trim()));
    }

    /** Types the text in the open chat, taps send and waits for the message in the chat. */
    static void send(Phone phone, String text) throws Exception {
        ((EditText) chatView(phone, "editbox_message")).setText(text);
        phone.settle(100);
        phone.click(chatView(phone, "icon_send"));
        Wait.until(phone, "the sent message in the chat", () -> !(phone.findText(text) instanceof EditText));
    }

    @Test
    public void chatWithBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        chatOpen(phone);
        send(phone, "Hello Bob");
        Message got = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(got);
        assertEquals("Hello Bob", got.getBody());

        Message reply = new Message(bob.jid(1), Message.Type.chat);
        reply.setBody("Hi Alice");
        bob.connection.sendPacket(reply);
        Wait.text(phone, "Hi Alice");

        // a preset message (chat menu, Preset Messages) goes into the message box and is sent from there
        phone.click(chatView(phone, "iconview_others"));
        phone.click(phone.findText("Preset Messages"));
        phone.advance(300);   // the menu answers 200 ms after the tap
        phone.click(Wait.text(phone, "On my way"));
        assertEquals("On my way", ((EditText) chatView(phone, "editbox_message")).getText().toString());
        phone.click(chatView(phone, "icon_send"));
        got = bob.nextMessage(phone, Message.Type.chat);
        assertNotNull(got);
        assertEquals("On my way", got.getBody());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h1200dp") // tall enough for the announcement and its attachment's row
    public void announcementFromBobOpensFromRecent() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        Peer.userRow(phone, "Bob Baker");   // the roster first: a chat made before it knows no sender's name
        Message a = new Message(org.jivesoftware.smack.util.StringUtils.parseServer(bob.connection.getUser()), Message.Type.custom);
        a.setMt("13");   // as the app's AnnouncementWritter sends one, to alice (user id 1)
        a.setCmd("8");
        a.setBody("Office closed on Friday");
        java.util.Map<String, String> attrs = new java.util.HashMap<>();
        attrs.put("dest", "1");
        attrs.put("mail", "A");
        attrs.put("messageid", a.getPacketID());
        attrs.put("files", "[{\"FileName\":\"report.txt\",\"FileSize\":\"17.00 BYTE\"}]");
        a.setAttribute(attrs);
        // its attachment first, as AnnouncementWritter uploads it: silent, to the domain, with messageid and dest
        java.io.File report = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        java.nio.file.Files.write(report.toPath(), "quarterly figures".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer upload =
                new org.jivesoftware.smackx.filetransfer.FileTransferManager(bob.connection).createOutgoingFileTransfer(a.getTo());
        upload.setSilent(true);
        java.util.HashMap<String, String> tags = new java.util.HashMap<>();
        tags.put("messageid", a.getPacketID());
        tags.put("dest", "1");
        upload.setAttributes(tags);
        upload.sendFile(report, "");
        Wait.until(phone, "the attachment uploaded", upload::isDone);
        bob.connection.sendPacket(a);
        phone.click(phone.findText("Recent"));
        TextView recent = Wait.until(phone, "the announcement in Recent, under bob's name", () -> {
            TextView t = (TextView) phone.find("layout_chatusers_txtview");
            return t.getText().toString().matches("Bob Baker\\n\\s*Announcement") ? t : null;
        });
        phone.click(recent);
        Wait.text(phone, "Office closed on Friday");
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof Activity_Chat);
        assertEquals("Bob Baker", ((TextView) phone.find("navigationbar_title")).getText().toString());
        Wait.text(phone, "report.txt");   // with its attachment, received
        java.io.File got = new java.io.File(((MyApplication) RuntimeEnvironment.getApplication()).getReceivedFilePath(), "report.txt");
        Wait.until(phone, "the attachment at alice", () -> got.length() >= 17);
        assertEquals("quarterly figures", new String(java.nio.file.Files.readAllBytes(got.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void announcementWithAttachmentToBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        Peer.userRow(phone, "Bob Baker");   // the roster first: the service looks the recipients up
        java.io.File report = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        java.nio.file.Files.write(report.toPath(), "hello\n".getBytes());
        xmpp.OutputMessengerChatService service = Wait.until(phone, "the chat service", () -> ((Activity_list) phone.top()).getChatService());
        java.util.Map<String, String> to = new java.util.HashMap<>();
        to.put(org.jivesoftware.smack.util.StringUtils.parseServer(bob.connection.getUser()), "2");   // bob is user id 2
        service.sendAnnouncementMessage("Meeting notes attached", to,
                new java.util.ArrayList<>(java.util.List.of(new com.privalia.srimaxutility.OUMFile(report))));
        Message got = (Message) bob.next(phone, "the announcement", p -> p instanceof Message && "A".equals(((Message) p).getMail()));
        assertEquals("Meeting notes attached", got.getBody());
        assertTrue("the files field lists the attachment: " + got.getFiles(), got.getFiles().contains("\"report.txt\""));
    }

    @Test
    public void messageWhileSignedOutArrivesAtSignIn() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Call me when you are in");
        bob.connection.sendPacket(m);
        Packet p;
        do p = bob.received.poll(Wait.DEADLINE, TimeUnit.MILLISECONDS); while (p != null && !p.toXML().contains("<serverdelivered/>"));
        assertNotNull("the server took the message", p);
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.findText("Recent"));
        TextView recent = Wait.until(phone, "the recent chat, with its last message", () -> {
            TextView t = (TextView) phone.find("layout_chatusers_txtview");
            return t.getText().toString().matches("Bob Baker\\n\\s*Call me when you are in") ? t : null;
        });
        phone.click(recent);
        Wait.text(phone, "Call me when you are in");
    }

    @Test
    public void messageWithUnreadableDelayStampIsSaved() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        phone.click(phone.findText("Recent"));
        Message m = new Message(bob.jid(1), Message.Type.chat);
        m.setBody("Kept for you");
        // a delay stamp in the wire's form (WIRE.md 4.1), as a server marks a message it kept
        java.text.SimpleDateFormat wire = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", java.util.Locale.ENGLISH);
        wire.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        org.jivesoftware.smack.packet.DefaultPacketExtension delay = new org.jivesoftware.smack.packet.DefaultPacketExtension("x", "jabber:x:delay");
        delay.getNode().attr("stamp", wire.format(new java.util.Date()));
        m.addExtension(delay);
        bob.connection.sendPacket(m);
        Wait.until(phone, "the chat in Recent, with the kept message", () -> {
            TextView t = (TextView) phone.find("layout_chatusers_txtview");
            return t.getText().toString().matches("Bob Baker\\n\\s*Kept for you") ? t : null;
        });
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
        Wait.until(phone, "the chat in Recent", () -> chatRows(phone) > 0);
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
