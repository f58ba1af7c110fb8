package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Settings (A9): a toggle of the Settings screen is stored and takes effect; the chat appearance is saved to the server; the device account names the user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void stop() {
        AccountTest.shutDown();
    }

    /** The switch of the Settings row whose text is `text`. */
    private static View switchOf(Phone phone, String text) {
        ViewGroup row = (ViewGroup) phone.findText(text).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof android.widget.CompoundButton) return row.getChildAt(i);
        }
        throw new IllegalArgumentException("no switch in the row " + text);
    }

    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        Phone phone = AccountTest.signIn("alice", "alice123");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.accountType));
        assertEquals(1, accounts.length);
        assertEquals("alice", accounts[0].name);
        assertTrue(app.getDataBaseAdapter().showofflineuser);

        AccountTest.overflow(phone, "Settings");
        phone.click(switchOf(phone, "Show Offline Users"));
        phone.back();
        Wait.until(phone, "the list without offline users", () -> !app.getDataBaseAdapter().showofflineuser
                && !shows(phone.top().getWindow().getDecorView(), "Bob Baker"));

        AccountTest.overflow(phone, "Settings");
        phone.click(phone.findText("Chat Appearance"));
        assertTrue(phone.top() instanceof ActivityChatAppearance);
        RecyclerView styles = (RecyclerView) phone.find("layout_chat_appearance_bubbleStyle_recyclerView");
        phone.click(styles.getChildAt(1).findViewById(R.id.layout_chat_appearance_item_bubble_view));
        phone.back();
        Wait.until(phone, "the appearance on the server", () -> !SignInFailuresTest.userField("alice", "appearance").isEmpty());
    }

    private static boolean shows(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
