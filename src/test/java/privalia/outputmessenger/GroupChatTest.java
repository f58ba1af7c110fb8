package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ExpandableListView;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Alice starts a group chat with her department from the user list; bob is invited and gets its message. */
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
        phone.settle(300);
        phone.click(phone.findText(phone.top().getString(R.string.groupchat)));
        ChatTest.chatOpen(phone);
        ChatTest.send(phone, "Hello team");
        String invitedTo = null;
        Message got = null;
        Packet p;
        while (got == null && (p = bob.received.poll(Wait.DEADLINE, TimeUnit.MILLISECONDS)) != null) {
            if (p.toXML().contains("<invite ")) invitedTo = p.getFrom();
            if (p instanceof Message && ((Message) p).getType() == Message.Type.groupchat) got = (Message) p;
        }
        assertNotNull(invitedTo);   // bob is invited to the new group chat
        assertNotNull(got);
        assertEquals("Hello team", got.getBody());
        assertEquals(invitedTo, StringUtils.parseBareAddress(got.getFrom()));
    }
}
