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
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import org.robolectric.shadows.ShadowAlarmManager;
import standin.server.MessengerServer;

/**
 * The app signed in as alice against the task, meeting and leave exchanges of the stand-in server;
 * bob (and a second session of alice) are plain connections.
 */
abstract class TaskSession {
    int port;
    XMPPConnection bob;

    @After
    public void stop() {
        if (bob != null) bob.disconnect();
        MessengerServer.stop();
    }

    /**
     * Signs alice in and waits for her roster (the task screens read the users once, as they open); the task and drive
     * tabs do not fit in the bottom bar, so they are under "More".
     */
    Phone signIn() throws Exception {
        port = MessengerServer.start(0);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);   // Alarms & reminders on: the calendar (meetings, leave) needs them
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        Peer.userRow(phone, "Bob Baker");
        return phone;
    }

    /** Opens the item of the More tab (the tab comes with the plug-in list). */
    static void openMore(Phone phone, String item) throws Exception {
        phone.click(Wait.text(phone, "More"));
        phone.click(Wait.text(phone, item));
    }

    XMPPConnection login(String user, String password) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        c.connect();
        c.login(user, password, "om");
        return c;
    }

    /** A request of the task plug-in (cmd 118 by tasktype) from bob's or another connection, answered by id: the reply's body. */
    String task(XMPPConnection c, String type, JSONObject body) throws Exception {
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
        Message reply = (Message) collector.nextResult(Wait.DEADLINE);
        assertNotNull(reply);
        return reply.getBody();
    }

    String bobTask(String type, JSONObject body) throws Exception {
        if (bob == null) bob = login("bob", "bob123");
        return task(bob, type, body);
    }

    /** The tasks a connection's user sees on the server. */
    JSONArray tasksOf(XMPPConnection c) throws Exception {
        return new JSONObject(task(c, "task", new JSONObject().put("syncdate", "").put("source", ""))).getJSONArray("tasks");
    }

    JSONArray bobsTasks() throws Exception {
        if (bob == null) bob = login("bob", "bob123");
        return tasksOf(bob);
    }

}
