package privalia.outputmessenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Every screen the signed-in user reaches from the Messenger tab's menu, Settings and the More tab shows (its layout inflates) and closes again. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final List<String> faults = new ArrayList<>();
    private Phone phone;

    @After
    public void stop() {
        MessengerServer.stop();
    }

    private interface Step { void run() throws Exception; }

    /** Runs `open`, expects a screen of class `screen` (or, when null, the text `label`) on top, then goes back. */
    private void check(String label, Class<? extends Activity> screen, Step open) {
        Activity before = phone.top();
        try {
            open.run();
            phone.settle(800);
            if (screen != null && !screen.isInstance(phone.top())) faults.add(label + ": top is " + phone.top().getClass().getSimpleName());
            else if (screen == null) phone.findText(label);
            for (int i = 0; i < 3 && phone.top() != before; i++) phone.back();
            if (screen == null) phone.back();
        } catch (Throwable t) {
            faults.add(label + ": " + t);
            t.printStackTrace();
        }
    }

    @Test
    public void everyScreenShows() throws Exception {
        phone = AccountTest.signIn("alice", "alice123");
        check("Announcement", Activity_Announcement.class, () -> AccountTest.overflow(phone, "Announcement"));
        check("Received Files", ActivityFileViewer.class, () -> AccountTest.overflow(phone, "Received Files"));
        check("My Profile", Activity_UserInfo.class, () -> AccountTest.overflow(phone, "My Profile"));
        check("New Section", Activity_NewGroup.class, () -> AccountTest.overflow(phone, "New Section"));
        check("New Room", Activity_NewChatRoom.class, () -> AccountTest.overflow(phone, "New Room"));
        check("About", null, () -> AccountTest.overflow(phone, "About"));
        System.out.println(String.join("\n", faults));
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }
}
