package com.privalia.outputdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.ChatTest;
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The drive of the app signed in as alice, against the drive exchanges of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    /** A file named like `original` under dir, other than it. */
    private static File find(File dir, File original) {
        File[] list = dir.listFiles();
        if (list == null) return null;
        for (File f : list) {
            File r = f.isDirectory() ? find(f, original) : f.getName().equals(original.getName()) && !f.equals(original) ? f : null;
            if (r != null) return r;
        }
        return null;
    }

    /** Another app saves `text` into the opened drive file: its "File has changed" alert, on top. */
    private static Activity edited(Phone phone, File local, String text) throws Exception {
        Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Wait.until(phone, "the alert for " + local.getName(), () -> phone.top() instanceof ActivityModifiedAlert && !phone.top().isFinishing()
                && local.getName().contentEquals(((TextView) phone.top().findViewById(R.id.layout_drive_modified_alert_txtview_name)).getText()) ? phone.top() : null);
    }

    private static boolean uploaded(Activity alert) {
        return "File uploaded successfully.".contentEquals(((TextView) alert.findViewById(R.id.layout_drive_modified_alert_txtview_result)).getText());
    }

    /** In the open chat, paperclip -> Drive -> `name` -> Share Link: the picker's result handed to the chat. */
    private static void shareLink(Phone phone, Activity chat, String name) throws Exception {
        phone.click(chat.findViewById(8));
        phone.click(Wait.until(phone, "the paperclip's menu", () -> Wait.onTop("Drive")));
        phone.click(Wait.until(phone, "the drive's picker", () -> phone.top() instanceof ActivityOutputDrive ? Wait.onTop(name) : null));
        Activity picker = phone.top();
        phone.click(Wait.text(phone, "Share Link"));
        shadowOf(chat).receiveResult(new Intent(chat, ActivityOutputDrive.class), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    @Test
    public void folderAndFileAreCreatedDownloadedAndDeleted() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        phone.click(Wait.text(phone, "More"));   // the tab comes with the plug-in list
        phone.click(Wait.text(phone, "Drive"));
        Toolbar bar = (Toolbar) Wait.id(phone, "layout_main_outputdrive_toolbar");
        bar.getMenu().performIdentifierAction(R.id.menu_drive_main_add, 0);
        phone.click(Wait.text(phone, "Create Folder"));
        ((EditText) ((ViewGroup) ((ViewGroup) Wait.id(phone, "custom")).getChildAt(0)).getChildAt(0)).setText("Reports");
        phone.click(phone.findText("Create"));
        Wait.text(phone, "Reports");

        // a picked file that cannot be read (gone before its upload starts) shows as failed, and uploads go on
        DriveSession.upload(phone, new File(phone.top().getExternalFilesDir(null), "gone.txt"), null);

        // upload: the system picker answers with a file of the phone
        File notes = new File(phone.top().getExternalFilesDir(null), "notes.txt");
        Files.write(notes.toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        DriveSession.upload(phone, notes, null);
        Wait.text(phone, "notes.txt");

        // a tap downloads the file into the drive cache and opens it
        phone.click(phone.findText("notes.txt"));
        File drive = new File(phone.top().getFilesDir(), "OutputDrive");
        File cached = Wait.until(phone, "the downloaded file", () -> { File f = find(drive, notes); return f != null && f.length() > 0 ? f : null; });
        assertEquals("hello drive", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        Wait.until(phone, "the loading view gone", () -> Phone.roots().get(Phone.roots().size() - 1) == phone.top().getWindow().getDecorView());

        // a second file, uploaded and fetched as well, to be edited along with notes.txt
        File plan = new File(phone.top().getExternalFilesDir(null), "plan.txt");
        Files.write(plan.toPath(), "plan 1".getBytes(StandardCharsets.UTF_8));
        DriveSession.upload(phone, plan, null);
        phone.click(Wait.text(phone, "plan.txt"));
        File planCached = Wait.until(phone, "the downloaded plan", () -> { File f = find(drive, plan); return f != null && f.length() > 0 ? f : null; });
        Wait.until(phone, "the loading view gone", () -> Phone.roots().get(Phone.roots().size() - 1) == phone.top().getWindow().getDecorView());

        // edit in place: shared as a link in bob's chat (paperclip -> Drive), the file opens from there for editing;
        // another app's save into it offers the re-upload
        phone.back();
        Wait.until(phone, "the drive closed", () -> !(phone.top() instanceof ActivityOutputDrive));
        phone.click(Peer.userRow(phone, "Bob Baker"));   // the messenger's user list
        Activity chat = Wait.until(phone, "bob's chat", () -> phone.top().findViewById(8) != null ? phone.top() : null);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO); // the paperclip asks for them
        shareLink(phone, chat, "notes.txt");
        phone.type("5", "my notes");
        phone.click(phone.find("6"));
        phone.click(Wait.id(phone, "layout_drive_replyview"));
        phone.click(Wait.text(phone, "Open"));
        Files.write(cached.toPath(), "edited in place".getBytes(StandardCharsets.UTF_8));
        phone.click(Wait.until(phone, "the re-upload offer", () -> phone.screen().contains("File has changed") ? phone.findText("Upload") : null));
        Wait.text(phone, "File uploaded successfully.");
        phone.click(phone.findText("OK"));
        Wait.until(phone, "the alert closed", () -> phone.top() == chat);

        // a reply taken up while a shared link waits replaces it: the message goes as a plain reply
        phone.type("5", "Lunch?");
        phone.click(phone.find("6"));
        shareLink(phone, chat, "notes.txt");
        ChatTest.messageAction(phone, "Lunch?", "menu_messagetoolbar_reply");
        phone.type("5", "Yes");
        phone.click(phone.find("6"));
        Wait.until(phone, "the reply", () -> "Yes".contentEquals(((TextView) phone.find("rightreplymessageview_replymessage")).getText()));
        assertEquals("Lunch?", ((TextView) phone.find("rightreplymessageview_message")).getText().toString());

        // plan.txt shared and opened for editing too
        shareLink(phone, chat, "plan.txt");
        phone.type("5", "my plan");
        phone.click(phone.find("6"));
        phone.click((View) Wait.text(phone, "plan.txt").getParent());
        phone.click(Wait.text(phone, "Open"));
        phone.back();
        Wait.until(phone, "the chat closed", () -> phone.top() != chat);
        phone.click(Wait.text(phone, "More"));
        phone.click(Wait.text(phone, "Drive"));

        // both files edited and sent back at once, each upload taking only its own conflict reply: plan.txt, unchanged
        // on the server, goes up at once; notes.txt, replaced there since it was opened, asks first
        Wait.until(phone, "the drive's list", () -> phone.top() instanceof ActivityOutputDrive ? Wait.onTop("notes.txt") : null);
        Files.write(notes.toPath(), "third".getBytes(StandardCharsets.UTF_8));
        DriveSession.upload(phone, notes, "Replace");
        Activity notesAlert = edited(phone, cached, "mine"), planAlert = edited(phone, planCached, "plan 2");
        notesAlert.findViewById(R.id.layout_drive_modified_alert_btn_upload).performClick();   // both Upload taps at once
        planAlert.findViewById(R.id.layout_drive_modified_alert_btn_upload).performClick();
        Wait.until(phone, "plan.txt uploaded without a question", () -> uploaded(planAlert));
        Wait.until(phone, "notes.txt asks to replace", () -> notesAlert.findViewById(R.id.layout_drive_modified_alert_view_override).getVisibility() == View.VISIBLE);
        notesAlert.findViewById(R.id.layout_drive_modified_alert_btn_override).performClick();
        Wait.until(phone, "notes.txt uploaded", () -> uploaded(notesAlert));
        phone.click(planAlert.findViewById(R.id.layout_drive_modified_alert_btn_ok));
        notesAlert.findViewById(R.id.layout_drive_modified_alert_btn_ok).performClick();
        Wait.until(phone, "the alerts closed", () -> phone.top() instanceof ActivityOutputDrive);

        // delete from the file's options
        View row = Wait.until(phone, "the drive's list", () -> phone.top() instanceof ActivityOutputDrive ? Wait.onTop("notes.txt") : null);
        while (row.findViewById(R.id.layout_drive_file_imgview_option) == null) row = (View) row.getParent();
        phone.click(row.findViewById(R.id.layout_drive_file_imgview_option));
        phone.click(phone.findText(phone.top().getString(R.string.drive_delete)));
        phone.click(phone.findText("notes.txt?").getRootView().findViewById(android.R.id.button1));
        Wait.until(phone, "the file gone", () -> !phone.screen().contains("notes.txt"));
        assertNotNull(phone.findText("Reports"));
    }
}
