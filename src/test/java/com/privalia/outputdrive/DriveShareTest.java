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
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Sharing a file of the drive with carol from its options (Shared Users); carol sees it in "Shared to me". */
@RunWith(RobolectricTestRunner.class)
public class DriveShareTest extends DriveSession {
    @Test
    public void fileSharedWithCarolIsSeenByCarol() throws Exception {
        openDrive();
        upload("notes.txt", "hello drive", null);
        assertEquals("", sharedToMe("carol", "carol123"));
        option("notes.txt", R.string.drive_shared_users);
        phone.type("layout_drive_sharedusers_autocompletetxtview", "Car"); // Carol is not the first of the users
        phone.settle(500);
        // Robolectric marks windows visible only with real graphics, so here the suggestions show only when asked
        ((AutoCompleteTextView) phone.find("layout_drive_sharedusers_autocompletetxtview")).showDropDown();
        phone.settle(300);
        phone.click(phone.findText("Carol Chen"));
        phone.settle(3000);
        assertTrue(phone.screen().contains("Carol Chen")); // the row of the shared users list
        assertEquals("notes.txt;", sharedToMe("carol", "carol123"));
    }
}
