package privalia.outputmessenger;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;

/** The app starts: MyApplication, then the launcher Activity_list with its login form. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.appInstance);
        assertTrue(phone.top() instanceof Activity_list);
        assertTrue(phone.find("launcher_host") instanceof EditText);
        assertTrue(phone.find("launcher_username") instanceof EditText);
        assertTrue(phone.find("launcher_password") instanceof EditText);
        assertTrue(phone.find("launcher_signin").isShown());
    }
}
