/*
 * Reacts to connectivity broadcasts by comparing the Wi-Fi and mobile states, then starts or stops
 * the chat service. initialize creates one instance and getInstance returns it. An activity must
 * register that instance with registerNetworkMonitor and later unregister it. The static
 * networkState records the last decision, so repeated connected broadcasts start the service only
 * once. Both paths also update ConnectionDetector.networkstate, and both skip the service work
 * when the database adapter reports a sign-out or its exit flag is set.
 */
package network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import database.DataBaseAdapter;

import org.jivesoftware.smack.ReconnectionManager;

import privalia.outputmessenger.MyApplication;

import xmpp.OutputMessengerChatService;

@Deprecated
public class Netwatcher extends BroadcastReceiver{
		
	/**
	 * Holds the single instance; it stays null until initialize runs, so getInstance returns null
	 * before that.
	 */
	private static Netwatcher netwatcher=null;
	private MyApplication myApplication;
	
	/**
	 * Shared by all instances; it is CONNECTED after a start and NO_NETWORK after a stop or on
	 * registration.
	 */
	public static NetworkState networkState=NetworkState.NO_NETWORK;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent == null)
			{
				return;
			}
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     
		
		NetworkInfo wifiInfo= cm.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobileInfo= cm.getNetworkInfo    (ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifi= (wifiInfo == null) ? null : wifiInfo.getState();
	    NetworkInfo.State mobile= (mobileInfo == null) ? null : mobileInfo.getState();
	     
	     
		// Starts here only when Wi-Fi is down and mobile is up, e.g. wifi DISCONNECTED and mobile
		// CONNECTED. If either NetworkInfo is null and Wi-Fi is not connected, no branch matches
		// and nothing changes.
		if ((wifi != null) && (mobile!=null) &&(NetworkInfo.State.CONNECTED != wifi) && (NetworkInfo.State.CONNECTED == mobile))
		{
			
			startService(context);
			
		} 
		else if ((wifi != null) && (mobile!=null) && (NetworkInfo.State.CONNECTED != wifi) && (NetworkInfo.State.CONNECTED != mobile))
		{
			
			stopService(context);
			
		}
		else if ((wifi != null) && (NetworkInfo.State.CONNECTED == wifi))
		{
			startService(context);
		}
	}
	
	public static void initialize(MyApplication myApplication)
	{
		// Later calls keep the first instance and ignore their argument.
		if(netwatcher==null)
		{
			netwatcher= new Netwatcher(myApplication);	
		}
	}

	public Netwatcher(MyApplication myApplication)
	{
		this.myApplication=myApplication;
	}
	
	public static Netwatcher getInstance()
	{
		return netwatcher;
	}
	
	public void registerNetworkMonitor(Activity act)
    {
		// Resetting the state first lets the next connected broadcast start the service, even if
		// the state was CONNECTED before.
		networkState=NetworkState.NO_NETWORK;
	    IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        act.registerReceiver(this, filter);
    }
	
	public void unregisterNetworkMonitor(Activity act)
    {
		try
		{
			// Unregistering a receiver that is not registered throws; the exception is ignored, so
			// this call can be repeated.
			act.unregisterReceiver(this);
		}catch(Exception e)
		{}
    }

	private void startService(Context context)
	{
		
		// This guard makes start idempotent: two connected broadcasts in a row start the service
		// only once, until stopService resets the state.
		if(networkState!=NetworkState.CONNECTED)
		{
			DataBaseAdapter dataBaseAdapter = ((MyApplication) context.getApplicationContext()).getDataBaseAdapter();
			
			// The state becomes CONNECTED even when the user is signed out, so later connected
			// broadcasts start nothing until a stop happens.
			networkState=NetworkState.CONNECTED;
			ConnectionDetector.networkstate=NetworkState.NETWORK;
			if( !dataBaseAdapter.isSignedOut())
			{ 
				if(dataBaseAdapter.exit)
					return;
				else
				{
					Log.v("Netwatcher", "Netwatcher start service");
					Toast.makeText(context, "Netwatcher Start Service",Toast.LENGTH_SHORT).show();
					context.startService(new Intent(context,OutputMessengerChatService.class));
				}
			}
		}
	}

	private void stopService(Context context)
	{
		MyApplication myApplication=(MyApplication) context.getApplicationContext();
		DataBaseAdapter dataBaseAdapter=myApplication.getDataBaseAdapter();
		networkState=NetworkState.NO_NETWORK;
		ConnectionDetector.networkstate=NetworkState.NO_NETWORK;
		// The broadcast goes out before the sign-out checks, so listeners learn of the loss even
		// when the user is signed out.
		myApplication.sendBroadcast(new Intent("NetworkStatus"));
		
		if(!dataBaseAdapter.isSignedOut())
		{
			if(dataBaseAdapter.exit )
			{
				return;
			}
			else
			{
				// Teardown runs only when the service is running, and it halts reconnection
				// attempts before disconnecting.
				if( myApplication.isServiceRunning())
				{
					Log.v("Netwatcher", "Netwatcher stop service");
					ReconnectionManager.stop();
					myApplication.disconnect();
					myApplication.cancelIdleTimer();
				}
					
			}
		}		
	}
}
