package privalia.outputmessenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import privalia.outputmessenger.launch.Phone;

/** The other party of the chat tests: a plain connection signed in as another user, with what it received. */
final class Peer {
    final XMPPConnection connection;
    final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();

    Peer(int port, String user, String password) throws Exception {
        connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        connection.addPacketListener(received::add, null);
        connection.connect();
        connection.login(user, password, "om");
        connection.sendPacket(new Presence(Presence.Type.available));
    }

    /** The full JID of the user with this numeric id on the peer's server. */
    String jid(int userId) {
        return userId + "@" + StringUtils.parseServer(connection.getUser()) + "/om";
    }

    /** The next received message of this type with a body, within the wait (null if none). */
    Message nextMessage(Message.Type type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Packet p;
        while ((p = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (p instanceof Message && ((Message) p).getType() == type && ((Message) p).getBody() != null) return (Message) p;
        }
        return null;
    }

    void close() {
        connection.disconnect();
    }

    /**
     * The user list row of the user, the list scrolled to its top first (the list keeps its scroll position on
     * its first group when online users come in above it, and the test screen is short).
     */
    static View userRow(Phone phone, String name) throws Exception {
        for (int tries = 0; ; tries++) {   // the list fills as the roster and presences come in
            for (View root : Phone.roots()) {
                ExpandableListView list = find(root, ExpandableListView.class);
                if (list != null && list.isShown()) list.setSelection(0);
            }
            phone.settle(100);
            try {
                return phone.findText(name);
            } catch (IllegalArgumentException e) {
                if (tries == 20) throw e;
                phone.settle(500);
            }
        }
    }

    /** The first view of the type under v. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Signs alice in through the login form and waits for the user list. */
    static Phone signInAlice(int port) throws Exception {
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.settle(300);
        phone.signIn(port, "alice", "alice123");
        phone.settle(8000);
        return phone;
    }
}
