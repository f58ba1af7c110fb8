/*
 * Watches connectivity broadcasts on the application context from construction until
 * stopMonitorNetwork. Losing connectivity sets the reader's forceStop flag and halts reconnection.
 * Regaining it clears the flag and, only on the change from no network, acts in one of two ways.
 * It forces an in-progress reconnection to connect, or it starts the chat service when the user is
 * neither signed out nor exiting.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import database.DataBaseAdapter;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.util.ObservableReader;

import privalia.outputmessenger.MyApplication;

import xmpp.OutputMessengerChatService;

public class NetworkMonitor
{
	private MyApplication app = null;
	private IntentFilter filter = null;
	private NetworkState networkstate;
	
	public NetworkMonitor(MyApplication myapplication)
	{
		app = myapplication;
	    filter = new IntentFilter();
	    networkstate = NetworkState.NO_NETWORK;
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        
        // The receiver field is initialised before the constructor body runs, so it is non-null
        // here.
        app.registerReceiver(this.receiver, filter);
	}
	
	private BroadcastReceiver receiver  = new BroadcastReceiver(){

		MyApplication appContext = null;
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Defaults to false, so a broadcast without this extra counts as connected.
			boolean noconnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
			appContext = (MyApplication) context.getApplicationContext();
			if(noconnectivity)
			{
				ObservableReader.forceStop = true;
				ReconnectionManager.stop();
				networkstate = NetworkState.NO_NETWORK;
				return;
			}
			else 
			{
				ObservableReader.forceStop = false;
				// Only the first connected broadcast after a loss acts; later ones just clear
				// forceStop.
				if(networkstate == NetworkState.NO_NETWORK)
				{
					networkstate = NetworkState.NETWORK;
	
					if (ReconnectionManager.reconnecting)
					{
						try
						{
							// Any failure here, such as a missing client, is ignored.
							appContext.client.getConnection().setForceConnect(true);
						}
						catch(Exception e){}
						
					}else
					{
						DataBaseAdapter dbAdapter = appContext.getDataBaseAdapter();
						if (dbAdapter.isSignedOut() || dbAdapter.exit)
						{
							return;
						}
						else
						{
							try
							{
								OutputMessengerChatService.startChatService(appContext);
							}catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}

		}
			
	};
	
	public void stopMonitorNetwork()
	{
		app.unregisterReceiver(this.receiver);
	}

}
