package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** A note made on the Notes tab is saved to the server and listed; a reminder synced from alice's other device rings; a remind-user alert from bob is shown. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    private static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private static boolean shows(Phone phone, String text) {
        try {
            phone.findText(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The title of the notification shown with this text, or null. */
    private static String notificationTitle(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
        return null;
    }

    @Test
    public void createANoteAndGetAReminder() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        phone.click(Wait.text(phone, "Notes"));
        phone.click(Wait.until(phone, "the notes' +", () -> ((View) phone.findText("Notes").getParent()).findViewById(3))); // "+"
        List<EditText> fields = new ArrayList<>();
        Wait.until(phone, "the note's fields", () -> {
            fields.clear();
            editTexts(phone.top().getWindow().getDecorView(), fields);
            return fields.size() >= 2;
        });
        fields.get(0).setText("Budget");
        fields.get(1).setText("Ask for the Q3 figures");
        phone.back();
        Wait.text(phone, "Budget");

        // the server has it: another session of alice asks for every private note (cmd 109 step 2)
        XMPPConnection other = Alice.session(port, "alice", "alice123", "web");
        Wait.until(phone, "the note on the server",
                () -> Alice.notesStep(other, "2", "{\"revision\":\"0\",\"userid\":\"1\"}").contains("Ask for the Q3 figures"));
        // a search stays as typed while a sync lists what came in
        View search = ((View) phone.findText("Notes").getParent()).findViewById(5);
        phone.click(search);
        ((EditText) ((View) search.getParent()).findViewById(R.id.id_6)).setText("Stand");
        Wait.until(phone, "Budget searched out", () -> !shows(phone, "Budget"));
        // a note saved there (step 1) is pushed (cmd 139): the app syncs and lists it
        Alice.notesStep(other, "1", "{\"revision\":1,\"userid\":\"1\",\"deletednotes\":null,\"notes\":[{\"Title\":\"Standup\","
                + "\"Description\":\"at ten\",\"UserID\":1,\"MessageID\":\"web1\",\"LastModifiedBy\":1,\"IsDeleted\":false,"
                + "\"Revision\":-1,\"LastModifiedDate\":\"2026-01-05T08:00:00\",\"NotesUserList\":null,\"IsStar\":false,\"Type\":\"\"}]}");
        Wait.text(phone, "Standup");
        assertFalse(shows(phone, "Budget"));
        // so is a reminder (type "R", remind user, due in a minute): it comes without its users, rings on time and reminds alice
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        Alice.notesStep(other, "1", "{\"revision\":2,\"userid\":\"1\",\"deletednotes\":null,\"notes\":[{\"Title\":\"Pay the rent\","
                + "\"Description\":\"\",\"UserID\":1,\"MessageID\":\"web2\",\"LastModifiedBy\":1,\"IsDeleted\":false,\"Revision\":-1,"
                + "\"LastModifiedDate\":\"2026-01-05T08:00:00\",\"NotesUserList\":null,\"IsStar\":false,\"Type\":\"R\",\"MsgFormat\":\"1\","
                + "\"Arg1\":\"0\",\"Arg2\":\"0\",\"CreatedDate\":\"" + gmt.format(new java.util.Date(System.currentTimeMillis() + 60000))
                + "\",\"ModuleType\":\"\",\"ModuleID\":0}]}");
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Wait.until(phone, "the reminder's alarm", () -> shadowOf(am).getNextScheduledAlarm());
        phone.device.time(2);
        assertEquals("Pay the rent", Wait.until(phone, "the reminder's notification", () -> notificationTitle("Output Messenger Reminder")));
        other.disconnect();

        // bob's reminder shared with alice comes due: the server relays his alert (cmd 47) and the app shows it
        XMPPConnection bob = Alice.session(port, "bob", "bob123", "om");
        Message alert = new Message();
        alert.setType(Message.Type.custom);
        alert.setTo(((MyApplication) phone.top().getApplication()).getDataBaseAdapter().myjabberid);
        alert.setCmd("47");
        alert.setPluginid("REMINDER");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("rtime", "2026-01-05T09:00:00");
        attrs.put("title", "Call the bank");
        alert.setAttribute(attrs);
        alert.setBody("before noon");
        bob.sendPacket(alert);
        assertEquals("Reminder From Bob Baker", Wait.until(phone, "bob's reminder's notification", () -> notificationTitle("Call the bank")));
        bob.disconnect();
    }
}
