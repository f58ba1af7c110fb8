/*
 * On each alarm broadcast, fetches the database adapter from the application object and calls
 * deleteMessage with the current time in epoch milliseconds. Both fields are refilled on every
 * receive.
 */
package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;

public class AlarmReceiver extends BroadcastReceiver {

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    public AlarmReceiver(){

    }
    @Override
    public void onReceive(Context context, Intent arg1) {
      app = (MyApplication) context.getApplicationContext();
      dbAdapter = app.getDataBaseAdapter();
      dbAdapter.deleteMessage(System.currentTimeMillis());
    }
}
