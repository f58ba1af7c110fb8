package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.chip.Chip;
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
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The task module in the app signed in as alice, against the task exchanges of the stand-in server; bob is a plain connection. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private int port;
    private XMPPConnection bob;

    @After
    public void stop() {
        if (bob != null) bob.disconnect();
        MessengerServer.stop();
    }

    /** Signs alice in; the task and drive tabs do not fit in the bottom bar, so they are under "More". */
    private Phone signIn() throws Exception {
        port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.settle(300);
        phone.type("launcher_host", "127.0.0.1:" + port);
        phone.type("launcher_username", "alice");
        phone.type("launcher_password", "alice123");
        phone.click(phone.find("launcher_signin"));
        phone.settle(8000);
        return phone;
    }

    private static void openMore(Phone phone, String item) throws Exception {
        phone.click(phone.findText("More"));
        phone.click(phone.findText(item));
        phone.settle(3000);
    }

    private XMPPConnection login(String user, String password) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        c.connect();
        c.login(user, password, "om");
        return c;
    }

    /** A request of the task plug-in (cmd 118 by tasktype) from bob's or another connection, answered by id: the reply's body. */
    private String task(XMPPConnection c, String type, JSONObject body) throws Exception {
        Message m = new Message();
        m.setType(Message.Type.custom);
        m.setPluginid("6/DIoaiWhsc=");
        m.setMt("5");
        m.setCmd("118");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("tasktype", type);
        m.setAttribute(attrs);
        m.setBody(body.toString());
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(m.getPacketID()));
        c.sendPacket(m);
        Message reply = (Message) collector.nextResult(10000);
        assertNotNull(reply);
        return reply.getBody();
    }

    private String bobTask(String type, JSONObject body) throws Exception {
        if (bob == null) bob = login("bob", "bob123");
        return task(bob, type, body);
    }

    /** The tasks a connection's user sees on the server. */
    private JSONArray tasksOf(XMPPConnection c) throws Exception {
        return new JSONObject(task(c, "task", new JSONObject().put("syncdate", "").put("source", ""))).getJSONArray("tasks");
    }

    private JSONArray bobsTasks() throws Exception {
        if (bob == null) bob = login("bob", "bob123");
        return tasksOf(bob);
    }

    @Test
    public void taskListLoadsAndATaskForBobIsCreatedAndCompleted() throws Exception {
        Phone phone = signIn();
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "Book the room")
                .put("assigneeid", 1).put("taskstatusid", 1).put("source", "").put("isclosed", 0));
        openMore(phone, "Task");
        assertNotNull(phone.findText("Book the room"));

        Toolbar bar = (Toolbar) phone.findText("Task").getParent();
        bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
        phone.settle(2000);
        phone.type("layout_task_edit_editbox_name", "Write the report");
        ((Chip) phone.findText("Me")).performCloseIconClick();
        phone.find("layout_task_edit_autocompletetxtview_assignee").requestFocus();
        phone.type("layout_task_edit_autocompletetxtview_assignee", "Bob");
        // Robolectric gives the window no focus, so the suggestions show only when asked
        ((AutoCompleteTextView) phone.find("layout_task_edit_autocompletetxtview_assignee")).showDropDown();
        phone.settle(300);
        phone.click(phone.findText("Bob Baker"));
        phone.click(phone.find("layout_task_edit_button_save"));
        phone.settle(3000);
        assertNotNull(phone.findText("Write the report"));
        JSONArray tasks = bobsTasks();
        assertEquals(2, tasks.length());
        JSONObject report = tasks.getJSONObject(1);
        assertEquals("Write the report", report.getString("name"));
        assertEquals(2, report.getLong("assignee_id"));
        assertEquals(1, report.getLong("created_by"));
        assertEquals(0, report.getInt("is_closed"));

        View row = phone.findText("Write the report");
        phone.click(((View) row.getParent().getParent()).findViewById(R.id.layout_task_chkbox));
        phone.settle(3000);
        assertEquals(1, bobsTasks().getJSONObject(1).getInt("is_closed"));
    }

    @Test
    public void bobsLeaveRequestIsApprovedByAlice() throws Exception {
        Phone phone = signIn();
        String day = java.time.LocalDate.now().plusDays(7) + "T";
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "").put("source", "le")
                .put("startdate", day + "00:00:00.000Z").put("enddate", day + "23:59:00.000Z").put("assigneeid", 1)
                .put("taskstatusid", 1).put("percentagecomplete", 0).put("duration", 0).put("description", "Family trip"));
        phone.settle(3000);
        // the calendar of the Messenger bar opens the approvals while a request waits
        phone.click(phone.top().findViewById(10));
        phone.settle(3000);
        assertNotNull(phone.findText("Family trip"));
        phone.click(phone.find("layout_leave_approval_item_button_approval"));
        phone.settle(3000);
        JSONObject leave = bobsTasks().getJSONObject(0);
        assertEquals("le", leave.getString("source"));
        assertEquals(1, leave.getInt("percentage_complete"));

        // alice applies for leave from the calendar's "+"
        phone.back();
        phone.click(phone.find("menu_calendar_add"));
        phone.settle(2000);
        phone.click(phone.findText("Leave"));
        phone.settle(1000);
        Spinner approvers = (Spinner) phone.find("layout_leave_spinner_approver");
        for (int i = 0; i < approvers.getCount(); i++)
            if ("Bob Baker".equals(((Approver) approvers.getItemAtPosition(i)).getName())) approvers.setSelection(i);
        phone.type("layout_leave_edittext_reason", "Dentist");
        phone.click(phone.find("layout_leave_view_button_submit"));
        phone.settle(3000);
        JSONObject mine = bobsTasks().getJSONObject(1);
        assertEquals("le", mine.getString("source"));
        assertEquals("Dentist", mine.getString("description"));
        assertEquals(1, mine.getLong("created_by"));
        assertEquals(2, mine.getLong("assignee_id"));
        assertEquals(0, mine.getInt("percentage_complete"));
    }

    @Test
    public void meetingWithBobIsCreatedFromTheCalendar() throws Exception {
        Phone phone = signIn();
        phone.click(phone.top().findViewById(10)); // the calendar of the Messenger bar
        phone.settle(2000);
        phone.click(phone.find("menu_calendar_add"));
        phone.settle(2000);
        phone.click(phone.findText("Meeting"));
        phone.settle(1000);
        phone.type("layout_task_edit_editbox_name", "Weekly review");
        phone.click(phone.find("layout_task_edit_imgview_followers"));
        phone.find("layout_task_edit_autocompletetxtview_follower").requestFocus();
        phone.type("layout_task_edit_autocompletetxtview_follower", "Bob");
        ((AutoCompleteTextView) phone.find("layout_task_edit_autocompletetxtview_follower")).showDropDown();
        phone.settle(300);
        phone.click(phone.findText("Bob Baker"));
        phone.click(phone.find("layout_task_edit_button_save"));
        phone.settle(3000);
        JSONObject meeting = bobsTasks().getJSONObject(0);
        assertEquals("mt", meeting.getString("source"));
        assertEquals("Weekly review", meeting.getString("name"));
        assertEquals(1, meeting.getLong("created_by"));
    }
}
