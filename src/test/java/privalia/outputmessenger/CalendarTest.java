package privalia.outputmessenger;


import android.app.AlarmManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The calendar opened from the Messenger bar (once Alarms & reminders are on): a new event is saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    @Test
    public void createAnEvent() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        View v = Wait.text(phone, "Alice Archer");
        while (v.findViewById(10) == null) v = (View) v.getParent();
        // without Alarms & reminders the calendar is not opened: the app asks for them (no reminder could be saved)
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        phone.click(v.findViewById(10)); // the calendar icon
        phone.click(Wait.text(phone, "Please turn on the \"Alarms and Reminder\" functionality in Output Messenger").getRootView().findViewById(android.R.id.button1));
        phone.device.broadcast(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);   // turned on in the phone's Settings
        phone.click(v.findViewById(10));
        phone.click(Wait.id(phone, "menu_calendar_add"));
        // the form takes touches once it has loaded on its own threads (a loading overlay covers it till then, and
        // the load fills its fields): its proposed date shows then
        Wait.until(phone, "the reminder form loaded", () -> ((TextView) phone.find("layout_task_edit_dates_txtview_date")).length() > 0);
        phone.type("layout_reminder_input_editTextName", "Dentist");
        phone.click(phone.find("layout_reminder_input_button_save"));
        // listed in the calendar's week pages once the form has closed (not in the form's own field)
        Wait.until(phone, "Dentist in the calendar", () -> !(phone.findText("Dentist") instanceof EditText));
        // and saved on the server: a reminder is a note of type "R" (cmd 109, asked from another session)
        XMPPConnection other = Alice.session(port, "alice", "alice123", "web");
        Wait.until(phone, "the reminder on the server", () -> {
            String notes = Alice.notesStep(other, "2", "{\"revision\":\"0\",\"userid\":\"1\"}");
            return notes.contains("\"Title\":\"Dentist\"") && notes.contains("\"Type\":\"R\"");
        });
        other.disconnect();
    }
}
