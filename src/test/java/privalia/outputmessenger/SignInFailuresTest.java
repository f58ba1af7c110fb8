package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Sign-in paths of the login form besides the plain one: wrong password, e-mail two-way code. */
@RunWith(RobolectricTestRunner.class)
public class SignInFailuresTest {
    private int port;

    @After
    public void stop() {
        AccountTest.shutDown();
    }

    private Phone failedSignIn(String user, String password) throws Exception {
        port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, user, password);
        Wait.text(phone, "Authentication Failed !");
        return phone;
    }

    /** A field of the stand-in server's user record (the stand-in's own state, as its e-mail would carry it). */
    static String userField(String login, String field) throws Exception {
        Class<?> srv = MessengerServer.class;
        Field i = srv.getDeclaredField("instance");
        i.setAccessible(true);
        Object instance = i.get(null);
        Field users = srv.getDeclaredField("users");
        users.setAccessible(true);
        Object u = ((Map<?, ?>) users.get(instance)).get(login);
        Field f = u.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(u);
    }

    @Test
    public void wrongPasswordThenTwoWayCode() throws Exception {
        Phone phone = failedSignIn("alice", "wrong");
        assertNotNull(phone.findText("Authentication Failed !"));
        phone.click(phone.findText("OK"));

        // dave has the e-mail two-way code: the code screen opens instead of an error
        phone.type("launcher_username", "dave");
        phone.type("launcher_password", "dave123");
        phone.click(phone.find("launcher_signin"));
        Wait.until(phone, "the code screen", () -> phone.top() instanceof ActivityEmailOTP);
        assertFalse(phone.screen().contains("Authentication Failed"));
        String code = userField("dave", "otp");
        phone.type("layout_email_otp_edittext_otp", code);
        phone.click(phone.find("layout_email_otp_btn"));
        Wait.until(phone, "the user list", () -> phone.top() instanceof Activity_list && phone.findText("Recent") != null);
        Peer.userRow(phone, "Bob Baker");   // on the Users tab (Recent may show first)
    }
}
