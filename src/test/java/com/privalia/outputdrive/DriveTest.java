package com.privalia.outputdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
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

    @Test
    public void folderAndFileAreCreatedDownloadedAndDeleted() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.settle(300);
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        phone.click(Wait.text(phone, "More"));   // the tab comes with the plug-in list
        phone.click(Wait.text(phone, "Drive"));
        Toolbar bar = (Toolbar) Wait.id(phone, "layout_main_outputdrive_toolbar");
        bar.getMenu().performIdentifierAction(R.id.menu_drive_main_add, 0);
        phone.settle(500);
        phone.click(phone.findText("Create Folder"));
        phone.settle(500);
        ((EditText) ((ViewGroup) ((ViewGroup) phone.find("custom")).getChildAt(0)).getChildAt(0)).setText("Reports");
        phone.click(phone.findText("Create"));
        Wait.text(phone, "Reports");

        // upload: the system picker answers with a file of the phone
        File notes = new File(phone.top().getExternalFilesDir(null), "notes.txt");
        Files.write(notes.toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
        bar.getMenu().performIdentifierAction(R.id.menu_drive_main_add, 0);
        phone.settle(500);
        phone.click(phone.findText("Upload File"));
        phone.settle(1000);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        shadowOf(phone.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Wait.until(phone, "the upload through", DriveSession::uploadsDone);
        phone.back();
        Wait.text(phone, "notes.txt");

        // a tap downloads the file into the drive cache and opens it
        phone.click(phone.findText("notes.txt"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the tap is handled 200 ms later
        File drive = new File(phone.top().getFilesDir(), "OutputDrive");
        File cached = Wait.until(phone, "the downloaded file", () -> { File f = find(drive, notes); return f != null && f.length() > 0 ? f : null; });
        assertEquals("hello drive", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        // edit in place: shared as a link in bob's chat (paperclip -> Drive), the file opens from there for editing;
        // another app's save into it offers the re-upload
        phone.back();
        phone.click(phone.findText("Bob Baker"));
        phone.settle(1500);
        Activity chat = phone.top();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO); // the paperclip asks for them
        phone.click(chat.findViewById(8));
        phone.click(phone.findText("Drive"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the popup answers 200 ms after the tap
        phone.settle(3000);
        Activity picker = phone.top();
        phone.click(phone.findText("notes.txt"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        phone.click(phone.findText("Share Link"));
        shadowOf(chat).receiveResult(new Intent(chat, ActivityOutputDrive.class), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        phone.type("5", "my notes");
        phone.click(phone.find("6"));
        phone.click(Wait.id(phone, "layout_drive_replyview"));
        for (int i = 0; i < 50 && !phone.screen().contains("\"Open\""); i++) phone.settle(200);
        phone.click(phone.findText("Open"));
        Files.write(cached.toPath(), "edited in place".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 50 && !phone.screen().contains("File has changed"); i++) phone.settle(200);
        phone.click(phone.findText("Upload"));
        for (int i = 0; i < 50 && !phone.screen().contains("File uploaded successfully."); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the alert's panels fade in and out
            phone.settle(100);
        }
        assertNotNull(phone.findText("File uploaded successfully."));
        phone.click(phone.findText("OK"));
        phone.back();
        phone.click(phone.findText("More"));
        phone.click(phone.findText("Drive"));
        phone.settle(3000);

        // delete from the file's options
        View row = phone.findText("notes.txt");
        while (row.findViewById(R.id.layout_drive_file_imgview_option) == null) row = (View) row.getParent();
        phone.click(row.findViewById(R.id.layout_drive_file_imgview_option));
        phone.click(phone.findText(phone.top().getString(R.string.drive_delete)));
        phone.click(phone.findText("notes.txt?").getRootView().findViewById(android.R.id.button1));
        Wait.until(phone, "the file gone", () -> !phone.screen().contains("notes.txt"));
        assertNotNull(phone.findText("Reports"));
    }
}
