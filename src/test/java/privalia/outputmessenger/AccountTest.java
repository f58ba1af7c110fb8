package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.jivesoftware.smack.packet.Message;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewConfiguration;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The account jobs of the signed-in user: change password (Settings), sign out and forgot password (login form). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void stop() {
        shutDown();
    }

    /**
     * Ends a test: closes the app's connection (its reconnection thread would otherwise outlive the test and, as the
     * classes of the client library are shared by the tests of one run, sign in to the next test's server) and the server.
     */
    public static void shutDown() {
        MyApplication app = MyApplication.appInstance;
        if (app != null && app.client != null && app.client.getConnection() != null) app.client.getConnection().disconnect();
        MessengerServer.stop();
    }

    public static Phone signIn(String user, String password) throws Exception {
        int port = MessengerServer.start(0);
        // a phone of today: no hardware menu key, so the Messenger tab shows its ⋮ icon
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, user, password);
        Wait.signedIn(phone);
        // the signed-in user gets the device account (AccountActivity, started from a sync thread, adds it): wait until it came and went
        AccountManager am = AccountManager.get(phone.top());
        String type = phone.top().getString(R.string.accountType);
        Wait.until(phone, "the device account", () -> am.getAccountsByType(type).length > 0 && phone.top() instanceof Activity_list);
        return phone;
    }

    /** Taps the ⋮ icon of the Messenger tab (Fragment_list, id 7) and then the popup item with the text. */
    public static void overflow(Phone phone, String item) throws Exception {
        View icon = phone.top().findViewById(7);
        phone.click(icon);
        phone.click(phone.findText(item));
        later(phone, 300);
    }

    /** Lets `millis` of the main looper's clock pass (runs what the app posted with a delay), then settles. */
    public static void later(Phone phone, long millis) throws Exception {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        phone.settle(500);
    }

    /** The shown EditText whose hint is `hint`, in the top-most window that has one. */
    public static EditText hinted(String hint) {
        java.util.List<View> roots = Phone.roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            EditText e = hinted(roots.get(i), hint);
            if (e != null) return e;
        }
        throw new IllegalArgumentException("no edit box shown with hint " + hint);
    }

    private static EditText hinted(View v, String hint) {
        if (!v.isShown()) return null;
        if (v instanceof EditText && ((EditText) v).getHint() != null && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = hinted(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void changePasswordReturnsToTheLoginForm() throws Exception {
        Phone phone = signIn("alice", "alice123");
        overflow(phone, "Settings");
        assertTrue(phone.top() instanceof Activity_Settings);
        phone.click(phone.findText("Change Password"));
        hinted("Old Password").setText("alice123");
        hinted("New Password").setText("alice456");
        hinted("Confirm Password").setText("alice456");
        phone.click(phone.findText("OK"));
        Wait.until(phone, "the new password and Settings again", () -> "alice456".equals(SignInFailuresTest.userField("alice", "password"))
                && phone.findText("Show Offline Users") != null);
        phone.back();                                          // Settings stays on top: Back shows the login form under it
        Wait.id(phone, "launcher_signin");
        assertEquals("alice456", SignInFailuresTest.userField("alice", "password"));
        assertNotNull(phone.find("launcher_signin"));
    }

    @Test
    public void signOutSignInAgainThenForgotPassword() throws Exception {
        Phone phone = signIn("bob", "bob123");
        overflow(phone, "Sign Out");
        Wait.id(phone, "launcher_signin");

        // signed in again in the same app, the new session takes what comes: alice's message shows in Recent
        phone.signIn(MessengerServer.port(), "bob", "bob123");
        Wait.signedIn(phone);
        // the desk's plug-in, known from the first session, starts the desk service with its notification
        NotificationManager nm = (NotificationManager) phone.top().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(phone, "the desk service's notification", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Output Desk".equals(String.valueOf(shadowOf(n).getContentTitle())) && "Checking Tickets".equals(String.valueOf(shadowOf(n).getContentText()))));
        Peer alice = new Peer(MessengerServer.port(), "alice", "alice123");
        Message m = new Message(alice.jid(2), Message.Type.chat);
        m.setBody("Welcome back");
        alice.connection.sendPacket(m);
        phone.click(phone.findText("Recent"));
        Wait.until(phone, "alice's message in Recent", () -> {
            TextView t = (TextView) phone.find("layout_chatusers_txtview");
            return t != null && t.getText().toString().matches("Alice Archer\\n\\s*Welcome back") ? t : null;
        });
        alice.close();
        overflow(phone, "Sign Out");
        Wait.id(phone, "launcher_signin");

        // the login form's "forgot password" link (kept hidden by the form) opens the reset screen
        phone.top().findViewById(R.id.launcher_forgotpassword).performClick();
        Wait.until(phone, "the reset screen", () -> phone.top() instanceof Activity_ForgotPassword);
        hinted("Email").setText("bob@example.com ");   // as a keyboard's word completion leaves it: a space after
        phone.click(phone.findText("Send"));
        Wait.until(phone, "the code box", () -> hinted("Code"));
        hinted("Code").setText(SignInFailuresTest.userField("bob", "resetCode"));
        phone.click(phone.findText("Validate Code"));
        Wait.until(phone, "the new password box", () -> hinted("New Password"));
        hinted("New Password").setText("bob456");
        hinted("Confirm Password").setText("bob456");
        phone.click(phone.findText("Change Password"));
        Wait.text(phone, "Password changed");
        assertEquals("bob456", SignInFailuresTest.userField("bob", "password"));
    }
}
