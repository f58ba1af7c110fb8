package privalia.outputmessenger;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import database.DataBaseAdapter;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import leave.LeaveWhen;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** bob's leave, once approved, is pushed to alice (cmd 134 D1/D2): the chat with bob shows him on leave today. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTodayTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    private static Message ask(XMPPConnection c, String cmd, Map<String, String> attrs, String id, String body) {
        Message m = new Message();
        m.setType(Message.Type.custom);
        m.setMt("5");
        m.setCmd(cmd);
        if (id != null) m.setPacketID(id);
        m.setAttribute(attrs);
        m.setBody(body);
        PacketCollector answers = c.createPacketCollector(new PacketIDFilter(m.getPacketID()));
        c.sendPacket(m);
        Message answer = (Message) answers.nextResult(Wait.DEADLINE);
        answers.cancel();
        return answer;
    }

    @Test
    public void approvedLeaveShowsInTheChat() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        XMPPConnection bob = Alice.session(port, "bob", "bob123", "om");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("tasktype", "addtask");
        attrs.put("pluginid", "TASK");
        Instant now = Instant.now();
        String leave = new JSONObject().put("taskname", "Holiday").put("source", "le").put("assigneeid", "2")
                .put("startdate", now.minus(12, ChronoUnit.HOURS).toString()).put("enddate", now.plus(36, ChronoUnit.HOURS).toString()).toString();
        String taskId = new JSONObject(ask(bob, "118", attrs, null, leave).getBody()).getString("task_id");
        attrs.clear();
        attrs.put("leavemode", "UPDATESTATUSCOMMENTS");
        attrs.put("statusid", "1"); // approved
        attrs.put("pluginid", "REMINDER");
        assertTrue(ask(bob, "134", attrs, taskId, "ok").isSuccess());
        bob.disconnect();

        // the push handled first: the chat reads the mark from bob's user row as it opens
        DataBaseAdapter db = ((MyApplication) RuntimeEnvironment.getApplication()).getDataBaseAdapter();
        Wait.until(phone, "bob on leave today at alice", () -> {
            try (Cursor c = db.getUsers(new String[]{"leaveWhen"}, "userid = ?", new String[]{db.getUserId("Bob Baker")})) {
                return c.moveToFirst() && LeaveWhen.fromString(c.getString(0)) == LeaveWhen.Today;
            }
        });
        phone.click(Peer.userRow(phone, "Bob Baker"));
        Wait.until(phone, "the leave icon in the chat", () -> phone.find("util_id_18").getVisibility() == View.VISIBLE);
    }
}
