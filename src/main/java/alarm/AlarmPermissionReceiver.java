/*
 * Reacts only to the exact-alarm permission state broadcast. When AlarmManager then reports that
 * exact alarms can be scheduled, it builds a StartUpEvent on the application object and calls
 * resetAlarmsAfterValidate. Any other action, or a state where exact alarms are still not allowed,
 * does nothing.
 */
package alarm;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import onboot.StartUpEvent;

import privalia.outputmessenger.MyApplication;

/**
 * Listens for changes of the exact alarm scheduling permission
 * and resets the alarms once exact alarms can be scheduled.
 */
public class AlarmPermissionReceiver extends BroadcastReceiver {
    /**
     * Overwritten with the action of each received intent.
     */
    private String action;
    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        switch (action) {
            case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager.canScheduleExactAlarms()) {
                    MyApplication app=(MyApplication) context.getApplicationContext();
                    new StartUpEvent(app).resetAlarmsAfterValidate();
                }
                break;
        }
    }
}
