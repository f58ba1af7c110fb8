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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

/** The versions of a file of the drive: one tapped while another downloads opens, an older one is restored. */
@RunWith(RobolectricTestRunner.class)
public class DriveVersionsTest extends DriveSession {
    @Test
    public void olderVersionIsRestored() throws Exception {
        openDrive();
        upload("notes.txt", "first", null);
        upload("notes.txt", "second", "Replace");
        // the list reloads half a second after an upload (clearing its files until the server answers): a Versions
        // tapped before that ends finds no file to list; the reloaded row shows the second version's size
        String size = String.format("%.2f BYTE", (float) "second".length());
        Wait.until(phone, "notes.txt at its new size", () -> {
            View row = phone.findText("notes.txt");
            while (row.findViewById(R.id.layout_drive_file_txtview_detail) == null) row = (View) row.getParent();
            return size.contentEquals(((TextView) row.findViewById(R.id.layout_drive_file_txtview_detail)).getText());
        });
        option("notes.txt", R.string.drive_versions);
        ViewGroup versions = (ViewGroup) Wait.id(phone, "layout_drive_file_versions_recyclerView");
        Wait.until(phone, "two versions", () -> versions.getChildCount() == 2);
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        phone.device.out = new PrintStream(said, true);
        phone.click(versions.getChildAt(0).findViewById(R.id.layout_drive_file_imgview_option));
        // Download of the newest, then at once a tap on the older one, before the download is in
        View download = phone.findText(phone.top().getString(R.string.drive_download));
        while (!(download.getParent() instanceof AdapterView)) download = (View) download.getParent();
        AdapterView<?> menu = (AdapterView<?>) download.getParent();
        int at = menu.getPositionForView(download);
        menu.performItemClick(download, at, menu.getItemIdAtPosition(at));
        versions.getChildAt(1).performClick();
        Wait.until(phone, "the older version opened", () -> said.toString().contains("another app is asked"));
        phone.click(versions.getChildAt(1).findViewById(R.id.layout_drive_file_imgview_option)); // newest first
        phone.click(phone.findText(phone.top().getString(R.string.drive_restore)));
        Wait.until(phone, "the versions screen closed by the restore", () -> !(phone.top() instanceof ActivityVersions));
        assertEquals("first", opened("notes.txt"));
    }
}
