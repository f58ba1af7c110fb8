package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * Alice starts a group chat with her department from the user list; bob is invited and gets its message; after the phone's
 * connection dropped, the app joins the group chat again.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
        MessengerServer.stop();
    }

    @Test
    public void groupChatWithTheDepartment() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Phone phone = Peer.signInAlice(port);
        View header = Peer.userRow(phone, "Sales (1/1)");
        while (!(header.getParent() instanceof ExpandableListView)) header = (View) header.getParent();
        ExpandableListView list = (ExpandableListView) header.getParent();
        int pos = list.getPositionForView(header);
        list.getOnItemLongClickListener().onItemLongClick(list, header, pos, list.getItemIdAtPosition(pos));   // a long press
        phone.click(Wait.text(phone, phone.top().getString(R.string.groupchat)));
        ChatTest.chatOpen(phone);
        // the app joins the new group chat and then invites the department on a thread of its own: a message gets
        // to bob once he is invited (the server's member list), so alice writes once the invitation has reached him
        String invitedTo = bob.next(phone, "the invitation at bob", any -> any.toXML().contains("<invite ")).getFrom();
        ChatTest.send(phone, "Hello team");
        Message got = bob.nextMessage(phone, Message.Type.groupchat);
        assertNotNull(invitedTo);   // bob is invited to the new group chat
        assertNotNull(got);
        assertEquals("Hello team", got.getBody());
        assertEquals(invitedTo, StringUtils.parseBareAddress(got.getFrom()));

        // the phone's connection drops and the app reconnects: the server names the group chats to rejoin (cmd 69), alice is back in it
        new MultiUserChat(bob.connection, invitedTo).join("Bob Baker");
        bob.received.clear();
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(MyApplication.appInstance.client.getConnection())).close();
        boolean left = false, back = false;
        long end = System.currentTimeMillis() + 40_000;
        while (!back && System.currentTimeMillis() < end) {
            Packet p = bob.received.poll(200, TimeUnit.MILLISECONDS);
            if (p == null) phone.settle(100);
            if (!(p instanceof Presence) || !(invitedTo + "/Alice Archer").equals(p.getFrom())) continue;
            if (((Presence) p).getType() == Presence.Type.unavailable) left = true;
            else back = left;
        }
        assertTrue(left);
        assertTrue(back);
    }
}
