/*
 * Handles fired reminder alarms for both notes and tasks, telling them apart by the extras. For a
 * note, action "1" sends the reminder through the connected client, or falls back to saving its id
 * and showing a local notification; action "0" shows a local notification. A repeating note then
 * schedules its next alarm with the same extras. For a task, it shows a notification through
 * OutputTaskNotification and, when a repeat action is set, registers the next reminder through
 * DataProvider. Most work that touches the client, database or alarms runs through
 * Util.postRunnable.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.general.OutputTaskNotification;
import com.privalia.outputtaskkotlinlib.general.TaskRemind;
import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import dataprovider.DataProvider;

import general.RepeatAction;

import java.util.Calendar;

import notes.Reminder;
import notes.SharedUser;

import notification.OutputNotification;

import org.json.JSONArray;
import org.json.JSONException;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String title = intent.getStringExtra("notes.remindertitle");
        final String reminderId = intent.getStringExtra("notes.remindermessageid");
        final String localTaskId = intent.getStringExtra("notes.reminderlocaltaskid");
        final String source = intent.getStringExtra("notes.remindertasksource");
        // A missing task id reads as 0.
        final long taskId = intent.getLongExtra("notes.remindertaskid", 0);
        // A note reminder has an empty local task id and a task id of 0. The local task id extra
        // must be present, since isEmpty is called on it directly.
        if(localTaskId.isEmpty() && taskId == 0) {//Notes
            final String action = intent.getStringExtra("notes.reminderAction");
            final String description = intent.getStringExtra("notes.reminderDescription");
            final String rDate = intent.getStringExtra("notes.reminderDate");
            final String repeatMode = intent.getStringExtra("notes.reminderRepeat");
            final String repeatAction = intent.getStringExtra("notes.reminderRepeatAction");

            if (action != null && action.equals("1")) {
                //Notify on user...
                Util.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication app = MyApplication.appInstance;

                        // Reminder.isEligibleToNotify receives the repeat mode, the repeat action
                        // and the current time. When it returns false, nothing is sent, shown or
                        // saved.
                        boolean eligible = Reminder.isEligibleToNotify(repeatMode, repeatAction, Calendar.getInstance());
                        if (eligible) {
                            // With no authenticated client, the id is appended to the saved list
                            // and a local notification is tried. That notification appears only if
                            // the current user's shared entry is marked read.
                            if (app.client == null || !app.client.isAuthenticated()) { //client not connected
                                saveReminderId(reminderId);
                                notifyReminder(title, reminderId);
                            } else {
                                // A successful send shows nothing locally, and a failed send only
                                // saves the id without showing a local notification.
                                boolean result = app.client.sendReminderAlert(title, description, reminderId, rDate, true);
                                if (!result) { //failed to send reminder alert
                                    saveReminderId(reminderId);
                                }
                            }
                        }
                    }
                }, 0);
            } else if (action != null && action.equals("0")) { //Notify on Self
                // Unlike the "1" path, this check and the notification run directly on the
                // receiving thread.
                boolean eligible = Reminder.isEligibleToNotify(repeatMode, repeatAction, Calendar.getInstance());
                if (eligible) {
                    OutputNotification.getInstance().notifyReminder(title, context.getResources().getString(R.string.reminder), reminderId);
                }
            }

            // The repeat extra must be present for notes, because equals is called on it. Only "1"
            // schedules a next alarm, and it does so whatever the eligibility result was.
            String repeat = intent.getStringExtra("notes.reminderRepeat");
            boolean isRepeatMode = repeat.equals("1");
            if (isRepeatMode) {
                // Schedule the next occurrence of the repeating reminder
                Util.postRunnable(() -> {
                    try {
                        Calendar reminderCal = Calendar.getInstance();
                        // If no reminder is stored for the id, reminderCal stays at the current
                        // time, so the next alarm keeps the present hour and minute.
                        Reminder reminder = MyApplication.appInstance.getDataBaseAdapter().getReminder(reminderId);
                        if (reminder != null)
                            reminderCal.setTimeInMillis(reminder.getReminderDateInMillis());
                        // The next alarm is today at the reminder's hour and minute with seconds
                        // cleared, then moved forward. For example, a 09:30 daily reminder firing
                        // at 09:30:12 on the 3rd is rescheduled for 09:30:00 on the 4th.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.set(Calendar.HOUR_OF_DAY, reminderCal.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, reminderCal.get(Calendar.MINUTE));
                        String repeatActionValue = intent.getStringExtra("notes.reminderRepeatAction");

                        // A missing or non-numeric repeat action makes parseInt throw
                        // NumberFormatException, and the catch below then skips rescheduling.
                        RepeatAction action1 = RepeatAction.repeatActionFromInt(Integer.parseInt(repeatActionValue));
                        switch (action1) {
                            case Daily:
                            // WorkingDay advances one day like Daily. Whether a given firing
                            // notifies is decided by the eligibility check, which receives the
                            // repeat action.
                            case WorkingDay:
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                break;

                            case Weekly:
                                cal.add(Calendar.DAY_OF_MONTH, 7);
                                break;

                            case Monthly:
                                cal.add(Calendar.MONTH, 1);
                                break;

                            case Annually:
                                cal.add(Calendar.YEAR, 1);
                                break;

                            // Other actions leave the date unchanged, so the alarm is set for
                            // today at the reminder's time.
                            default:
                                break;
                        }

                        // The original extras are copied, including the note action string, so the
                        // next firing reaches this same note branch.
                        Intent pendingIntent = new Intent(context, ReminderReceiver.class);
                        pendingIntent.putExtra("notes.remindertitle", title);
                        pendingIntent.putExtra("notes.remindermessageid", reminderId);
                        pendingIntent.putExtra("notes.reminderAction", action);
                        pendingIntent.putExtra("notes.reminderDescription", description);
                        pendingIntent.putExtra("notes.reminderDate", rDate);
                        pendingIntent.putExtra("notes.reminderRepeat", repeat);
                        pendingIntent.putExtra("notes.reminderRepeatAction", repeatActionValue);
                        pendingIntent.putExtra("notes.remindertaskid", taskId);
                        pendingIntent.putExtra("notes.remindertasksource", source);
                        pendingIntent.putExtra("notes.reminderlocaltaskid", localTaskId);
                        // The same request code and target class let FLAG_UPDATE_CURRENT replace
                        // any pending alarm for this reminder id instead of adding a second one.
                        int requestCode = reminderId.hashCode();
                        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, pendingIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // On Android 6 and above, setExactAndAllowWhileIdle lets the alarm fire
                        // while the device is in Doze idle.
                        if (Util.isAndroid6AndAbove()) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
                        } else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
                        }
                    } catch (NumberFormatException e) {
                        // invalid repeat action, nothing to schedule
                    }
                }, 0);
            }
        }else{ //Tasks
            String sourceOriginal = source;
            String taskSubject = title;
            long taskSelectedId = taskId;
            // The alert id is the second part only when the reminder id splits into exactly two
            // parts. For example, "12_5" gives "5", while "12" or "1_2_3" give "".
            String[] ids = reminderId.split("_");
            String taskAlertId = ids.length == 2 ? ids[1] : "";
            int smallIcon = R.drawable.icon_notify;
            String appName;
            // An empty source selects the task reminder title, and any other source selects the
            // meeting title. The source extra must not be null.
            if(source.equals("")){
                appName = context.getResources().getString(R.string.messenger_task_reminder);
            }else{
                appName = context.getResources().getString(R.string.messenger_meeting_reminder);
            }
            // With no event date, the eligibility check is skipped and the notification always
            // shows.
            long taskDate = intent.getLongExtra("notes.reminderEventDate", 0);
            String repeat = intent.getStringExtra("notes.reminderRepeatAction");
            // For tasks, the repeat action extra alone marks a repeat. A null or empty value means
            // a one-time reminder.
            boolean isRepeat = repeat != null && !repeat.isEmpty();
            String repeatAction = repeat;
            Util.postRunnable(() -> {
                boolean eligible = true;
                if(taskDate != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(taskDate);
                    if (isRepeat) {
                        // The repeat mode is fixed to "1", and the task's event date is passed
                        // instead of the current time.
                        eligible = Reminder.isEligibleToNotify("1", repeatAction, calendar);
                    }
                }
                if (eligible) OutputTaskNotification.Companion.getInstance().notifyReminder(taskSubject, appName, reminderId,localTaskId, source, taskId, smallIcon, taskAlertId);
            },0);

            if(isRepeat){
                // Register the next occurrence of the repeating task reminder
                Util.postRunnable(() -> {
                    // Unlike notes, the next task reminder keeps the current time of day, with
                    // seconds cleared, and moves it forward by the interval.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // "0" and "4" add a day, "1" a week, "2" a month and "3" a year. Any other
                    // value returns without registering a next reminder.
                    switch (repeatAction) {
                        case "0":
                        case "4":
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                            break;
                        case "1":
                            cal.add(Calendar.DAY_OF_MONTH, 7);
                            break;
                        case "2":
                            cal.add(Calendar.MONTH, 1);
                            break;
                        case "3":
                            cal.add(Calendar.YEAR, 1);
                            break;
                        default:
                            return;
                    }

                    Task task = OutputTask.Companion.getInstance().getTask(taskSelectedId, sourceOriginal, taskAlertId);
                    // The task's percentage_complete is read as a TaskRemind value, and its
                    // minutes are added to the next time. The task must exist, because it is
                    // dereferenced directly.
                    cal.add(Calendar.MINUTE,TaskRemind.Companion.enumFromValue(task.getPercentage_complete()).minutes());
                    // The computed time is passed twice, along with the original reminder id and
                    // repeat action.
                    new DataProvider().registerRemindMe(taskSelectedId,cal.getTime(), taskSubject, appName, sourceOriginal, reminderId, repeat, cal.getTime());
                },0L);
            }
        }
    }

    /**
     * On a new thread, looks up the active reminder for the id and calls autoDeleteReminder on it.
     * The lookup must return a reminder, because the result is used without a null check.
     */
    private void deleteReminder(final MyApplication app, final String reminderid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
                Reminder reminder = dbAdapter.getActiveReminder(reminderid);
                reminder.autoDeleteReminder();

            }
        }).start();
    }

    /**
     * Appends the id to a JSON array kept as a string in the preference
     * pref_remind_user_reminderId. An empty preference starts a new array, and a duplicate id is
     * appended again; for example, ["a"] plus "b" is stored as ["a","b"].
     */
    private void saveReminderId(String reminderID) {
        MyApplication app = MyApplication.appInstance;
        String remindingReminderID = app.valueForKeyFromPreference("pref_remind_user_reminderId", "");
        JSONArray reminderIDS = null;
        try {
            if (remindingReminderID.isEmpty()) {
                reminderIDS = new JSONArray();
            } else {
                reminderIDS = new JSONArray(remindingReminderID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reminderIDS.put(reminderID);
        app.saveToPreference("pref_remind_user_reminderId", reminderIDS.toString());
    }

    private void notifyReminder(String title, String reminderId) {
        DataBaseAdapter dbAdapater = MyApplication.appInstance.getDataBaseAdapter();
        Cursor cursor = dbAdapater.getEntrySharedUsers(reminderId);
        // An empty cursor shows nothing. The loop stops at the first row for the current user that
        // is marked read.
        if (cursor.moveToFirst()) {
            do {
                SharedUser user = new SharedUser(cursor);
                if (user.userId.equals(dbAdapater.myuserid)) {
                    // An unread entry for the current user shows nothing, and the loop goes on
                    // with the remaining rows.
                    boolean read = user.isRead();
                    if (read) {
                        OutputNotification.getInstance().notifyReminder(title, OutputNotification.OUTPUT_MESSENGER_REMINDER, reminderId);
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed on every path that leaves the loop normally.
        cursor.close();
    }
}
