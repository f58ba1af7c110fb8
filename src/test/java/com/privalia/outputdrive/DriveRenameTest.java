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

/** Renaming a file of the drive from its options. */
@RunWith(RobolectricTestRunner.class)
public class DriveRenameTest extends DriveSession {
    @Test
    public void fileIsRenamed() throws Exception {
        openDrive();
        upload("notes.txt", "hello drive", null);
        option("notes.txt", R.string.drive_rename);
        first(topRoot(), EditText.class).setText("minutes.txt");
        phone.click(topRoot().findViewById(android.R.id.button1));
        phone.advance(300);    // the rename starts 200 ms after the dialog closes
        Wait.text(phone, "minutes.txt");
        assertFalse(phone.screen().contains("notes.txt"));
    }
}
