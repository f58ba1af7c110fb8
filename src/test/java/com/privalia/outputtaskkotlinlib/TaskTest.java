package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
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
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Task tab: the list loads from the server; a task for bob is created and completed. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest extends TaskSession {
    @Test
    public void taskListLoadsAndATaskForBobIsCreatedAndCompleted() throws Exception {
        Phone phone = signIn();
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "Book the room")
                .put("assigneeid", 1).put("taskstatusid", 1).put("source", "").put("isclosed", 0));
        openMore(phone, "Task");
        Wait.text(phone, "Book the room");

        Toolbar bar = (Toolbar) phone.findText("Task").getParent();
        bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
        Wait.id(phone, "layout_task_edit_editbox_name");
        phone.type("layout_task_edit_editbox_name", "Write the report");
        ((Chip) Wait.text(phone, "Me")).performCloseIconClick();   // the form shows its assignee once it has read the task and the users
        phone.find("layout_task_edit_autocompletetxtview_assignee").requestFocus();
        phone.type("layout_task_edit_autocompletetxtview_assignee", "Bob");
        // Robolectric gives the window no focus, so the suggestions show only when asked
        phone.click(Wait.until(phone, "bob offered", () -> {
            ((AutoCompleteTextView) phone.find("layout_task_edit_autocompletetxtview_assignee")).showDropDown();
            return Wait.onTop("Bob Baker");
        }));
        phone.click(phone.find("layout_task_edit_button_save"));
        Wait.text(phone, "Write the report");
        JSONArray tasks = Wait.until(phone, "the new task on the server", () -> bobsTasks().length() == 2 ? bobsTasks() : null);
        JSONObject report = tasks.getJSONObject(1);
        assertEquals("Write the report", report.getString("name"));
        assertEquals(2, report.getLong("assignee_id"));
        assertEquals(1, report.getLong("created_by"));
        assertEquals(0, report.getInt("is_closed"));

        // the task's chat (long press, Chat): bob, the assignee, is invited and gets alice's message; the chat keeps the task's name
        PacketCollector invited = bob.createPacketCollector(p -> p.toXML().contains("<invite"));
        PacketCollector agenda = bob.createPacketCollector(p -> p instanceof Message && "Agenda draft".equals(((Message) p).getBody()));
        // a task offers its chat once the app has the server's copy (its task id): the tab shows "Syncing..." until then
        phone.settle(0);
        Wait.until(phone, "the task synced", () -> ((Toolbar) phone.findText("Task").getParent()).getSubtitle() == null);
        phone.click(Wait.until(phone, "the task's menu", () -> {
            try {
                return phone.findText("Chat");
            } catch (IllegalArgumentException none) {   // (again) a long press: a reload of the list takes the row from under the finger
                phone.longPress(phone.findText("Write the report"));
                return phone.findText("Chat");
            }
        }));
        Wait.until(phone, "the task's chat", () -> phone.top() instanceof privalia.outputmessenger.Activity_Chat);
        Wait.until(phone, "bob's invitation", invited::pollResult);
        ((android.widget.EditText) phone.top().findViewById(5)).setText("Agenda draft");   // the chat's message box (made in code, id 5)
        phone.click(phone.top().findViewById(6));   // send
        Message got = (Message) Wait.until(phone, "alice's message at bob", agenda::pollResult);
        Message reply = new Message(org.jivesoftware.smack.util.StringUtils.parseBareAddress(got.getFrom()), Message.Type.groupchat);
        reply.setBody("Noted");
        bob.sendPacket(reply);
        Wait.text(phone, "Noted");   // after alice's own copy came back
        assertEquals("Write the report", ((android.widget.TextView) phone.find("navigationbar_title")).getText().toString());
        phone.back();

        View row = phone.findText("Write the report");
        phone.click(((View) row.getParent().getParent()).findViewById(R.id.layout_task_chkbox));
        Wait.until(phone, "the task closed on the server", () -> bobsTasks().getJSONObject(1).getInt("is_closed") == 1);
    }

    @Test
    public void assigneeRemovedFromATaskIsClearedOnTheServer() throws Exception {
        Phone phone = signIn();
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "Book the room")
                .put("assigneeid", 1).put("taskstatusid", 1).put("source", "").put("isclosed", 0));
        openMore(phone, "Task");
        phone.click(Wait.text(phone, "Book the room"));
        ((Chip) Wait.text(phone, "Me")).performCloseIconClick();
        phone.click(phone.find("layout_task_edit_button_save"));
        Wait.until(phone, "the assignee cleared on the server", () -> bobsTasks().getJSONObject(0).getLong("assignee_id") == 0);
    }
}
