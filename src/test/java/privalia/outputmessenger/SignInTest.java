package privalia.outputmessenger;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Sign-in from the login form against the stand-in server; the user list then shows the other users. */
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
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.settle(300);
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        assertNotNull(Wait.text(phone, "Bob Baker"));
    }
}
