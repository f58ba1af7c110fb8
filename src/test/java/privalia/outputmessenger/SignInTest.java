package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Sign-in from the login form against the stand-in server; the user list then shows the other users, and the device its details. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void stop() {
        // the app is closed, so its connection does not reconnect into a later test's server
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    @Test
    public void signInShowsTheUserList() throws Exception {
        int port = MessengerServer.start(0);
        org.robolectric.shadows.ShadowViewConfiguration.setHasPermanentMenuKey(false);   // the Messenger tab shows its ⋮ icon
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        // the login form's link names the vendor's site that it opens
        assertEquals(phone.top().getString(R.string.website), ((TextView) phone.find("launcher_site")).getText().toString());
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        assertNotNull(Peer.userRow(phone, "Bob Baker"));   // on the Users tab (Recent may show first)

        // the device answers the server's request for its details (asked once the app has its own vCard): its own
        // profile's device list shows the system it reported (without the answer, the "Android" it signed in with)
        AccountTest.overflow(phone, "My Profile");
        String os = deviceinfo.DeviceProfile.getOSInfoAsString();
        Wait.until(phone, "the device list with " + os, () -> {
            phone.click(phone.find("util_id_4"));   // the profile's devices icon
            try {
                phone.settle(300);
                return phone.findText(os);
            } finally {
                phone.back();
            }
        });
    }
}
