package onboot;

import android.database.Cursor;

import com.privalia.srimaxutility.Util;

import database.DataBaseAdapter;

import notes.Reminder;

import privalia.outputmessenger.MyApplication;

/**
 * Sets again the alarms of the stored reminders, which the system drops on sign-in of a new
 * session, on reboot and when the clock or time zone changes.
 */
public class StartUpEvent {
    private final MyApplication app;

    public StartUpEvent(MyApplication app) {
        this.app = app;
    }

    public void resetAlarms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
                Cursor cursor = dbAdapter.getAllActiveReminder();
                if (cursor.moveToFirst()) {
                    do {
                        new Reminder(app, cursor).registerReminder();
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }).start();
    }

    /** Only when the user is signed in and exact alarms may be set. */
    public void resetAlarmsAfterValidate() {
        if (!app.getDataBaseAdapter().isSignedOut() && Util.canScheduleAlarm(app)) {
            resetAlarms();
        }
    }
}
