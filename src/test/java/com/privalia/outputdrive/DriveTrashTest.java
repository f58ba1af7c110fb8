package com.privalia.outputdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The trash of the drive: a deleted file is restored. */
@RunWith(RobolectricTestRunner.class)
public class DriveTrashTest extends DriveSession {
    @Test
    public void deletedFileIsRestoredFromTrash() throws Exception {
        openDrive();
        upload("notes.txt", "hello drive", null);
        option("notes.txt", R.string.drive_delete);
        phone.click(phone.findText("notes.txt?").getRootView().findViewById(android.R.id.button1));
        Wait.until(phone, "the file gone", () -> !phone.screen().contains("notes.txt"));
        ((com.google.android.material.navigation.NavigationView) phone.top().findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.menu_drive_main_navigation_trash, 0);
        option("notes.txt", R.string.drive_restore);
        Wait.until(phone, "the file out of the trash", () -> Wait.onTop("notes.txt") == null);
        phone.back();
        Wait.text(phone, "notes.txt");
    }
}
