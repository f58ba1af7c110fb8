/*
 * Keeps one shared instance that connects the desk library to an Android Context. initialize
 * creates it, and init sets up the service intent, network monitor, database, loaders and a
 * private preferences file, so getInstance returns null until initialize has run. signin builds a
 * ClientConfig from stored Settings plus profile values, which are fetched by reflection from the
 * class named through setDataProvider, and passes it to DeskLogin. Shutdown, data wipes and state
 * changes reach listeners as broadcasts. Ticket status counts and command states live in maps
 * guarded by the instance lock.
 */
package com.privalia.outputdesklib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import client.ClientConfig;
import client.ReaderWrapper;
import client.TcpClient;

import com.privalia.outputdesklib.common.CommandState;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Settings;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.desknotification.OutputDeskNotification;
import com.privalia.outputdesklib.gui.NetworkStatusView;
import com.privalia.outputdesklib.loader.ImageLoader;
import com.privalia.outputdesklib.loader.ImageProgressLoader;
import com.privalia.outputdesklib.loader.ProfileImageLoader;
import com.privalia.outputdesklib.model.CannedResponse;
import com.privalia.outputdesklib.model.contact.TicketStatus;
import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.outputdesklib.util.DeskBitmapUtil;
import com.privalia.srimaxutility.NetworkMonitor;
import com.privalia.srimaxutility.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class OutputDesk implements NetworkMonitor.NetworkMonitorInterface
{
	/**
	 * Copied into the login config by signin; it is public and mutable, so a change affects only
	 * later sign-ins.
	 */
	public static int PORT_NO = 8089;
	public static int PORT_ATTACHEMNT = 88;
	/**
	 * When non-empty, getAttachmentUrl returns it unchanged and the client host and
	 * PORT_ATTACHEMNT are not used.
	 */
	public static String BASE_ATTACHMENT_URL = "";
	public static final int LOADINGVIEW_TIMEOUT = 2000;

	/**
	 * Each initialize call replaces this, dropping all state held by the previous instance.
	 */
	private static OutputDesk deskInstance;

	private Context myContext = null;
	private Intent intent_service = null;

	/**
	 * When true, autoStartDesk returns without starting anything.
	 */
	private boolean SRP = false;
	/**
	 * Never assigned in this class; isOperator treats null as operator, while the URL getters
	 * dereference it directly.
	 */
	public TcpClient tcpClient = null;
	public DeskLogin deskLogin = null;
	private NetworkMonitor networkMonitor = null;
	private NetworkMonitor.InterNetworkState interNetworkState = null;
	private Ticket activeTicket = null;
	private boolean isAppOpen = false;
	private boolean isAddedToMessenger = false;
	private String title_text = "Output Desk";
	/**
	 * Ticket count per status name, read and written only under the instance lock.
	 */
	private HashMap<String, Integer> ticketstatus_count = null;
	private SharedPreferences preferences = null;
	/**
	 * Maps a command id to the ordinal of its CommandState; ids that are absent read as 0.
	 */
	private SparseIntArray activeCmds = null;
	private String oumClassName;
	/**
	 * Static, so it survives a re-initialization; updateNetworkState reads it.
	 */
	public static DeskLogin.Status deskStatus;

	private String receivedFilePath = null;

	public String myname = "";
	public String myEmail = "";
	public String filepath = "";
	public String filename = "";
	public String user_id = "";
	public String token = "";

	public String signature = "";

	private HashMap<String, TicketStatus> mapStatus = null;


	public static void initialize(Context context)
	{
		deskInstance = new OutputDesk();
		deskInstance.init(context);
	}

	/**
	 * The flag is set after init, so anything triggered during init sees the default false.
	 */
	public static void initialize(Context context, boolean isAddedToMessenger)
	{
		deskInstance = new OutputDesk();
		deskInstance.init(context);
		deskInstance.isAddedToMessenger = isAddedToMessenger;

	}

	public static OutputDesk getInstance()
	{
		return deskInstance;
	}
	/**
	 * Must run before any method that uses preferences, activeCmds, the status map or the database
	 * adapter, since these are only created here.
	 */
	public void init(Context context)
	{
		myContext = context;
		intent_service = new Intent(myContext, OutputDeskService.class);
		networkMonitor = new NetworkMonitor(context, this);
		activeCmds = new SparseIntArray();
		

		DatabaseAdapter.initialize(myContext);
		OutputDeskHandler.initialize(myContext);
		ImageLoader.initialize(myContext);
		ImageProgressLoader.initialize(myContext);
		ProfileImageLoader.initialize(myContext, "Desk_ProfileImages");
		DeskBitmapUtil.initialize(myContext);

		ticketstatus_count = new HashMap<String, Integer>();
		preferences = myContext.getSharedPreferences("OutputGalveLia", Context.MODE_PRIVATE);
		OutputDeskNotification.initialize(context);
	}

	public void setSrp(boolean srp)
	{
		SRP = srp;
	}

	/**
	 * The notification and, optionally, the stored password are cleared on the caller's thread.
	 * Client shutdown and the data wipe run on a new thread, and the service stop is requested
	 * right after that thread starts, without waiting for it.
	 */
	public void shutdownDesk(boolean clearPassword)
	{
		OutputDeskNotification.getInstance().clearNotification();
		if(clearPassword)
		{
			getDeskSettings().clearPassword();
		}
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Reconnection is turned off before shutdown. Any exception, including a null
					// client, is swallowed so clearData still runs.
					tcpClient.setReconnectionAllowed(false);
					tcpClient.shutdown();
				}catch (Exception e){}

				clearData();
				deskLogin = null;
			}
		};
		t.start();
		stopOutputDeskService();
	}

	/**
	 * Stops only the connection; data, service and deskLogin are left as they are.
	 */
	public void shutdownDesk()
	{

		try
		{
			tcpClient.setReconnectionAllowed(false);
			tcpClient.shutdown();
		}catch (Exception e){}

	}

	/**
	 * Each wipe is followed by its broadcast so ticket lists and counters refresh from the emptied
	 * state.
	 */
	public void clearData()
	{
		DatabaseAdapter.getInstance().deleteAll();
		sendBroadCast("desk_refresh_tikcetlist");
		clearStatusCount();
		sendBroadCast("desk_ticket_count");
		CannedResponse.removeAll();
	}

	public Context getMyContext()
	{
		return myContext;
	}

	public Settings getDeskSettings()
	{
		return DatabaseAdapter.getInstance().settings;
	}

	/**
	 * Password may be empty here; autoStartDesk only lets that case through when the internal
	 * ticketing system is enabled.
	 */
	public void signin()
	{
		Settings settings = DatabaseAdapter.getInstance().settings;

		ClientConfig config = createDefaultConfig();
		config.host = settings.host;
		config.username = settings.username;
		config.password = settings.password;
		config.portno = PORT_NO;

		deskLogin = new DeskLogin(config, true);
		deskLogin.startExecution();
	}

	/**
	 * Each profile field falls back to an empty string if the reflective lookup fails.
	 */
	public ClientConfig createDefaultConfig()
	{
		ClientConfig config = new ClientConfig();
		config.displayname = getMyDisplayName();
		config.email = getEmailAddress();
		config.mobileno = getPhoneNo();
		config.company = getCompanyName();
		config.interalTicketingSystem = DeskApi.API_INTERNALTICKETINGSYSTEM;
		return config;
	}

	/**
	 * The desk_bind_service broadcast is sent after the start request so listeners can bind to the
	 * service.
	 */
	public void startOutputDeskService()
	{
		myContext.startService(intent_service);
		Intent intent = new Intent();
		intent.setAction("desk_bind_service");
		myContext.sendBroadcast(intent);
	}

	/**
	 * A failed stop is ignored so the unbind broadcast is still sent.
	 */
	public void stopOutputDeskService()
	{
		try
		{
			myContext.stopService(intent_service);
		}catch (Exception e){}
		Intent intent = new Intent();
		intent.setAction("desk_unbind_service");
		myContext.sendBroadcast(intent);
	}

	public void sendBroadCast(String action)
	{
		myContext.sendBroadcast(new Intent(action));
	}

	public void sendBroadCast (Intent intent) {
		myContext.sendBroadcast(intent);
	}

	/**
	 * Receivers read the ticket id under the extra key given here.
	 */
	public void sendRefreshTicketMessage(String ticketId, String action)
	{
		Intent intent = new Intent(action);
		intent.putExtra("com.privalia.outputdesklib.ticketid", ticketId);
		sendBroadCast(intent);
	}

	public NetworkMonitor.InterNetworkState getInterNetworkState()
	{
		return interNetworkState;
	}

	/**
	 * A true value sets NO_INTERNET and raises ReaderWrapper.forcestop. A false value lowers the
	 * flag and turns NO_INTERNET into INTERNET; a state that is still null stays null.
	 */
	@Override
	public void connectionChanged(Context context, boolean value)
	{
		Log.v("Connection Changed", "Network connectivity value " + value);
		if(value)
		{
			interNetworkState = NetworkMonitor.InterNetworkState.NO_INTERNET;
			ReaderWrapper.forcestop = true;
		}
		else
		{
			ReaderWrapper.forcestop = false;
			if(interNetworkState == NetworkMonitor.InterNetworkState.NO_INTERNET)
				interNetworkState = NetworkMonitor.InterNetworkState.INTERNET;
		}
	}

	public boolean isAddedToMessenger()
	{
		return isAddedToMessenger;
	}

	public synchronized void updateStatusCount(String status, int count)
	{
		ticketstatus_count.put(status, new Integer(count));
	}

	/**
	 * A status with no entry counts as 0.
	 */
	public int getStatusCount(String status)
	{
		int count = 0;
		synchronized(this)
		{
			Integer value = ticketstatus_count.get(status);
			if(value == null)
				return 0;
			count = value.intValue();
		}
		return count;
	}

	public synchronized void clearStatusCount()
	{
		ticketstatus_count.clear();
	}

	/**
	 * Example: with open=3 and closed=5, moving a ticket from open to closed stores open=2 and
	 * closed=6, while a status that was never counted drops to -1. The lock is taken per call, not
	 * across the whole move.
	 */
	public void changeStatusCount(String lastStatus, String newStatus)
	{
		int lastStatusCount = getStatusCount(lastStatus) - 1;
		int newStatusCount = getStatusCount(newStatus) + 1;

		updateStatusCount(lastStatus, lastStatusCount);
		updateStatusCount(newStatus, newStatusCount);
		sendBroadCast("desk_ticket_count");
	}

	/**
	 * Writes a fixed page into the files directory; getPathHtml builds the same path string, so
	 * both must change together. IOExceptions are ignored.
	 */
	public void writeHtmlString()
	{
		String htmlstring = "<!DOCTYPE html><html><body style = \"text-align:center\"><img src=" +
				"\"https://vignette.wikia.nocookie.net/dragonball/images/9/9c/Jiren.png/revision/latest?cb=20170417103259\" " +
				"alt=\"pageNo\" height=\"100%\" width=\"100%\"></body></html>";

		String filename = "my.html";
		String FILENAME = myContext.getFilesDir() + filename;
		try
		{
			File file = new File(FILENAME);
			if (!file.exists())
			{
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(htmlstring);
			bw.close();
			fw.close();

		} catch (IOException e)
		{
		}
	}

	public String getPathHtml()
	{
		return myContext.getFilesDir()+"my.html";
	}

	@Deprecated
	public String getApiUrl()
	{
		ClientConfig config = tcpClient.getClientConfig();
		return "https://" + config.host + ":" + config.portno;
	}

	/**
	 * With no override, the URL is the https scheme, the client host and PORT_ATTACHEMNT, which
	 * needs tcpClient to be set.
	 */
	public String getAttachmentUrl()
	{
		String url = OutputDesk.BASE_ATTACHMENT_URL;
		if(url.isEmpty())
		{
			ClientConfig config = tcpClient.getClientConfig();
			url = "https://" + config.host + ":" + PORT_ATTACHEMNT;
		}
		return url;
	}

	/**
	 * The path is appended as given, so it must supply its own leading separator.
	 */
	public String getUrl(String url)
	{
		return getAttachmentUrl() + url;
	}

	/**
	 * With no stored path, this returns the public Downloads directory, creating it if it is
	 * absent.
	 */
	public String getReceivedFilePath() {
		String path = receivedFilePath;
		if (path == null) {
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (!folder.exists())
				folder.mkdirs();
			path = folder.getAbsolutePath();
		}
		return path;
	}


	public String getTitle_text()
	{
		return title_text;
	}

	public void setActiveTicket(Ticket ticket)
	{
		activeTicket = ticket;
	}

	public Ticket getActiveTicket()
	{
		return activeTicket;
	}

	/**
	 * False when no ticket is active; otherwise the active ticket's id must be non-null.
	 */
	public boolean isActiveTicket(String ticketId)
	{
		return activeTicket != null && activeTicket.ticket_id.equals(ticketId);
	}

	/**
	 * The status is stored statically before the broadcast so receivers read the new value.
	 */
	public void setDeskStatus(DeskLogin.Status status)
	{
		deskStatus = status;
		myContext.sendBroadcast(new Intent("desk_broadcast_networkstatus"));
	}

	public void setApplicationOpen(boolean state)
	{
		isAppOpen = state;
	}

	public boolean isApplicationOpen()
	{
		return isAppOpen;
	}

	/**
	 * Unread state is signalled only by the presence of the extra; a zero count sends the intent
	 * without it.
	 */
	public void updateDeskTabUnreadIndicator()
	{
		Intent intent = new Intent("desk_bradcast_notify_desk_unread");
		if(DatabaseAdapter.getInstance().getCountUnseenTicket("O") != 0)
		{
			intent.putExtra("privalia.outputmessenger.deskunread", true);
		}
		myContext.sendBroadcast(intent);
	}

	/**
	 * Done leaves the view untouched. TicketsLoaded updates the text and colour and then hides the
	 * view; every other status shows it.
	 */
	public void updateNetworkState(NetworkStatusView networkView)
	{
		if(deskStatus == DeskLogin.Status.Done)
			return;

		networkView.setNetworkInfo(DeskLogin.Status.stringFromStatus(deskStatus));
		networkView.changeColorForState(deskStatus);

		if(deskStatus == DeskLogin.Status.TicketsLoaded)
		{
			networkView.changeVisibility(View.GONE);
		}
		else
		{
			networkView.changeVisibility(View.VISIBLE);
		}
	}

	public void saveFilter(String filter)
	{
		saveToPreference("desk_pref_filter", filter);
	}

	public String getFilter()
	{
		return getStringFromPref("desk_pref_filter");
	}

	public String getStringFromPref(String key)
	{
		return preferences.getString(key, "");
	}

	/**
	 * commit writes synchronously, so the caller blocks until the value is stored.
	 */
	public void saveToPreference(String key, String value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void saveToPreference(String key, int value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void saveToPreference(String key, boolean value)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}

	/**
	 * The second argument is the default returned when the key is absent.
	 */
	public int getIntFromPref(String key, int value)
	{
		return preferences.getInt(key, value);
	}

	public boolean getBoolFromPref(String key, boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}

	public synchronized void removePreference(String key)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public void saveDetailExpanded(boolean state)
	{
		saveToPreference("desk_pref_detail_expanded", state);
	}

	public boolean isDetailExpanded()
	{
		return getBoolFromPref("desk_pref_detail_expanded", false);
	}

	/**
	 * Stores the state's ordinal, so reordering CommandState changes the meaning of stored values.
	 */
	public synchronized void addToActiveCmds(int cmdId, CommandState state)
	{
		activeCmds.put(cmdId, state.ordinal());
		activeCmds.get(4);
	}

	/**
	 * Returns 0 for unknown ids, the same value as the first CommandState constant.
	 */
	public synchronized int isCommandActive(int cmdId)
	{
		return activeCmds.get(cmdId);
	}

	public synchronized void removeCommand(int cmdid)
	{
		activeCmds.delete(cmdid);
	}

	public synchronized void clearAllActiveCommands()
	{
		activeCmds.clear();
	}

	/**
	 * Does nothing when SRP is set or the service already runs. Otherwise it starts when a
	 * password is stored, or when the internal ticketing system is enabled without one.
	 */
	public void autoStartDesk()
	{
		if(SRP || isServiceRunning())
			return;

		if(!DatabaseAdapter.getInstance().settings.password.isEmpty())
		{
			autoStart();
		}
		else
		{
			if(DeskApi.API_INTERNALTICKETINGSYSTEM)
			{
				autoStart();
			}
		}
	}

	/**
	 * Android 8 and above take the foreground start path; on older versions a failed start is
	 * printed and ignored.
	 */
	private void autoStart()
	{
		if(Util.isAndroid8AndAbove())
			OutputDeskService.startOutputDeskForgroundService(myContext);
		else
		{
			try {
				OutputDeskService.startOutputDeskService(myContext);
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	public void stopDeskAndClear()
	{
		shutdownDesk(true);
	}

	/**
	 * Matches running services by this service's class name.
	 */
	public boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (OutputDeskService.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	public String getContactToken()
	{
		return getStringFromPref("desk_pref_contact_token");
	}

	public boolean isNightMode(Context context)
	{
		return context.getResources().getBoolean(R.bool.util_nightmode);
	}

	public void setDataProvider(String classname)
	{
		this.oumClassName = classname;
	}

	/**
	 * Each call loads the provider class, creates a new instance with its no-argument constructor
	 * and invokes the named no-argument method. Any failure, including an unset class name, yields
	 * an empty string; the other three lookups below follow the same pattern.
	 */
	private String getEmailAddress()
	{
		try
		{
			Class<?> c = Class.forName(oumClassName);
			Method method = c.getDeclaredMethod("getEmailAddress"); // By method name
			Object output = method.invoke(c.newInstance());
			return (String)output;
		}catch (Exception e){}
		return "";
	}

	private String getPhoneNo()
	{
		try
		{
			Class<?> c = Class.forName(oumClassName);
			Method method = c.getDeclaredMethod("getPhoneNo"); // By method name
			Object output = method.invoke(c.newInstance());
			return (String)output;
		}catch (Exception e){}
		return "";
	}

	private String getMyDisplayName()
	{
		try
		{
			Class<?> c = Class.forName(oumClassName);
			Method method = c.getDeclaredMethod("getMyDisplayName"); // By method name
			Object output = method.invoke(c.newInstance());
			return (String)output;
		}catch (Exception e){}
		return "";
	}

	private String getCompanyName()
	{
		try
		{
			Class<?> c = Class.forName(oumClassName);
			Method method = c.getDeclaredMethod("getCompanyName"); // By method name
			Object output = method.invoke(c.newInstance());
			return (String)output;
		}catch (Exception e){}
		return "";
	}

	/**
	 * With no client yet, the user is treated as an operator.
	 */
	public boolean isOperator()
	{
		if(tcpClient != null)
		{
			return tcpClient.isOperator();
		}
		return true;
	}

	public boolean isInternalTicketingSystemEnabled()
	{
		return DeskApi.API_INTERNALTICKETINGSYSTEM;
	}
}
