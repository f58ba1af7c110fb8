package notes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import alarm.ReminderReceiver;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import general.ReminderAction;
import general.RepeatAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import leave.LeaveSettingsHandler;

import privalia.outputmessenger.MyApplication;

/**
 * A reminder: a row of the entry table of type "R". Besides the note columns it keeps, under the
 * column names below (which are also the keys of the notes sync JSON):
 * MsgFormat the ReminderAction ordinal, CreatedDate the reminder time (GMT yyyy-MM-dd'T'HH:mm:ss),
 * Arg1 "1" for a repeating reminder, Arg2 the RepeatAction code, ModuleType / ModuleID the module a
 * reminder belongs to ("" and 0 for a messenger reminder; e.g. "TR" and the task id for a task
 * reminder, whose Arg1 and Arg2 then hold the task's local id and source).
 */
public class Reminder extends Notes {
    public static final String COLUMN_MSGFORMAT = "MsgFormat";
    public static final String COLUMN_ARG1 = "Arg1";
    public static final String COLUMN_ARG2 = "Arg2";
    public static final String COLUMN_CREATEDDATE = "CreatedDate";
    public static final String COLUMN_MODULETYPE = "ModuleType";
    public static final String COLUMN_MODULEID = "ModuleID";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String REPEAT_ON = "1";
    private static final String REPEAT_OFF = "0";
    /** Alarm extra notes.reminderAction: remind the shared users, or only this device. */
    private static final String ALARM_REMIND_USERS = "1";
    private static final String ALARM_REMIND_SELF = "0";

    private ReminderAction reminderAction = ReminderAction.RemindMe;
    private boolean repeat = false;
    private int repeatAction = Integer.parseInt(RepeatAction.Daily.getRepeatValue());
    private String reminderDate = "";
    private String moduleType = "";
    private long moduleId = 0;
    /** The occurrence last found by getRepeatDate. */
    private Date adjustedDate = null;

    /** Task reminders: the task's local id, its source, and its id. */
    public String local_taskid = "";
    public String source = "";
    public long taskid = 0;

    public Reminder(MyApplication application) {
        super(application);
        type = EntryType.REMINDER;
        userid = application.getDataBaseAdapter().myuserid;
    }

    public Reminder(MyApplication application, Cursor cursor) {
        super(application, cursor);
        int index = cursor.getColumnIndex(COLUMN_MSGFORMAT);
        reminderAction = actionFromString(index < 0 ? null : cursor.getString(index));
        reminderDate = columnString(cursor, COLUMN_CREATEDDATE);
        moduleType = columnString(cursor, COLUMN_MODULETYPE);
        index = cursor.getColumnIndex(COLUMN_MODULEID);
        moduleId = index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
        String arg1 = columnString(cursor, COLUMN_ARG1);
        String arg2 = columnString(cursor, COLUMN_ARG2);
        if (moduleId == 0) {
            repeat = REPEAT_ON.equals(arg1);
            try {
                repeatAction = Integer.parseInt(arg2);
            } catch (NumberFormatException e) {
                repeatAction = Integer.parseInt(RepeatAction.Daily.getRepeatValue());
            }
        } else {
            local_taskid = arg1;
            source = arg2;
            taskid = moduleId;
        }
    }

    /** A reminder of another module, e.g. a task (moduleType "TR", moduleId the task id). */
    public Reminder(MyApplication application, String messageid, long moduleId, String moduleType) {
        super(application);
        this.messageid = messageid;
        this.moduleId = moduleId;
        this.moduleType = moduleType;
        this.taskid = moduleId;
        type = EntryType.REMINDER;
        userid = application.getDataBaseAdapter().myuserid;
    }

    private static String columnString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private static ReminderAction actionFromString(String value) {
        try {
            int ordinal = Integer.parseInt(value);
            ReminderAction[] actions = ReminderAction.values();
            return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : ReminderAction.RemindMe;
        } catch (NumberFormatException e) {
            return ReminderAction.RemindMe;
        }
    }

    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    // ---------------------------------------------------------------- properties

