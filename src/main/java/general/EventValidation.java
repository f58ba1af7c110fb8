package general;

import android.database.Cursor;

import calendar.CalendarSettings;

import com.privalia.outputtaskkotlinlib.database.model.Task;

import database.DataBaseAdapter;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;

/**
 * What the calendar may show, worked out once per load (it reads the settings and the database,
 * so it is built off the main thread): reminders when the server keeps calendars, other users'
 * leaves of the departments chosen in the calendar settings, and only live leaves and dated tasks.
 * New events made from the calendar belong to no project or room.
 */
public class EventValidation {
    private final DataBaseAdapter dbAdapter;
    private final boolean showReminder;
    private final ArrayList<String> departments;

    public EventValidation(MyApplication app) {
        dbAdapter = app.getDataBaseAdapter();
        showReminder = app.isCalendarSupport();
        CalendarSettings settings = CalendarSettings.getInstance();
        departments = settings == null ? new ArrayList<String>() : settings.getDepartments();
    }

    public boolean isShowReminder() {
        return showReminder;
    }

    public boolean isShowOtherUserLeave() {
        return !departments.isEmpty();
    }

    /** A leave that is neither cancelled nor declined, and is mine or of a chosen department. */
    public boolean isValidLeave(Task task) {
        if (task.isLeaveCancelled() || task.isLeaveDeclined()) {
            return false;
        }
        String userid = String.valueOf(task.getCreated_by());
        if (userid.equals(dbAdapter.myuserid) || departments.contains(CalendarSettings.ALL_DEPARTMENT)) {
            return true;
        }
        Cursor cursor = dbAdapter.getUsers(new String[]{"usergroup"}, "userid = ?", new String[]{userid});
        boolean inDepartment = cursor.moveToFirst() && departments.contains(cursor.getString(0));
        cursor.close();
        return inDepartment;
    }

    /** A task or meeting with a start or a finish date to place it on. */
    public boolean validTask(Task task) {
        return !task.getStart_date().isEmpty() || !task.getFinish_date().isEmpty();
    }

    public String getProjectName() {
        return "";
    }

    public String getRoomKey() {
        return "";
    }

    public long getTaskProjectId() {
        return 0;
    }

    public long getMeetingProjectId() {
        return 0;
    }
}
