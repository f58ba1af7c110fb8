package com.privalia.srimaxutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches connectivity broadcasts from the moment it is built and reports each change to its
 * listener: true when the device has lost connectivity, false when a connection is present.
 * It stands apart from network.NetworkMonitor, which drives the messenger's own reconnection.
 */
public class NetworkMonitor {

    public enum InterNetworkState {
        INTERNET, NO_INTERNET
    }

    public interface NetworkMonitorInterface {
        void connectionChanged(Context context, boolean noConnectivity);
    }

    private final NetworkMonitorInterface listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.connectionChanged(context, intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    };

    public NetworkMonitor(Context context, NetworkMonitorInterface listener) {
        this.listener = listener;
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
