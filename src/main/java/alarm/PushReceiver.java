/*
 * Starts the app's output service on a broadcast, but only while no sign-in is in progress, that
 * is, while process_signin is null. If a push was already flagged, it starts the service right
 * away. Otherwise it first requires that the user is not signed out and that an internet
 * connection exists.
 */
package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import database.DataBaseAdapter;

import network.ConnectionDetector;

import privalia.outputmessenger.MyApplication;

public class PushReceiver extends BroadcastReceiver {

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    public PushReceiver(){

    }
    @Override
    public void onReceive(Context context, Intent arg1) {
      app = (MyApplication) context.getApplicationContext();
      dbAdapter = app.getDataBaseAdapter();
      if(app.process_signin == null) {
          if (app.isPushFired()) {
              signin();
          }
          else if (!dbAdapter.isSignedOut() && ConnectionDetector.isConnectingToInternet(context)) {
              // Because the flag is set first, later broadcasts skip the sign-out and connectivity
              // checks.
              app.setPushFired(true);
              signin();
          }
      }
        
    }

    private void signin() {
        app.startOutputService();
    }
}
