package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.chip.Chip;
import java.util.HashMap;
import java.util.Map;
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

    /** bob's request with the task plug-in (cmd 118 by tasktype), answered by id: the reply's body. */
    private String bobTask(String type, JSONObject body) throws Exception {
        if (bob == null) {
            bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
            bob.connect();
            bob.login("bob", "bob123", "om");
        }
        Message m = new Message();
        m.setType(Message.Type.custom);
        m.setPluginid("6/DIoaiWhsc=");
        m.setMt("5");
        m.setCmd("118");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("tasktype", type);
        m.setAttribute(attrs);
        m.setBody(body.toString());
        PacketCollector c = bob.createPacketCollector(new PacketIDFilter(m.getPacketID()));
        bob.sendPacket(m);
        Message reply = (Message) c.nextResult(10000);
        assertNotNull(reply);
        return reply.getBody();
    }

    /** The tasks bob sees on the server. */
    private JSONArray bobsTasks() throws Exception {
        return new JSONObject(bobTask("task", new JSONObject().put("userid", 2).put("syncdate", "").put("source", ""))).getJSONArray("tasks");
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
        System.out.println(phone.screen());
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
        System.out.println(phone.screen());
        assertEquals(1, bobsTasks().getJSONObject(1).getInt("is_closed"));
    }
}
