package calendar;

import com.privalia.srimaxutility.Result;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

/**
 * The user's calendar settings kept on the server (custom cmd 138, server 2.0.25 and above): the
 * departments whose leaves the calendar shows and whether a leave is announced before it is
 * accepted. The last reply is kept in the preferences as JSON:
 * {"Departments":[name,...], "ShowLeaveNotificationBeforeAccept":bool, "SyncDate":"..."}.
 */
public class CalendarSettings implements CalSettPacketListener {
    /** Stored in place of the department names when every department is chosen. */
    public static final String ALL_DEPARTMENT = "All";

    private static final String KEY_DEPARTMENTS = "Departments";
    private static final String KEY_SHOW_LEAVE_NOTIFICATION = "ShowLeaveNotificationBeforeAccept";
    private static final String KEY_SYNC_DATE = "SyncDate";

    private static CalendarSettings instance = null;
    private final MyApplication app;

    private CalendarSettings(MyApplication app) {
        this.app = app;
    }

    public static void initialize(MyApplication app) {
        instance = new CalendarSettings(app);
    }

    public static CalendarSettings getInstance() {
        return instance;
    }

    private JSONObject settings() {
        String stored = app.getCalendarSettings();
        if (stored != null && !stored.isEmpty()) {
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // stored text unreadable: defaults
            }
        }
        return new JSONObject();
    }

    /** Asks the server for the settings changed since the last sync (mode LIST). */
    public void request() {
        if (app.client != null && app.isCalendarSettingsSupport()) {
            app.client.requestCalendarSettings(this);
        }
    }

    /** A reply with a body replaces the stored settings. */
    @Override
    public void packetReceived(Message message) {
        String body = message.getBody();
        if (body == null || body.isEmpty()) {
            return;
        }
        try {
            JSONObject received = new JSONObject(body);
            app.saveCalendarSettings(received.toString());
            String syncDate = received.optString(KEY_SYNC_DATE, "");
            if (!syncDate.isEmpty()) {
                app.saveCalendarSettingsSyncDate(syncDate);
            }
        } catch (JSONException e) {
            // not settings: nothing stored
        }
    }

    public ArrayList<String> getDepartments() {
        ArrayList<String> departments = new ArrayList<String>();
        JSONArray array = settings().optJSONArray(KEY_DEPARTMENTS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                departments.add(array.optString(i));
            }
        }
        return departments;
    }

    /** Stores the chosen departments on the server (mode DEPARTMENT), then locally. */
    public Result saveDepartments(ArrayList<String> departments) {
        if (app.client == null) {
            return new Result.Error(new Exception("Not connected to server"));
        }
        JSONObject body = new JSONObject();
        try {
            body.put(KEY_DEPARTMENTS, new JSONArray(departments));
        } catch (JSONException e) {
            return new Result.Error(e);
        }
        Result result = app.client.saveCalendarLeaveDepartments(body.toString(), this);
        if (result.isSuccess()) {
            JSONObject stored = settings();
            try {
                stored.put(KEY_DEPARTMENTS, new JSONArray(departments));
                app.saveCalendarSettings(stored.toString());
            } catch (JSONException e) {
                return new Result.Error(e);
            }
        }
        return result;
    }

    public boolean showLeaveNotificationBeforeAccept() {
        return settings().optBoolean(KEY_SHOW_LEAVE_NOTIFICATION, false);
    }
}