    public ReminderAction getReminderAction() {
        return reminderAction;
    }

    public void setReminderAction(int ordinal) {
        ReminderAction[] actions = ReminderAction.values();
        reminderAction = ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : ReminderAction.RemindMe;
        modified = true;
    }

    public boolean isRemindUser() {
        return reminderAction == ReminderAction.RemindUser;
    }

    /** A RemindMe reminder shown in the editor, which offers RemindUser instead. */
    public void changeToRemindUser() {
        setReminderAction(ReminderAction.RemindUser.ordinal());
    }

    /** Switches between reminding the shared users and reminding only this user. */
    public void enableRemindUser(Boolean enable) {
        setReminderAction((enable ? ReminderAction.RemindUser : ReminderAction.RemindMe).ordinal());
        if (!enable) {
            updateMyRole("R");
        }
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        modified = true;
    }

    public RepeatAction getRepeatAction() {
        return RepeatAction.repeatActionFromInt(repeatAction);
    }

    /** Takes a RepeatAction code (RepeatAction.getRepeatValue as a number). */
    public void setRepeatAction(int code) {
        this.repeatAction = code;
        modified = true;
    }

    /** The reminder time as stored: GMT yyyy-MM-dd'T'HH:mm:ss, "" when not set. */
    public String getReminderUTFDate() {
        return reminderDate;
    }

    public void setReminderDate(String gmtDate) {
        this.reminderDate = gmtDate == null ? "" : gmtDate;
        modified = true;
    }

