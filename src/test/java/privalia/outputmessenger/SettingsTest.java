package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import general.OUMWallPaper;
import java.util.Collections;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;
import standin.server.WallpaperServer;

/**
 * Settings: a toggle of the Settings screen is stored and takes effect; the chat appearance is saved to the server and
 * a built-in wallpaper is set; the device account names the user.
 */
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
        phone.click(phone.findText("Show Offline Users"));   // a tap on the row's text turns its switch
        assertFalse(((android.widget.CompoundButton) switchOf(phone, "Show Offline Users")).isChecked());
        // Hide Groups: a tap on a group's box hides the group, stored as the screen closes
        java.util.concurrent.Callable<Boolean> salesListed = () -> {
            try (android.database.Cursor c = app.getDataBaseAdapter().getAllGroupsFavouriteOrder()) {
                while (c.moveToNext()) if ("Sales".equals(c.getString(c.getColumnIndexOrThrow("groupname")))) return true;
                return false;
            }
        };
        Wait.until(phone, "Sales listed", salesListed);   // the groups are stored as the roster comes in
        phone.click(phone.findText("Hide Groups"));
        phone.click(((View) Wait.text(phone, "Sales").getParent()).findViewById(R.id.layout_addusers_checkbox));
        phone.back();
        Wait.until(phone, "Sales hidden", () -> !salesListed.call());
        phone.back();
        Wait.until(phone, "the list without offline users", () -> !app.getDataBaseAdapter().showofflineuser
                && !shows(phone.top().getWindow().getDecorView(), "Bob Baker"));

        // the wallpaper alice chose on her desktop comes to the phone with her appearance (cmd 143 push)
        XMPPConnection desktop = Alice.session(MessengerServer.port(), "alice", "alice123", "desktop");
        Message add = new Message();
        add.setType(Message.Type.custom);
        add.setMt("5");
        add.setCmd("143");
        add.setAttribute(Collections.singletonMap("mode", "ADDCHATAPPEARANCE"));
        add.setBody("{\"WallPaper\":\"bright3\"}");
        desktop.sendPacket(add);
        Wait.until(phone, "the appearance on the phone", () -> String.valueOf(app.valueForKeyFromPreference("Pref_chat_theme")).contains("bright3"));
        desktop.disconnect();
        String desktopSave = SignInFailuresTest.userField("alice", "appearanceDate");

        AccountTest.overflow(phone, "Settings");
        phone.click(phone.findText("Chat Appearance"));
        assertTrue(phone.top() instanceof ActivityChatAppearance);
        RecyclerView styles = (RecyclerView) phone.find("layout_chat_appearance_bubbleStyle_recyclerView");
        phone.click(styles.getChildAt(1).findViewById(R.id.layout_chat_appearance_item_bubble_view));
        phone.back();
        Wait.until(phone, "the appearance on the server", () -> !SignInFailuresTest.userField("alice", "appearanceDate").equals(desktopSave));
        // the new bubble style goes with the wallpaper, not over it
        assertTrue(SignInFailuresTest.userField("alice", "appearance").contains("\"WallPaper\":\"bright3\""));

        // a built-in wallpaper: the phone reaches the wallpaper server through its HTTPS proxy, trusting its certificate
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(WallpaperServer.port()));
        System.setProperty("javax.net.ssl.trustStore", WallpaperServer.phoneTrustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        phone.click(phone.findText("Chat Appearance"));
        phone.click(phone.findText("Light"));
        Wait.until(phone, "the thumbnails", () -> Peer.find(phone.top().getWindow().getDecorView(), RecyclerView.class).getChildCount() > 0);
        RecyclerView thumbs = Peer.find(phone.top().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(6, thumbs.getAdapter().getItemCount());
        Activity list = phone.top();
        phone.click(thumbs.getChildAt(0));
        Wait.text(phone, "Set Wallpaper");
        Activity preview = phone.top();
        phone.click(phone.findText("Set Wallpaper"));
        // the system hands the preview's result back to the list
        shadowOf(list).receiveResult(new Intent(list, ActivityWallPaperPreview.class), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        Wait.until(phone, "the wallpaper set", () -> !OUMWallPaper.getInstance().isNone() && phone.top() instanceof ActivityChatAppearance);
        assertFalse(OUMWallPaper.getInstance().isNone() || OUMWallPaper.getInstance().isSolidColor());
    }

    private static boolean shows(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
