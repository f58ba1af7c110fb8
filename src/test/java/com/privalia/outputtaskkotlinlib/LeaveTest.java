package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.chip.Chip;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Leave: bob's request is approved by alice; alice applies for leave from the calendar. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends TaskSession {
    /** The stand-in's data without its holidays: alice's leave is for today, and the week lists no leave on a holiday. */
    @Before
    public void noHolidays() throws Exception {
        Path data = Files.createTempFile("users", ".txt");
        try (InputStream in = MessengerServer.class.getResourceAsStream("users.txt")) {
            Files.write(data, new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^holiday\\|.*\n", "").getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("standin.users", data.toString());
    }

    @After
    public void allHolidays() {
        System.clearProperty("standin.users");
    }

    @Test
    public void bobsLeaveRequestIsApprovedByAlice() throws Exception {
        Phone phone = signIn();
        String day = java.time.LocalDate.now().plusDays(7) + "T";
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "").put("source", "le")
                .put("startdate", day + "00:00:00.000Z").put("enddate", day + "23:59:00.000Z").put("assigneeid", 1)
                .put("taskstatusid", 1).put("percentagecomplete", 0).put("duration", 0).put("description", "Family trip"));
        String me = ((MyApplication) phone.top().getApplication()).getDataBaseAdapter().myuserid;
        Wait.until(phone, "bob's request at alice", () -> !OutputTask.Companion.getInstance().pendingApprovalLeave(me).isEmpty());
        // the calendar of the Messenger bar opens the approvals while a request waits
        phone.click(phone.top().findViewById(10));
        Wait.text(phone, "Family trip");
        // the row shows the request's type (taskstatusid 1) by name and colour
        assertEquals("Annual Leave", ((TextView) phone.find("layout_leave_approval_item_txtview_leavetype")).getText().toString());
        GradientDrawable dot = (GradientDrawable) phone.find("layout_leave_approval_item_view_leavetypecolor").getBackground();
        assertEquals(Color.parseColor("#4CAF50"), dot.getColor().getDefaultColor());
        phone.click(phone.find("layout_leave_approval_item_button_approval"));
        JSONObject leave = Wait.until(phone, "the approval on the server",
                () -> bobsTasks().getJSONObject(0).getInt("percentage_complete") == 1 ? bobsTasks().getJSONObject(0) : null);
        assertEquals("le", leave.getString("source"));
        // a volume key on the approvals is left to the system's volume handling, not taken by the screen
        assertFalse(phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // alice applies for leave from the calendar's "+"
        phone.back();
        phone.click(Wait.id(phone, "menu_calendar_add"));
        phone.click(Wait.text(phone, "Leave"));
        Spinner approvers = (Spinner) Wait.id(phone, "layout_leave_spinner_approver");
        int bob = Wait.until(phone, "bob among the approvers", () -> {
            for (int i = 0; i < approvers.getCount(); i++)
                if ("Bob Baker".equals(((Approver) approvers.getItemAtPosition(i)).getName())) return i;
            return null;
        });
        approvers.setSelection(bob);
        assertEquals("Annual Leave", ((Spinner) phone.find("layout_leave_spinner")).getSelectedItem());
        phone.type("layout_leave_edittext_reason", "Dentist");
        phone.click(phone.find("layout_leave_view_button_submit"));
        JSONObject mine = Wait.until(phone, "alice's request on the server", () -> bobsTasks().getJSONObject(1));
        assertEquals("le", mine.getString("source"));
        assertEquals("Dentist", mine.getString("description"));
        assertEquals(1, mine.getInt("task_status_id")); // the type the form showed
        assertEquals(1, mine.getLong("created_by"));
        assertEquals(2, mine.getLong("assignee_id"));
        assertEquals(0, mine.getInt("percentage_complete"));
        Wait.text(phone, "Me\nDentist"); // listed in the calendar's week, which the form closed to
        // bob declines it: the server's copy comes back to the open week, which drops the leave
        bobTask("addtask", new JSONObject().put("taskid", mine.getLong("task_id")).put("percentagecomplete", 2));
        Wait.until(phone, "the declined leave gone from the week", () -> Wait.onTop("Me\nDentist") == null);
    }
}
