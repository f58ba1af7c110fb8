package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.chip.Chip;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import com.privalia.outputtaskkotlinlib.classmodel.Approver;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Meeting: a meeting with bob and a picked file is created from the calendar. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest extends TaskSession {
    @Test
    public void meetingWithBobIsCreatedFromTheCalendar() throws Exception {
        Phone phone = signIn();
        phone.click(phone.top().findViewById(10)); // the calendar of the Messenger bar
        phone.click(Wait.id(phone, "menu_calendar_add"));
        phone.click(Wait.text(phone, "Meeting"));
        Wait.id(phone, "layout_task_edit_editbox_name");
        phone.type("layout_task_edit_editbox_name", "Weekly review");
        phone.click(phone.find("layout_task_edit_imgview_followers"));
        phone.find("layout_task_edit_autocompletetxtview_follower").requestFocus();
        phone.type("layout_task_edit_autocompletetxtview_follower", "Bob");
        phone.click(Wait.until(phone, "bob offered", () -> {
            ((AutoCompleteTextView) phone.find("layout_task_edit_autocompletetxtview_follower")).showDropDown();
            return Wait.onTop("Bob Baker");
        }));
        // an agenda on the phone's shared storage, picked in the system's picker the attachment icon opens
        File agenda = new File(phone.top().getCacheDir(), "agenda.txt");
        Files.write(agenda.toPath(), "1. last week".getBytes(StandardCharsets.UTF_8));
        phone.device.put(agenda.getPath(), null);
        phone.click(phone.find("layout_task_edit_imgview_attachment"));
        phone.device.pick("agenda.txt");
        Wait.text(phone, "agenda.txt");
        phone.click(phone.find("layout_task_edit_button_save"));
        JSONObject meeting = Wait.until(phone, "the meeting on the server", () -> bobsTasks().getJSONObject(0));
        assertEquals("mt", meeting.getString("source"));
        assertEquals("Weekly review", meeting.getString("name"));
        assertEquals(1, meeting.getLong("created_by"));
        assertEquals("agenda.txt;", meeting.getString("attachment_files"));
    }
}