    /** 0 when no date is set. */
    public long getReminderDateInMillis() {
        if (reminderDate.isEmpty()) {
            return 0;
        }
        try {
            return gmtFormat().parse(reminderDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public boolean isReminderExpired() {
        long millis = getReminderDateInMillis();
        return millis != 0 && millis <= System.currentTimeMillis();
    }

    /** The time of the occurrence last found by getRepeatDate, else the reminder time. */
    public long getAdjustedDateMillis() {
        return repeat && adjustedDate != null ? adjustedDate.getTime() : getReminderDateInMillis();
    }

    /**
     * The occurrence of the reminder on the day of the given date, at the reminder's time; null if
     * it has none that day. A reminder that does not repeat occurs only on its own day.
     */
    public Date getRepeatDate(Date day) {
        long millis = getReminderDateInMillis();
        if (millis == 0) {
            return null;
        }
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(millis);
        Calendar occurrence = Calendar.getInstance();
        occurrence.setTime(day);
        changeTime(first, occurrence);
        adjustedDate = null;
        if (occurrence.before(first) && !sameDay(occurrence, first)) {
            return null;
        }
        boolean occurs;
        if (!repeat) {
            occurs = sameDay(occurrence, first);
        } else {
            switch (getRepeatAction()) {
                case Daily:
                    occurs = true;
                    break;
                case WorkingDay:
                    occurs = isWorkingDay(occurrence);
                    break;
                case Weekly:
                    occurs = occurrence.get(Calendar.DAY_OF_WEEK) == first.get(Calendar.DAY_OF_WEEK);
                    break;
                case Monthly:
                    occurs = occurrence.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH);
                    break;
                case Annually:
                    occurs = occurrence.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH)
                            && occurrence.get(Calendar.MONTH) == first.get(Calendar.MONTH);
                    break;
                default:
                    occurs = sameDay(occurrence, first);
                    break;
            }
        }
        if (!occurs) {
            return null;
        }
        adjustedDate = occurrence.getTime();
        return adjustedDate;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isWorkingDay(Calendar calendar) {
        return LeaveSettingsHandler.getInstance().isWorkingDay(calendar, "");
    }

    /**
     * Whether a reminder alarm firing on this day should alert: a working-day reminder only on
     * working days.
     */
    public static boolean isEligibleToNotify(String repeatMode, String repeatAction, Calendar calendar) {
        if (!REPEAT_ON.equals(repeatMode) || repeatAction == null) {
            return true;
        }
        if (RepeatAction.WorkingDay.getRepeatValue().equals(repeatAction)) {
            return isWorkingDay(calendar);
        }
        return true;
    }

    // ---------------------------------------------------------------- shared users

    /** This user's entry among the shared users (loadSharedUsers first). */
    public SharedUser getMe() {
        if (getSharedUsers() != null) {
            for (SharedUser user : getSharedUsers()) {
                if (user != null && user.isMyUserId()) {
                    return user;
                }
            }
        }
        return null;
    }

    public void updateMyRole(String role) {
        SharedUser me = getMe();
        if (me != null) {
            me.changeRole(role);
            setSharedUsersModified(true);
        }
    }

    public boolean isReminderSharedWithOthers() {
        if (getSharedUsers() != null) {
            for (SharedUser user : getSharedUsers()) {
                if (user != null && !user.isMyUserId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isMine() {
        return userid != null && userid.equals(myApplication.getDataBaseAdapter().myuserid);
    }

    // ---------------------------------------------------------------- storage

    private ContentValues reminderValues() {
        DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("description", description);
        cv.put("lastmodifiedby", dataBaseAdapter.myuserid);
        cv.put("lastmodifieddate", System.currentTimeMillis());
        cv.put("revision", REVISON_MODIFIED);
        cv.put(Entry.COLUMN_TYPE, EntryType.REMINDER);
        cv.put(COLUMN_MSGFORMAT, String.valueOf(reminderAction.ordinal()));
        cv.put(COLUMN_CREATEDDATE, reminderDate);
        cv.put(COLUMN_MODULETYPE, moduleType);
        cv.put(COLUMN_MODULEID, moduleId);
        if (moduleId == 0) {
            cv.put(COLUMN_ARG1, repeat ? REPEAT_ON : REPEAT_OFF);
            cv.put(COLUMN_ARG2, String.valueOf(repeatAction));
        } else {
            cv.put(COLUMN_ARG1, local_taskid);
            cv.put(COLUMN_ARG2, source);
        }
        return cv;
    }

    /** Inserts the row, or updates it when this reminder is already stored. */
    private void store() {
        DataBaseAdapter dataBaseAdapter = myApplication.getDataBaseAdapter();
        ContentValues cv = reminderValues();
        if (dataBaseAdapter.isContainsEntry(messageid)) {
            dataBaseAdapter.updateEntry(cv, messageid);
        } else {
            cv.put("messageid", messageid);
            cv.put("deleted", false);
            cv.put("star", false);
            cv.put("userid", userid);
            cv.put("remoteserverid", remoteServerId);
            autoid = dataBaseAdapter.insertEntry(cv);
        }
        modified = false;
    }

    /** Saves a reminder made in the reminder editor, with its shared users, and syncs it. */
    public void saveMessengerReminder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isNewReminder = isNew();
                store();
                if (isNewReminder || sharedUserModified) {
                    saveSharedUsers();
                    setSharedUsersModified(false);
                }
                registerReminder();
                synNotes();
            }
        }).start();
    }

    /** Deletes a reminder of the reminder editor (soft delete, synced). */
    public void deleteMessengerReminder() {
        cancelReminder();
        deleteNote();
    }

    /** A new remind-user reminder left without saving: drops the shared users stored for it. */
    public void deleteRemindUser() {
        if (getSharedUsers() != null) {
            deleteSharedUser();
        }
    }

    /** Saves a reminder of another module (a task) and sets its alarm; the next notes sync sends it. */
    public void saveReminder() {
        store();
        registerReminder();
    }

    /** Deletes a reminder of another module (soft delete, sent by the next notes sync). */
    public void deleteReminder() {
        cancelReminder();
        ContentValues cv = new ContentValues();
        cv.put("deleted", true);
        cv.put("revision", REVISON_MODIFIED);
        myApplication.getDataBaseAdapter().updateEntry(cv, messageid);
        deleted = true;
    }

    /** An expired reminder that will not fire again is removed from this device. */
    public void autoDeleteReminder() {
        if (repeat) {
            return;
        }
        cancelReminder();
        myApplication.getDataBaseAdapter().deleteEntry(messageid);
    }

    // ---------------------------------------------------------------- alarms

    private PendingIntent alarmIntent(Intent intent, int flags) {
        return PendingIntent.getBroadcast(myApplication, messageid.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent alarm() {
        Intent intent = new Intent(myApplication, ReminderReceiver.class);
        intent.putExtra("notes.remindertitle", title);
        intent.putExtra("notes.remindermessageid", messageid);
        intent.putExtra("notes.reminderDescription", description);
        intent.putExtra("notes.reminderDate", reminderDate);
        if (moduleId == 0) {
            intent.putExtra("notes.reminderAction", isRemindUser() ? ALARM_REMIND_USERS : ALARM_REMIND_SELF);
            intent.putExtra("notes.reminderRepeat", repeat ? REPEAT_ON : REPEAT_OFF);
            intent.putExtra("notes.reminderRepeatAction", String.valueOf(repeatAction));
            intent.putExtra("notes.remindertaskid", 0L);
            intent.putExtra("notes.remindertasksource", "");
            intent.putExtra("notes.reminderlocaltaskid", "");
        } else {
            intent.putExtra("notes.remindertaskid", taskid);
            intent.putExtra("notes.remindertasksource", source == null ? "" : source);
            intent.putExtra("notes.reminderlocaltaskid", local_taskid == null ? "" : local_taskid);
            intent.putExtra("notes.reminderEventDate", getReminderDateInMillis());
            intent.putExtra("notes.reminderRepeatAction", "");
        }
        return intent;
    }

    /**
     * Whether this device sets the alarm: reminders of other modules and RemindMe reminders here;
     * a remind-user reminder on its creator's device, which alerts the others. Actions for a
     * computer (run, website, log off, shut down, reboot) have no alarm here.
     */
    private boolean firesHere() {
        if (deleted || reminderDate.isEmpty()) {
            return false;
        }
        if (moduleId != 0) {
            return true;
        }
        switch (reminderAction) {
            case RemindMe:
                return true;
            case RemindUser:
                return isMine();
            default:
                return false;
        }
    }

    private void setAlarm(long triggerAtMillis) {
        if (moduleId == 0 && isRemindUser()) {
            // a reminder synced from another device comes without its users (they are not synced):
            // it reminds me, as its form here shows, rather than no one
            Cursor users = myApplication.getDataBaseAdapter().getEntrySharedUsers(messageid);
            if (users.getCount() == 0) addMySelfAsSharedUser();
            users.close();
        }
        AlarmManager alarmManager = (AlarmManager) myApplication.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(alarm(), PendingIntent.FLAG_UPDATE_CURRENT);
        if (Util.isAndroid6AndAbove()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /** Sets the alarm at the reminder time (the next occurrence for an expired repeating one). */
    public void registerReminder() {
        cancelReminder();
        if (!firesHere()) {
            return;
        }
        if (isReminderExpired()) {
            if (repeat) {
                registerRepeatAlarm();
            }
            return;
        }
        setAlarm(getReminderDateInMillis());
    }

    /** Sets the alarm of a repeating reminder at its next occurrence from now. */
    public void registerRepeatAlarm() {
        if (!repeat || !firesHere()) {
            return;
        }
        Calendar day = Calendar.getInstance();
        long now = day.getTimeInMillis();
        // a year of days holds the next occurrence of every repeat kind
        for (int i = 0; i <= 366; i++) {
            Date occurrence = getRepeatDate(day.getTime());
            if (occurrence != null && occurrence.getTime() > now) {
                setAlarm(occurrence.getTime());
                return;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void cancelReminder() {
        PendingIntent pendingIntent = alarmIntent(alarm(), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) myApplication.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
