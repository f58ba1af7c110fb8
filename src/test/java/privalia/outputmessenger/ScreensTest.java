package privalia.outputmessenger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.nio.file.Files;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;

/** Every screen the signed-in user reaches from the Messenger tab's menu, Settings and the More tab shows (its layout inflates) and closes again. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final List<String> faults = new ArrayList<>();
    private Phone phone;

    @After
    public void stop() {
        AccountTest.shutDown();
    }

    private interface Step { void run() throws Exception; }

    /** Runs `open`, expects a screen of class `screen` (or, when null, the text `label`) on top, then goes back. */
    private void check(String label, Class<? extends Activity> screen, Step open) {
        Activity before = phone.top();
        try {
            open.run();
            if (screen != null) Wait.until(phone, label + " on top", () -> screen.isInstance(phone.top()));
            else Wait.text(phone, label);
            for (int i = 0; i < 3 && phone.top() != before; i++) phone.back();
            if (screen == null) phone.back();
        } catch (Throwable t) {
            faults.add(label + ": " + t);
            t.printStackTrace();
        }
    }

    /** Runs `open` on the current screen (a panel, dialog or fragment of it), expects no fault, then goes back once. */
    private void panel(String label, Step open) {
        try {
            open.run();
            phone.settle(800);
            if (!phone.top().isFinishing()) phone.back();
        } catch (Throwable t) {
            faults.add(label + ": " + t);
            t.printStackTrace();
        }
    }

    private Step tap(String text) {
        return () -> phone.click(phone.findText(text));
    }

    /** Taps the ⋮ icon of the chat screen (Fragment_Chat.iconview_others), then the popup item with the text. */
    private Step chatMenu(String item) {
        return () -> {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
                for (Class<?> c = f.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        java.lang.reflect.Field icon = c.getDeclaredField("iconview_others");
                        icon.setAccessible(true);
                        phone.click((View) icon.get(f));
                        phone.click(phone.findText(item));
                        AccountTest.later(phone, 300);
                        return;
                    } catch (NoSuchFieldException e) {
                        // not declared here
                    }
                }
            }
            throw new IllegalStateException("no chat menu on " + phone.top());
        };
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
        check("My Activity", Activity_MyActivity.class, () -> {
            View v = phone.find("profile_image");
            while (v.getId() != 4) v = (View) v.getParent();
            phone.click(v);
        });

        AccountTest.overflow(phone, "Settings");
        for (String p : new String[] {"Hide Groups", "Languages", "Backup Notes", "Host/IP", "Clear Chat Messages",
                "Chat Notifications", "Download Files"}) {
            panel(p, tap(p));
        }
        check("Download Chat History", Activity_DownloadLog.class, tap("Download Chat History"));
        panel("Auto delete received files", () -> phone.click(phone.find("util_id_27")));
        check("Chat Appearance", ActivityChatAppearance.class, tap("Chat Appearance"));
        phone.click(phone.findText("Chat Appearance"));
        check("Light", ActivityWallPaper.class, tap("Light"));
        check("Dark", ActivityWallPaper.class, tap("Dark"));
        check("Solid Color", Activity_SolidColor.class, tap("Solid Color"));
        phone.back();
        phone.back();

        phone.click(Peer.userRow(phone, "Bob Baker"));
        Wait.until(phone, "the chat with Bob", () -> phone.top() instanceof Activity_Chat);
        check("Media", Activity_Media.class, chatMenu("Media"));
        check("New Poll", ActivityNewPoll.class, chatMenu("New Poll"));
        check("Chat Appearance", ActivityChatAppearance.class, chatMenu("Chat Appearance"));
        panel("Add to", chatMenu("Add to"));
        panel("Preset Messages", chatMenu("Preset Messages"));

        // screens a message or file of the chat opens, started with the extras their callers in Fragment_Chat / ChatFragment give
        Activity chat = phone.top();
        String bob = chat.getIntent().getStringExtra("privalia.outputmessenger.jabberid");
        long now = System.currentTimeMillis();
        check("Forward (opens its recipient picker)", Activity_Adduser.class, () -> chat.startActivity(new Intent(chat, Activity_Forward.class)
                .putExtra("privalia.outputmessenger.file", false).putExtra("privalia.outputmessenger.messageid", "m1")
                .putExtra("privalia.outputmessenger.name", "Alice Archer").putExtra("privalia.outputmessenger.msg", "Hello")
                .putExtra("privalia.outputmessenger.time", now).putExtra("privalia.outputmessenger.jabberid", bob)));
        check("Edit", ActivityEdit.class, () -> chat.startActivity(new Intent(chat, ActivityEdit.class)
                .putExtra("privalia.outputmessenger.jabberid", bob).putExtra("privalia.outputmessenger.editmessage", "Hello")
                .putExtra("privalia.outputmessenger.editmessageid", "m1")
                .putExtra("privalia.outputmessenger.messagetype", (short) chats.MessageType.MESSAGE.ordinal())));
        check("Preview", Activity_Preview.class, () -> {
            File f = new File(chat.getCacheDir(), "note.txt");
            Files.write(f.toPath(), "a note".getBytes());
            chat.startActivity(new Intent(chat, Activity_Preview.class)
                    .putStringArrayListExtra("privalia.outputmessenger.filepath", new ArrayList<>(List.of(f.getAbsolutePath())))
                    .putExtra("privalia.outputmessenger.previewtitle", "Bob Baker"));
        });
        panel("Seen by", () -> MessageSeenFragment.show((AppCompatActivity) chat, bob, "m1", now));
        check("Mail", Activity_Mail.class, () -> chat.startActivity(((MyApplication) chat.getApplication()).NewMailIntent()));
        if (phone.top() instanceof Activity_Chat) phone.back();

        // the bottom bar: module tabs, and the More tab's entries
        for (String tab : new String[] {"Wall", "Notes", "Desk"}) {
            try {
                phone.click(Wait.text(phone, tab));
                phone.settle(1500);
            } catch (Throwable t) {
                faults.add(tab + " tab: " + t);
                t.printStackTrace();
            }
        }
        check("Task", com.privalia.outputtaskkotlinlib.ActivityOutputTask.class, () -> { phone.click(phone.findText("More")); phone.click(phone.findText("Task")); });
        check("Drive", com.privalia.outputdrive.ActivityOutputDrive.class, () -> { phone.click(phone.findText("More")); phone.click(phone.findText("Drive")); });
        phone.click(phone.findText("Messenger"));
        System.out.println(String.join("\n", faults));
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }
}
