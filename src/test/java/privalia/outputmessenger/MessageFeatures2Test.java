package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** What the chat screen offers beyond MessageFeaturesTest: forward, pin, acknowledgement, polls, seen-by, my groups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTextToast.class)
public class MessageFeatures2Test {
    private Peer bob, carol;
    private Phone phone;
    private int port;

    @After
    public void stop() {
        if (bob != null) bob.close();
        if (carol != null) carol.close();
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
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.advance(ViewConfiguration.getLongPressTimeout() + 100);
        t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        phone.settle(300);
        phone.click(phone.find(action));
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
        pick(forward, "Carol Chen");
        phone.click(forward.findViewById(3));   // the send icon (id 3, made in code)
        phone.settle(1500);
        Message got = carol.nextMessage(Message.Type.chat, 5000);
        assertNotNull(got);
        assertEquals("1", got.getRid());   // rid 1 marks a forward
        assertTrue(got.getBody(), got.getBody().contains("Lunch?"));
    }

    /** Picks the user on the recipient picker the activity opened and hands the pick back to it. */
    private void pick(Activity caller, String name) throws Exception {
        Activity picker = phone.top();
        AutoCompleteTextView box = Peer.find(picker.getWindow().getDecorView(), AutoCompleteTextView.class);
        ListAdapter items = box.getAdapter();
        int pos = 0;
        while (!name.equals(((to.ToItem) items.getItem(pos)).getDisplayName())) pos++;
        box.getOnItemClickListener().onItemClick(null, null, pos, pos);
        phone.click(picker.findViewById(R.id.id_3));   // accept
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        phone.settle(500);
    }
}
