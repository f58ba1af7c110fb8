/*
 * Listens for broadcasts and, when the action is screen-on (compared ignoring case), resets the
 * timing kept by NotificationSetting; other actions are ignored.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationSetting;

public class ScreenReceiver extends BroadcastReceiver {
    private String action = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        if (action.equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
            NotificationSetting.resetTime();
        }
    }
}
