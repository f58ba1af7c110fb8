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

/** Sharing a file of the drive with carol from its options (Shared Users); carol sees it in "Shared to me". */
@RunWith(RobolectricTestRunner.class)
public class DriveShareTest extends DriveSession {
    @Test
    public void fileSharedWithCarolIsSeenByCarol() throws Exception {
        openDrive();
        upload("notes.txt", "hello drive", null);
        assertEquals("", sharedToMe("carol", "carol123"));
        option("notes.txt", R.string.drive_shared_users);
        AutoCompleteTextView name = (AutoCompleteTextView) Wait.id(phone, "layout_drive_sharedusers_autocompletetxtview");
        Wait.text(phone, "No shared users");   // the screen has loaded (with its users, that the field suggests)
        name.setText("Car"); // Carol is not the first of the users
        phone.click(Wait.until(phone, "carol offered", () -> {
            name.showDropDown();   // Robolectric gives the window no focus, so the suggestions show only when asked
            return Wait.onTop("Carol Chen");
        }));
        Wait.text(phone, "Carol Chen"); // the row of the shared users list
        Wait.until(phone, "the file shared to carol", () -> "notes.txt;".equals(sharedToMe("carol", "carol123")));
    }
}
