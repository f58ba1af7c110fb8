package privalia.outputmessenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import privalia.outputmessenger.launch.Phone;

/** The other party of the chat tests: a plain connection signed in as another user, with what it received. */
public final class Peer {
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

    /** The next received message of this type with a body. */
    Message nextMessage(Phone phone, Message.Type type) throws Exception {
        return (Message) next(phone, "a " + type + " message", p -> p instanceof Message && ((Message) p).getType() == type && ((Message) p).getBody() != null);
    }

    /** The next packet received that matches, waited for while the phone runs (the app may answer from its looper). */
    Packet next(Phone phone, String what, Predicate<Packet> match) throws Exception {
        return Wait.until(phone, what, () -> {
            for (Packet p; (p = received.poll()) != null; ) if (match.test(p)) return p;
            return null;
        });
    }

    void close() {
        connection.disconnect();
    }

    /**
     * The user list row of the user, the list scrolled to its top first (the list keeps its scroll position on
     * its first group when online users come in above it, and the test screen is short).
     */
    public static View userRow(Phone phone, String name) throws Exception {
        phone.click(Wait.text(phone, "Users"));   // its tab: the app shows Recent first, and Users only when no chats are there
        return Wait.until(phone, "the user list's row " + name, () -> {   // the list fills as the roster and presences come in
            for (View root : Phone.roots()) {
                ExpandableListView list = find(root, ExpandableListView.class);
                if (list != null && list.isShown()) list.setSelection(0);
            }
            phone.settle(0);
            return phone.findText(name);
        });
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
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        return phone;
    }
}
