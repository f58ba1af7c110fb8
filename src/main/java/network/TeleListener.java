/*
 * Tracks the mobile data network type, starting from the type read at construction. When the type
 * changes from EDGE to HSDPA, LTE or HSPA+ while the client is authenticated, it requests message
 * status. It then syncs messages and room logs on a new thread. A switch to EDGE disables
 * last-message-id updates.
 */
package network;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Iterator;

import privalia.outputmessenger.MyApplication;

public class TeleListener extends PhoneStateListener {
	private MyApplication app;
	private int type;
	private Intent intent = null;

	public TeleListener(MyApplication app) {
		this.app = app;
		intent = new Intent();
		TelephonyManager tele = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		type = tele.getNetworkType();
	}
	
	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		super.onDataConnectionStateChanged(state,networkType);
		if(type != networkType) {
			try {
				// Upgrading from EDGE to a faster network: resync messages and room logs
				if((networkType == TelephonyManager.NETWORK_TYPE_HSDPA 
						|| networkType == TelephonyManager.NETWORK_TYPE_LTE 
						|| networkType == TelephonyManager.NETWORK_TYPE_HSPAP) 
						&& type == TelephonyManager.NETWORK_TYPE_EDGE
						&& app.client != null
						&& app.client.getConnection().isAuthenticated()){
					app.clearRequestedStatusChatid();
					// The broadcast is sent only when an active member is set.
					if(!app.getActiveMemeber().equals("")){
						intent.setAction("Request Message Status");
						app.sendBroadcast(intent);
					}
					new Thread() {
						@Override
						public void run() {
							app.syncMessages();
							Iterator<String> iterator = app.rooms.keySet().iterator();
							// A failed log request for one room does not stop the loop over the
							// remaining rooms.
							while (iterator.hasNext())
							{
								try {
									app.requestRoomLog(iterator.next());
								} catch(Exception e) { }
							}
						}
					}.start();
				} else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE){
					app.setEnableUpdateLastMessageid(false);
				}
			} catch (Exception e) {
				// Any failure in the upgrade path re-enables last-message-id updates.
				app.setEnableUpdateLastMessageid(true);
			}
			// Updated even after a failure, so the same type does not trigger this handling again.
			type = networkType;
		}
	}
}
