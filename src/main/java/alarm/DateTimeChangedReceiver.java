/*
 * Rebuilds the app's alarms through StartUpEvent.resetAlarmsAfterValidate on every broadcast it
 * gets, without checking the intent's action.
 */
package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import onboot.StartUpEvent;

import privalia.outputmessenger.MyApplication;

public class DateTimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication app=(MyApplication) context.getApplicationContext();
        new StartUpEvent(app).resetAlarmsAfterValidate();
    }
}
