package privalia.outputmessenger;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import chats.Announcement;
import chats.Chat;
import chats.GroupChat;
import chats.SingleChat;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.desknotification.OutputDeskNotification;
import com.privalia.srimaxutility.AccessStorageApi;
import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.emoji.Emojicon;
import com.privalia.srimaxutility.server.Version;

import database.DataBaseAdapter;

import emotion.People;

import folder.OUMFolder;

import general.BroadCastUtil;
import general.Download;
import general.Info;
import general.Media;
import general.RequestTimer;
import general.UserFormatUtils;

import hearbeat.HeartBeatTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import leave.LeaveWhen;

import manager.DownloadManager;

import network.ConnectionDetector;
import network.NetworkState;
import network.TeleListener;

import notification.OutputNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

import panel.MessageIndicator;
import panel.NetWorkStatusView;

import pushtimer.PushTimer;

import statustimer.StatusTimer;

import xmpp.AcknowledgedRoomMessageidListener;
import xmpp.DownloadHistory;
import xmpp.OutputMessengerChatService;
import xmpp.PluginListener;
import xmpp.RoomAvatar;
import xmpp.SCMessageHandler;
import xmpp.SigninProcess;
import xmpp.UserHandler;
import xmpp.XmppClient;
import xmpp.filetransfer.FileTransferMonitor;
import xmpp.filetransfer.IncomingFileTransferMonitor;
import xmpp.filetransfer.OutgoingFileTransferMonitor;
import xmpp.notes.NotesHandler;
import xmpp.vcard.UserPhotoVcard;

import audio.AudioPlayer;

/**
 * The application object of the messenger. It owns the database adapter, the XMPP client and the
 * sign-in thread, the open chats and rooms, the outgoing file queue, the avatar and thumbnail
 * caches and the preferences, and joins them to the chat service, the timers and the desk, drive
 * and task modules.
 * <p>
 * Sign-in: {@link #signIn()} starts a SigninProcess from the stored account (the login form starts
 * its own). The process builds the XmppClient and hands it over through {@link #addXmppClient};
 * on success (or at once for the automatic sign-in) it calls {@link #startOutputService()}, which
 * starts OutputMessengerChatService. Each time the service has an authenticated session it calls
 * {@link #sendDeviceId()}: the push token goes out, the plug-in list is asked for and the licence
 * check XmppClient.tag() runs. {@link #disconnect(boolean, boolean)} ends the session on sign-out
 * and exit.
 */
public class MyApplication extends StatusApplication {

    private static final String TAG = "MyApplication";

    public static MyApplication appInstance = null;

    /** Side of a cropped avatar in pixels. */
    public static final int CROPSIZE = 300;
    public static final int PENDINGINTENT_CODE = 1001;
    /** Marks an edited message; shown as an icon in the message list. */
    public static final String SYMBOL_EDIT = "\u270E";
    /** Marks a removed message; shown as an icon in the message list. */
    public static final String SYMBOL_DELETE = "\u2715";
    /** The rid value of a forwarded message. */
    public static final String SYMBOL_FORWARD = Info.SYMBOL_FORWARD;
    /** Pause before background work that should not compete with sign-in, in milliseconds. */
    public static long sleepInterval = 3000;

    private static final short REQUEST_FILE_CHOOSER = 101;
    private static final short REQUEST_MEDIA = 102;
    private static final short REQUEST_SCRIBBLEPAD = 103;

    /** Without a login for this many days, stored messages are dropped and fetched again. */
    private static final int LOGIN_INTERVAL_LIMIT_DAYS = 15;
    /** In the background (and unless "prevent auto disconnect" is set) the session ends after this. */
    private static final long IDLE_DISCONNECT_MS = 30 * 60 * 1000L;
    /** The crash/diagnostic log is started again once it grows past this size. */
    private static final long LOG_FILE_LIMIT = 512 * 1024L;

    private static final String PREF_HOSTS = "pref_hosts";
    private static final String PREF_DISPLAY_USERS_TAB = "pref_display_users_tab";
    private static final String PREF_BADGE_COUNT = "pref_badge_count";
    private static final String PREF_ACK_PREFIX = "pref_ack_";
    private static final String KEY_ACK_MESSAGEID = "privalia.outputmessenger.messageid";
    private static final String KEY_ACK_USERID = "privalia.outputmessenger.userid";
    private static final String FOLDER_PICTURES = "Pictures";
    private static final String FOLDER_SENT = "Sent";
    private static final String FOLDER_DOODLE = "Doodle";
    private static final String FOLDER_TEMP = "Temp";
    private static final String FOLDER_AVATARS = "avatars";
    private static final String LOG_FILE = "oum_log.txt";

    public XmppClient client = null;
    public SigninProcess process_signin = null;
    public UserHandler handler_user = null;
    public FileTransferManager filetransfermanager = null;
    public NotificationManager nmgr = null;

    /** Open chats (single chats, group chats, rooms, announcements) by chat id. Lock the map to iterate. */
    public final LinkedHashMap<String, Chat> chatusers = new LinkedHashMap<String, Chat>();
    /** Chats started by others before the user list was loaded; moved into chatusers once it is. */
    public final LinkedHashMap<String, Chat> offlinechatusers = new LinkedHashMap<String, Chat>();
    /** Presences that came before the user list; applied once it is loaded. */
    public final ArrayList<Presence> userpresence = new ArrayList<Presence>();
    /** Running file transfers by file hash. */
    public final HashMap<String, FileTransferMonitor> filetransfers = new HashMap<String, FileTransferMonitor>();
    /** Incoming transfers that belong to announcements. */
    public final ArrayList<IncomingFileTransferMonitor> files_others = new ArrayList<IncomingFileTransferMonitor>();
    /** Voice message players by message id. */
    public final HashMap<String, AudioPlayer> file_audios = new HashMap<String, AudioPlayer>();
    public String activeSongId = "";
    /** Chats whose next SingleChat starts in secure (off-the-record) mode. */
    public final HashSet<String> schat_ids = new HashSet<String>();
    public String schat_lastackmessageid = null;
    /** Files and text shared into the app, waiting for the chat they go to. */
    public ArrayList<String> selected_filePaths = new ArrayList<String>();
    public String selected_jabberid = null;
    public String selectedtext = "";
    public String lastSyncedmessageid = null;
    /** Text emoticons and the drawables shown for them. */
    public final LinkedHashMap<Pattern, Integer> emotions = new LinkedHashMap<Pattern, Integer>();
    /** The emoji offered by the emoticon panel. */
    public final ArrayList<String> emotionUnicode = new ArrayList<String>();

    public int MyNetworkid = 0;
    public boolean isTablet = false;
    public boolean isuserloaded = false;
    public boolean changepassword = false;
    public boolean disableSignout = false;
    public boolean displayUsersTab = true;
    public boolean editMailMobile = false;
    public boolean editSupport = false;
    public boolean enabledAckMessage = false;
    public boolean fileSavedInServer = false;
    public boolean logsavedInServer = false;
    public boolean hide_staushistory_iprange = false;
    public boolean showIpRangeIcons = false;
    public boolean isSupportAttachment = true;
    public boolean mobilestaus = false;
    public boolean otrenabled = false;
    public boolean voicecall_encrypted = false;

    private SharedPreferences preferences = null;
    private SharedPreferences deskPreferences = null;

    private final Queue<OutgoingFileTransferMonitor> outgoingQueue = new LinkedList<OutgoingFileTransferMonitor>();
    private SCMessageHandler messageHandler = null;
    private ExecutorService photoExecutor = null;

    private Chat tempChat = null;
    private Chat tempGChat = null;
    private SingleChat mychat = null;
    private String activeMember = "";
    private volatile boolean applicationOpen = false;
    private volatile boolean popupWindowOpen = false;
    private volatile boolean pushFired = false;
    private volatile boolean enableUpdateLastMessageid = true;
    private volatile boolean readedIdRequested = false;
    private volatile boolean messageFromCurrentDevice = true;
    private String takePhotoPath = null;
    private Uri mediaUri = null;

    /** Ids of my sent messages still waiting for their status. */
    private final Set<String> messageids = Collections.synchronizedSet(new HashSet<String>());
    /** Ids reported displayed by the status sync, until a stored message takes them. */
    private final Set<String> displayedMessageids = Collections.synchronizedSet(new HashSet<String>());
    /** Ids reported read on another device by the read sync. */
    private final Set<String> readedMessageids = Collections.synchronizedSet(new HashSet<String>());
    /** My messages that got a displayed receipt in this session. */
    private final Set<String> sentDisplayedMessageids = Collections.synchronizedSet(new HashSet<String>());
    /** Ids of messages acknowledged, as "messageid" or "messageid|userid". */
    private final Set<String> ackmessageids = Collections.synchronizedSet(new HashSet<String>());
    /** Acknowledge requests sent and not confirmed yet. */
    private final Set<String> acknowledgedRequests = Collections.synchronizedSet(new HashSet<String>());
    /** Users known to be available in this session. */
    private final Set<String> availableJids = Collections.synchronizedSet(new HashSet<String>());
    /** Chats whose message status was asked for in this session. */
    private final Set<String> requestedStatusChatids = Collections.synchronizedSet(new HashSet<String>());
    /** File sends started again by the user, by hash. */
    private final Set<String> retryRequests = Collections.synchronizedSet(new HashSet<String>());
    /** History requests waiting for their answer, by chat (user id or room name). */
    private final TimedRequests chatidRequests = new TimedRequests();
    /** File download requests waiting for the file, by hash. */
    private final TimedRequests downloadRequests = new TimedRequests();
    /** Available users per group, and the offline count. */
    private final HashMap<String, Short> groupCounts = new HashMap<String, Short>();
    private short offlineCount = 0;
    private final HashMap<String, Integer> notificationIds = new HashMap<String, Integer>();
    private int nextNotificationId = 1000;

    private LruCache<String, Bitmap> avatarCache = null;
    private LruCache<String, Bitmap> thumbnailCache = null;
    private Bitmap commonAvatar = null;

    private Timer idleTimer = null;
    private TeleListener teleListener = null;

    @Override
    public void onCreate() {
        appInstance = this;
        this.preferences = getSharedPreferences(Info.PREFERENCE_NAME, Context.MODE_PRIVATE);
        this.deskPreferences = getSharedPreferences(Info.PREFERENCE_DESKCHAT, Context.MODE_PRIVATE);
        super.onCreate();
        this.rooms = new LinkedHashMap<String, GroupChat>();
        this.nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.isTablet = getResources().getBoolean(R.bool.isTablet);

        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.avatarCache = new LruCache<String, Bitmap>(cacheSize / 2) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        this.thumbnailCache = new LruCache<String, Bitmap>(cacheSize / 2) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        initEmotions();

        this.dbAdapter = new DataBaseAdapter(this);
        this.dbAdapter.open();

        this.MyDisplayName = valueForKeyFromPreference(Info.PREFERENCE_DISPLAYNAME);
        this.fileSavedInServer = boolValueForKeyFromPreference(Info.PREFERENCE_FILESAVED);
        this.changepassword = boolValueForKeyFromPreference(Info.PREFERENCE_CHANGEPASSWORD);
        this.disableSignout = boolValueForKeyFromPreference("pref_disable_signout");
        this.isSupportAttachment = boolValueForKeyFromPreference(Info.ATTACHMENT_SUPPORT, true);
        this.displayUsersTab = boolValueForKeyFromPreference(PREF_DISPLAY_USERS_TAB, true);

        BroadCastUtil.initialize(this);
        UserFormatUtils.initialize(this);
        OutputNotification.newInstance(this);
        // screen-on resets the notification timing (SCREEN_ON reaches only a receiver registered at run time)
        registerMyReceiver(this, new general.ScreenReceiver(), new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_ON));
        DownloadManager.createInstance(this);
        RoomAvatar.initialize(this);
        DownloadHistory.initialize(this);
        NotesHandler.initialize(this);
        try {
            OutputDesk.initialize(this, true);
            // the desk service's foreground notification and the launcher intent of its ticket summary, as bindTask gives the task module its own
            OutputDeskNotification.getInstance().setForegroundNotification(OutputNotification.getInstance().getDeskForegroundNotification());
            OutputDeskNotification.getInstance().setPendingIntent(OutputNotification.getInstance().getLauncherPendingIntent());
        } catch (Exception e) {
            Log.w(TAG, "desk module not started", e);
        }
        bindOtherSettings();
        // the modules of the stored plug-in list (xmpp.PluginListener binds them again when it changes)
        bindTask(valueForKeyFromPreference("pref_outputtask_confg"));
        bindDrive(valueForKeyFromPreference("pref_output_drive_config"));
        initializeDirectories();
    }

    public DataBaseAdapter getDataBaseAdapter() {
        return this.dbAdapter;
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in, service, sign-out
    // ---------------------------------------------------------------------------------------

    /**
     * Signs in again with the stored account (host, user name and the encrypted password or the
     * access token) without the login form. Nothing happens when no account is stored, after a
     * sign-out, or while a sign-in is running.
     */
    public synchronized void signIn() {
        if (dbAdapter.host == null || dbAdapter.host.isEmpty() || dbAdapter.username == null
                || dbAdapter.username.isEmpty() || dbAdapter.isSignedOut()) {
            return;
        }
        if (process_signin != null && process_signin.getStatus() == SigninProcess.SigninStatus.RUNNING) {
            return;
        }
        process_signin = new SigninProcess(this, dbAdapter.host, dbAdapter.username,
                dbAdapter.password == null ? "" : dbAdapter.password, true);
        process_signin.execute();
    }

    /** The sign-in process hands over the client it has just built. */
    public void addXmppClient(XmppClient xmppClient) {
        this.client = xmppClient;
        // the message handler and transfer manager belong to the previous connection
        if (messageHandler != null) {
            try {
                messageHandler.unRegisterReciver();
            } catch (Exception e) {
            }
            messageHandler = null;
        }
        filetransfermanager = null;
        availableJids.clear();
        requestedStatusChatids.clear();
    }

    /**
     * Starts the chat service, which adds the packet listeners to the connection (or, when no
     * sign-in runs yet, signs in). Open screens are told to bind to it. From the background the
     * service is started as a foreground service; a push wake-up keeps the connection only for the
     * push timer's time.
     */
    public void startOutputService() {
        try {
            OutputMessengerChatService.startChatService(this);
        } catch (IllegalStateException e) {
            // not allowed to start a background service now
            OutputMessengerChatService.startChatForegroundService(this);
        }
        sendBroadcast(new Intent(Info.BROADCAST_BIND_RECEIVER));
        if (pushFired && !applicationOpen) {
            PushTimer.start(this);
        }
    }

    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (OutputMessengerChatService.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
        }
        return false;
    }

    /**
     * Called by the service each time a session is authenticated (sign-in or reconnect): the push
     * token goes to the server, the plug-in list (cmd 87) is asked for, and the licence check runs.
     */
    public void sendDeviceId() {
        XmppClient xmppClient = this.client;
        if (xmppClient == null) {
            return;
        }
        sendDeviceId(xmppClient);
        try {
            PluginListener.requestPlugin(xmppClient.getConnection());
        } catch (Exception e) {
            writelog(e);
        }
        xmppClient.tag();
    }

    /** Drops the connection and stops the service; the account stays signed in. */
    public void disconnect() {
        disconnect(false, false);
    }

    /**
     * Ends the session. exit: the user closed the app, so nothing reconnects until it is opened
     * again. signout: the server forgets this device (push token and access token are cleared
     * there), the stored password, token and device id go, and the sync account is removed.
     */
    public void disconnect(boolean exit, boolean signout) {
        cancelIdleTimer();
        StatusTimer.stopTimer(this);
        PushTimer.stop(this);
        HeartBeatTimer.stop(this);
        pushFired = false;

        final XmppClient xmppClient = this.client;
        if (xmppClient != null) {
            if (signout) {
                // sent before the connection closes, on a worker thread (callers may be on the UI thread)
                Thread thread = new Thread("signout") {
                    @Override
                    public void run() {
                        try {
                            clearDeviceid(xmppClient);
                        } catch (Exception e) {
                        }
                        try {
                            if (xmppClient.isAuthenticated()) {
                                xmppClient.sendClearAccessToken();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                thread.start();
                try {
                    thread.join(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                xmppClient.disableReconnection();
                xmppClient.forcedisconnect();
            } catch (Exception e) {
                writelog(e);
            }
        }
        // open screens let the service go, so it ends (and a next sign-in adds its listeners to a new one)
        sendBroadcast(new Intent(Info.BROADCAST_UNBIND_RECEIVER));
        try {
            stopService(new Intent(this, OutputMessengerChatService.class));
        } catch (Exception e) {
        }
        if (messageHandler != null) {
            try {
                messageHandler.unRegisterReciver();
            } catch (Exception e) {
            }
            messageHandler = null;
        }
        filetransfermanager = null;
        process_signin = null;
        isuserloaded = false;
        availableJids.clear();
        requestedStatusChatids.clear();
        synchronized (outgoingQueue) {
            outgoingQueue.clear();
        }
        stopWatcher();
        try {
            deactivate();
        } catch (Exception e) {
        }
        ConnectionDetector.networkstate = NetworkState.NO_NETWORK;
        sendBroadcast(new Intent(Info.BROADCAST_NETWORK_STATUS));

        if (exit || signout) {
            // without "keep chat log on device" nothing of the session stays behind
            deleteAllChatLogsAndFiles();
        }
        if (exit) {
            updateExitValue(true);
        }
        if (signout) {
            dbAdapter.clearPassword();
            dbAdapter.clearAccessToken();
            dbAdapter.clearDeviceId();
            removeMySyncAccount();
            clearCancelledVoiceCall();
            try {
                clearObjectsAndFiles();
            } catch (Exception e) {
            }
            clearAllNotification();
            synchronized (chatusers) {
                chatusers.clear();
                offlinechatusers.clear();
            }
            synchronized (rooms) {
                rooms.clear();
            }
            tempChat = null;
            tempGChat = null;
            mychat = null;
            activeMember = "";
            messageids.clear();
            ackmessageids.clear();
            acknowledgedRequests.clear();
        }
    }

    /** The sign-in record: who signed in on this device (and that the app is not exited). */
    public void updateLoggedInfo() {
        if (client != null && client.getConnection() != null && client.getConnection().getUser() != null) {
            dbAdapter.updateLoggedInfo_jabberid(client.getConnection().getUser());
        }
        updateExitValue(false);
    }

    public void updateExitValue(boolean exit) {
        dbAdapter.updateLoggedInfo_exit(exit);
    }

    // ---------------------------------------------------------------------------------------
    // Foreground / background
    // ---------------------------------------------------------------------------------------

    @Override
    protected void applicationWillEnterForeground() {
        cancelIdleTimer();
        StatusTimer.stopTimer(this);
        PushTimer.stop(this);
        pushFired = false;
        if (client != null && client.isAuthenticated()) {
            sendPresence(Presence.Mode.available);
        } else if (client != null && process_signin == null && !dbAdapter.exit) {
            // the idle or push timer ended this process's session: the app is back, so is the session
            signIn();
        }
        new Thread("deleteOldFiles") {
            @Override
            public void run() {
                deleteOldDownloadedFiles();
            }
        }.start();
    }

    @Override
    protected void applicationDidEnterBackground() {
        startTimer();
        startStatusTimerIfPossible();
    }

    @Override
    protected void applicationDidDestroyed() {
        applicationDidEnterBackground();
    }

    public void setApplicationOpen(boolean open) {
        this.applicationOpen = open;
    }

    public boolean isApplicationOpen() {
        return applicationOpen;
    }

    /**
     * Starts (again) the idle timer: unless the user chose to stay connected, the session ends after
     * IDLE_DISCONNECT_MS without the app on screen.
     */
    public synchronized void startTimer() {
        cancelIdleTimer();
        if (dbAdapter.preventautodisconnect || applicationOpen) {
            return;
        }
        idleTimer = new Timer("IdleTimer", true);
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!applicationOpen) {
                    disconnect();
                }
            }
        }, IDLE_DISCONNECT_MS);
    }

    public synchronized void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /** New activity (a message came in): the idle timer starts over if it runs. */
    public synchronized void expandTimer() {
        if (idleTimer != null) {
            startTimer();
        }
    }

    /** In the background with an authenticated session, counts down to "away". */
    public void startStatusTimerIfPossible() {
        if (!applicationOpen && client != null && client.isAuthenticated()) {
            StatusTimer.startTimer(this);
        }
    }

    public boolean isPushFired() {
        return pushFired;
    }

    public void setPushFired(boolean fired) {
        this.pushFired = fired;
    }

    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** The last login is longer ago than the server keeps the catch-up log. */
    public boolean loginDateIntervalLimitReached() {
        String last = valueForKeyFromPreference(Info.PREFERENCE_LAST_LOGIN_DATE, "");
        if (last.isEmpty()) {
            return false;
        }
        try {
            long days = (System.currentTimeMillis() - Long.parseLong(last)) / (24L * 60 * 60 * 1000);
            return days > LOGIN_INTERVAL_LIMIT_DAYS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Network
    // ---------------------------------------------------------------------------------------

    /** Listens for mobile network type changes where reading the network type is allowed. */
    public void registerNetworkTypeListener() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            forceRegisterNetworkTypeListener();
        }
    }

    public synchronized void forceRegisterNetworkTypeListener() {
        if (teleListenerRegistered) {
            return;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            teleListener = new TeleListener(this);
            telephonyManager.listen(teleListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            teleListenerRegistered = true;
        } catch (Exception e) {
            writelog(e);
        }
    }

    /** Shows the connection state on the status strip; hidden while connected. */
    public void updateNetworkState(NetWorkStatusView view) {
        if (view == null) {
            return;
        }
        NetworkState state = ConnectionDetector.networkstate;
        if (client != null && client.isAuthenticated()) {
            state = NetworkState.CONNECTED;
        }
        switch (state) {
            case CONNECTED:
                view.setVisibility(View.GONE);
                return;
            case NO_NETWORK:
                view.setNetworkInfo(msg_network_error);
                break;
            case FAILED:
                view.setNetworkInfo(msg_not_connected_toserver);
                break;
            default:
                view.setNetworkInfo(getString(R.string.connecting));
                break;
        }
        view.setVisibility(View.VISIBLE);
    }

    private boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Whether received files are taken without asking, by the download setting. */
    public boolean isautoaccept() {
        switch (Download.from(dbAdapter.downloadsettings)) {
            case Always:
                return true;
            case OnlyOnWifi:
                return isOnWifi();
            default:
                return false;
        }
    }

    public boolean isAutoAccept() {
        return isautoaccept();
    }

    // ---------------------------------------------------------------------------------------
    // Presence and message sync
    // ---------------------------------------------------------------------------------------

    /** My own presence with the personal message as status. */
    public void sendPresence(final Presence.Mode mode) {
        final XmppClient xmppClient = this.client;
        if (xmppClient == null || !xmppClient.isAuthenticated()) {
            return;
        }
        new Thread("sendPresence") {
            @Override
            public void run() {
                try {
                    Presence presence = new Presence(Presence.Type.available);
                    presence.setMode(mode);
                    presence.setStatus(dbAdapter.personalmsg);
                    xmppClient.getConnection().sendPacket(presence);
                } catch (Exception e) {
                    writelog(e);
                }
            }
        }.start();
    }

    /**
     * Sends the messages written while offline, then asks for the one-to-one and announcement
     * messages after the last one stored (mt 15).
     */
    public void syncMessages() {
        XmppClient xmppClient = this.client;
        if (xmppClient == null || !xmppClient.isAuthenticated()) {
            return;
        }
        XMPPConnection connection = xmppClient.getConnection();
        Cursor cursor = dbAdapter.readAllOfflineMessage();
        try {
            if (cursor.moveToFirst()) {
                int toIndex = cursor.getColumnIndex("_to");
                int messageIndex = cursor.getColumnIndex("message");
                int rowIndex = cursor.getColumnIndex("rowid");
                int idIndex = cursor.getColumnIndex("messageid");
                int ridIndex = cursor.getColumnIndex("rid");
                do {
                    Message message = new Message(cursor.getString(toIndex), Message.Type.chat);
                    message.setFrom(connection.getUser());
                    String id = idIndex >= 0 ? cursor.getString(idIndex) : null;
                    if (id != null && !id.isEmpty()) {
                        message.setPacketID(id);
                    } else {
                        // the stored row gets the id the message goes out with
                        ContentValues values = new ContentValues();
                        values.put("messageid", message.getPacketID());
                        dbAdapter.updateMessage(values, cursor.getLong(rowIndex));
                    }
                    message.setBody(Chat.encodeHtml(cursor.getString(messageIndex)));
                    String rid = ridIndex >= 0 ? cursor.getString(ridIndex) : null;
                    if (rid != null && !rid.isEmpty()) {
                        message.setRid(rid);
                    }
                    connection.sendPacket(message);
                    addMessagid(message.getPacketID());
                } while (cursor.moveToNext());
                dbAdapter.deleteOfflineMessage();
            }
        } finally {
            cursor.close();
        }
        Message request = new Message();
        request.setFrom(connection.getUser());
        request.setType(Message.Type.custom);
        request.setMt("15");
        String mid = dbAdapter.getLastMessageId();
        request.setMid(mid);
        if (mid == null || mid.isEmpty()) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("mday", Info.LOGDAY);
            request.setAttribute(attributes);
        }
        connection.sendPacket(request);
    }

    /**
     * Asks a room for the messages after the last one stored (mt 15, "room|id"); the answer ends
     * with cmd 61 under this request's id. The room's acknowledge status (cmd 89) follows.
     */
    public void requestRoomLog(final String roomid) {
        final XmppClient xmppClient = this.client;
        if (xmppClient == null || !xmppClient.isAuthenticated()) {
            return;
        }
        final XMPPConnection connection = xmppClient.getConnection();
        GroupChat room = getRoom(roomid);
        String last = valueForKeyFromPreference(GroupChat.bottomLogKey(roomid), "");
        if (last.isEmpty()) {
            last = dbAdapter.getLastMessageId(roomid);
        }
        Message message = new Message();
        message.setFrom(connection.getUser());
        message.setTo(roomid);
        message.setType(Message.Type.custom);
        message.setMt("15");
        message.setChatRoom(true);
        message.setMid(roomid + "|" + last);
        if (room != null && room.isRemoteServer()) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("rsid", room.getRemoteServerId());
            message.setAttribute(attributes);
        }
        if (room != null) {
            room.setBottomLogFinished(false);
        }
        Chat.addBottomLogPacketIdAndChatid(message.getPacketID(), roomid);
        connection.sendPacket(message);

        new Thread("roomAck") {
            @Override
            public void run() {
                AcknowledgedRoomMessageidListener listener = new AcknowledgedRoomMessageidListener(MyApplication.this, connection, roomid);
                AcknowledgedRoomMessageidListener.addObject(roomid, listener);
                PacketCollector collector = connection.createPacketCollector(listener);
                try {
                    listener.sendRequest();
                    Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
                    if (packet != null) {
                        listener.processPacket(packet);
                    }
                    listener.saveLastStatusInfo();
                } catch (Exception e) {
                    writelog(e);
                } finally {
                    collector.cancel();
                    AcknowledgedRoomMessageidListener.removeObject(roomid);
                }
            }
        }.start();
    }

    /** A receipt or message shows the user is available now; their shown status follows. */
    public void validateStatusAndUpdate(String jid) {
        if (jid == null || !availableJids.add(jid)) {
            return;
        }
        String userid = StringUtils.parseName(jid);
        Short type = dbAdapter.getPresenceType(jid);
        if (type == null || type != Presence.Type.available.ordinal()) {
            ContentValues values = new ContentValues();
            values.put("presencetype", Presence.Type.available.ordinal());
            dbAdapter.updateUser(values, userid);
            sendBroadcast(new Intent(Info.BROADCAST_REFRESH_USERLIST_RECEIVER));
        }
        Chat chat;
        synchronized (chatusers) {
            chat = chatusers.get(jid);
        }
        if (chat instanceof SingleChat && !((SingleChat) chat).getPresenceType()) {
            ((SingleChat) chat).setPresenceType(true);
            sendRefreshChatsBroadcast();
            if (chat.isActiveChat()) {
                sendBroadcast(new Intent(Info.BROADCAST_UPDATE_STATUS_INCHAT));
            }
        }
    }

    public void addJabberidToPendingStatusCollection(String jid) {
        if (jid != null) {
            availableJids.add(jid);
        }
    }

    public void removeJabberidFromPendingStatusCollection(String jid) {
        availableJids.remove(jid);
    }

    public void removeAllJabberIdFromPendingStatusCollection() {
        availableJids.clear();
    }

    public void removeRequestedStatus(String chatid) {
        requestedStatusChatids.remove(chatid);
    }

    public void clearRequestedStatusChatid() {
        requestedStatusChatids.clear();
    }

    public void setEnableUpdateLastMessageid(boolean enable) {
        this.enableUpdateLastMessageid = enable;
    }

    public boolean isEnableUpdateLastMessageid() {
        return enableUpdateLastMessageid;
    }

    public void setReadedIdRequested(boolean requested) {
        this.readedIdRequested = requested;
    }

    public void messageSendFromCurrentDevice(boolean current) {
        this.messageFromCurrentDevice = current;
    }

    // ---------------------------------------------------------------------------------------
    // Message id collections and the status sync preferences
    // ---------------------------------------------------------------------------------------

    public void addMessagid(String messageid) {
        if (messageid != null) {
            messageids.add(messageid);
        }
    }

    /** True when the id was waiting for its status. */
    public boolean removeMessageid(String messageid) {
        return messageids.remove(messageid);
    }

    public boolean isMessageidCollectionEmpty() {
        return messageids.isEmpty();
    }

    public boolean isMessageidinPendingCollections(String messageid) {
        return messageids.contains(messageid);
    }

    public boolean isMessageIdInCollection(String messageid) {
        return messageids.contains(messageid);
    }

    public void removeFromUnreadCollection(String messageid) {
        messageids.remove(messageid);
    }

    public void addToDisplayedMessageid(String messageid) {
        displayedMessageids.add(messageid);
    }

    public boolean isContainsDisplayedMessageid(String messageid) {
        return displayedMessageids.contains(messageid);
    }

    public void removeDisplayedMessageid(String messageid) {
        displayedMessageids.remove(messageid);
    }

    public void clearDisplayedMessageid() {
        displayedMessageids.clear();
    }

    public void addToReadedMessageid(String messageid) {
        readedMessageids.add(messageid);
    }

    public void clearReadedMessageid() {
        readedMessageids.clear();
    }

    public void addTosentDisplayedCollection(String messageid) {
        sentDisplayedMessageids.add(messageid);
    }

    /** True when the id was in the collection. */
    public boolean removeSentDisplayedCollections(String messageid) {
        return sentDisplayedMessageids.remove(messageid);
    }

    public void addAckmessageids(String messageid) {
        ackmessageids.add(messageid);
    }

    public void clearAllAckmessageids() {
        ackmessageids.clear();
    }

    public boolean isAckmessageids(String messageid) {
        synchronized (ackmessageids) {
            if (ackmessageids.contains(messageid)) {
                return true;
            }
            for (String key : ackmessageids) {
                if (key.startsWith(messageid + "|")) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<String> getAckedAllKeys() {
        synchronized (ackmessageids) {
            return new HashSet<String>(ackmessageids);
        }
    }

    public void addToAcknowledgedRequest(String messageid) {
        acknowledgedRequests.add(messageid);
    }

    public boolean isContainsAcknowledgedRequest(String messageid) {
        return acknowledgedRequests.contains(messageid);
    }

    public void removeAcknowledgedRequest(String messageid) {
        acknowledgedRequests.remove(messageid);
    }

    /** The preference key holding a room's last acknowledge entry. */
    public String ackKeyFromkey(String key) {
        return PREF_ACK_PREFIX + key;
    }

    public void saveAckInfoToPreference(String ackKey, String userid, String messageid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_ACK_MESSAGEID, messageid);
            jsonObject.put(KEY_ACK_USERID, userid);
            saveToPreference(ackKey, jsonObject.toString());
        } catch (JSONException e) {
            writelog(e);
        }
    }

    /** A room's last status entry, read back by AcknowledgedRoomMessageidListener as "category|id|user|chat". */
    public void saveMessageStatusCategory(String category, String messageid, String userid, String chatid, String key) {
        saveToPreference(key, nullToEmpty(category) + "|" + nullToEmpty(messageid) + "|" + nullToEmpty(userid) + "|" + nullToEmpty(chatid));
    }

    public String getLastDisplayedMessageId() {
        return valueForKeyFromPreference(Info.PREFERENCE_LAST_STATUS_MESSAGEID, "");
    }

    public void saveLastDisplayedStatusMessageId(String messageid) {
        saveToPreference(Info.PREFERENCE_LAST_STATUS_MESSAGEID, messageid);
        saveToPreference(Info.PREFERENCE_LAST_STATUS_MESSAGEID_DATE, String.valueOf(System.currentTimeMillis()));
    }

    public String getLastReadMessageid() {
        return valueForKeyFromPreference(Info.PREFERENCE_LAST_READED_MESSAGEID, "");
    }

    public void saveLastReadedStatusMessageid(String messageid) {
        saveToPreference(Info.PREFERENCE_LAST_READED_MESSAGEID, messageid);
        saveToPreference(Info.PREFERENCE_LAST_READED_MESSAGEID_DATE, String.valueOf(System.currentTimeMillis()));
    }

    public String getLastAcknowledgedMessageid() {
        return valueForKeyFromPreference(Info.PREFERENCE_LAST_ACKNOWLEDGED_MESSAGEID, "");
    }

    public void saveLastAcknowledgedMessageid(String messageid) {
        saveToPreference(Info.PREFERENCE_LAST_ACKNOWLEDGED_MESSAGEID, messageid);
        saveToPreference(Info.PREFERENCE_LAST_ACKNOWLEDGED_DATE, String.valueOf(System.currentTimeMillis()));
    }

    public void removeLastUpdateStatusPreference() {
        removeValueFromPreference(Info.PREFERENCE_LAST_STATUS_MESSAGEID);
        removeValueFromPreference(Info.PREFERENCE_LAST_STATUS_MESSAGEID_DATE);
    }

    public void removeLastReadedPreference() {
        removeValueFromPreference(Info.PREFERENCE_LAST_READED_MESSAGEID);
        removeValueFromPreference(Info.PREFERENCE_LAST_READED_MESSAGEID_DATE);
    }

    public void removeLastAcknowlededPrefrence() {
        removeValueFromPreference(Info.PREFERENCE_LAST_ACKNOWLEDGED_MESSAGEID);
        removeValueFromPreference(Info.PREFERENCE_LAST_ACKNOWLEDGED_DATE);
    }

    // ---------------------------------------------------------------------------------------
    // Pending requests (history pages, file downloads, file retries)
    // ---------------------------------------------------------------------------------------

    public void addChatid(String chatid, RequestTimer timer) {
        chatidRequests.put(chatid, timer);
    }

    public boolean containsChatid(String chatid) {
        return chatidRequests.contains(chatid);
    }

    public void removeChatid(String chatid) {
        chatidRequests.remove(chatid);
    }

    public void addDownloadRequest(String hash, RequestTimer timer) {
        downloadRequests.put(hash, timer);
    }

    public boolean isDownloadRequested(String hash) {
        return downloadRequests.contains(hash);
    }

    public void removeDownloadRequest(String hash) {
        downloadRequests.remove(hash);
    }

    public void addRetryRequest(String hash) {
        retryRequests.add(hash);
    }

    public boolean isRetryRequested(String hash) {
        return retryRequests.contains(hash);
    }

    public void removeRetryRequest(String hash) {
        retryRequests.remove(hash);
    }

    // ---------------------------------------------------------------------------------------
    // Outgoing files
    // ---------------------------------------------------------------------------------------

    public Queue<OutgoingFileTransferMonitor> getOutGoingQueue() {
        return outgoingQueue;
    }

    /**
     * Starts every queued outgoing file. Each transfer runs on its own; a finished one calls this
     * again, which starts what was queued meanwhile.
     */
    public void sendfiles() {
        final ArrayList<OutgoingFileTransferMonitor> monitors = new ArrayList<OutgoingFileTransferMonitor>();
        synchronized (outgoingQueue) {
            OutgoingFileTransferMonitor monitor;
            while ((monitor = outgoingQueue.poll()) != null) {
                monitors.add(monitor);
            }
        }
        if (monitors.isEmpty()) {
            return;
        }
        new Thread("sendfiles") {
            @Override
            public void run() {
                for (OutgoingFileTransferMonitor monitor : monitors) {
                    synchronized (filetransfers) {
                        filetransfers.put(monitor.getHash(), monitor);
                    }
                    monitor.sendFile();
                }
            }
        }.start();
    }

    /** Transfers left over from an earlier connection cannot go on: they are marked cancelled. */
    public void cancelPendingFileTransfer() {
        dbAdapter.updatePendingFileTransferToCancel();
        synchronized (outgoingQueue) {
            outgoingQueue.clear();
        }
        synchronized (filetransfers) {
            filetransfers.clear();
        }
        downloadRequests.clear();
    }

    public String fileSize(long bytes) {
        return com.privalia.srimaxutility.Util.fileSizeStringFormat(bytes);
    }

    public String getFullPathForFile(String fileName) {
        return getReceivedFilePath() + File.separator + fileName;
    }

    // ---------------------------------------------------------------------------------------
    // Chats
    // ---------------------------------------------------------------------------------------

    /** The handler that receives one-to-one messages of the current connection. */
    public synchronized void createHanlder() {
        if (messageHandler == null && client != null) {
            messageHandler = new SCMessageHandler(this, client.getConnection());
        }
    }

    public SCMessageHandler getMessageHandler() {
        createHanlder();
        return messageHandler;
    }

    /** The connection's chat with this user, made when there is none. */
    public org.jivesoftware.smack.Chat getSmackChat(String jabberid) {
        org.jivesoftware.smack.ChatManager chatManager = client.getChatManager();
        org.jivesoftware.smack.Chat chat = chatManager.getChat(jabberid);
        if (chat == null) {
            chat = chatManager.createChat(jabberid, getMessageHandler());
        }
        return chat;
    }

    /** A chat the user started elsewhere: it is kept with the open chats and its messages come here. */
    public void newChat(org.jivesoftware.smack.Chat smackChat) {
        smackChat.addMessageListener(getMessageHandler());
        String jabberid = smackChat.getParticipant();
        synchronized (chatusers) {
            Chat chat = chatusers.get(jabberid);
            if (chat instanceof SingleChat) {
                ((SingleChat) chat).setSmackChat(smackChat);
            } else {
                SingleChat singleChat = new SingleChat(this, jabberid, smackChat, true);
                fillInfo(singleChat);
                chatusers.put(jabberid, singleChat);
            }
        }
    }

    /** Like newChat, before the user list is loaded. */
    public void offlineChat(org.jivesoftware.smack.Chat smackChat) {
        smackChat.addMessageListener(getMessageHandler());
        String jabberid = smackChat.getParticipant();
        synchronized (chatusers) {
            if (!offlinechatusers.containsKey(jabberid)) {
                offlinechatusers.put(jabberid, new SingleChat(this, jabberid, smackChat, true));
            }
        }
    }

    /** A new one-to-one chat; it joins the recent chats with its first message. */
    public SingleChat newChat(String jabberid) {
        SingleChat chat;
        if (client != null && client.getConnection() != null) {
            chat = new SingleChat(this, jabberid, getSmackChat(jabberid), true);
        } else {
            chat = new SingleChat(this, jabberid, true);
        }
        fillInfo(chat);
        return chat;
    }

    /** A new group chat with its MUC room; it joins the recent chats with its first message. */
    public GroupChat newGroupChat(String key) {
        if (client != null && client.getConnection() != null) {
            return new GroupChat(this, key, new MultiUserChat(client.getConnection(), key), true);
        }
        GroupChat groupChat = new GroupChat(this, key);
        groupChat.setNewChat(true);
        return groupChat;
    }

    /** An announcement chat, kept with the open chats. */
    public Announcement newAnnouncement(String announcementId) {
        synchronized (chatusers) {
            Chat chat = chatusers.get(announcementId);
            if (chat instanceof Announcement) {
                return (Announcement) chat;
            }
            Announcement announcement = new Announcement(this, announcementId, true);
            chatusers.put(announcementId, announcement);
            return announcement;
        }
    }

    /** A room of the room list, added to the open (recent) chats. */
    public GroupChat newRoom(String roomjid) {
        GroupChat room = roomObject(roomjid);
        synchronized (chatusers) {
            if (chatusers.containsKey(roomjid)) {
                return room;
            }
        }
        if (dbAdapter.isRecentChat(roomjid)) {
            addChatToRecent(roomjid, room);
        } else {
            room.forceAddToRecent();
        }
        return room;
    }

    private GroupChat roomObject(String roomjid) {
        synchronized (rooms) {
            GroupChat room = rooms.get(roomjid);
            if (room == null) {
                String rsid = dbAdapter.getRemoteServerIdForRoomKey(roomjid);
                if (rsid == null) {
                    rsid = "";
                }
                if (client != null && client.getConnection() != null) {
                    room = new GroupChat(this, roomjid, true, new MultiUserChat(client.getConnection(), roomjid), rsid);
                } else {
                    room = new GroupChat(this, roomjid, true, rsid);
                }
                rooms.put(roomjid, room);
            }
            return room;
        }
    }

    /** A one-to-one chat of the stored recent list. */
    public SingleChat recentChat(String chatid) {
        SingleChat chat;
        if (client != null && client.getConnection() != null) {
            chat = new SingleChat(this, chatid, getSmackChat(chatid), false);
        } else {
            chat = new SingleChat(this, chatid, false);
        }
        fillInfo(chat);
        return chat;
    }

    public GroupChat recentGroupChat(String key) {
        if (client != null && client.getConnection() != null) {
            return new GroupChat(this, key, new MultiUserChat(client.getConnection(), key), false);
        }
        return new GroupChat(this, key);
    }

    /** A room of the stored recent list; null when the room is not known any more. */
    public GroupChat recentRoom(String key) {
        synchronized (rooms) {
            if (rooms.containsKey(key)) {
                return rooms.get(key);
            }
        }
        Cursor cursor = dbAdapter.getRoom(key, new String[]{"key"});
        boolean known = cursor.moveToFirst();
        cursor.close();
        return known ? roomObject(key) : null;
    }

    public Announcement recentAnnouncement(String announcementId) {
        return new Announcement(this, announcementId, false);
    }

    /** A chat made from stored data only (no connection needed). */
    public SingleChat connectionLessChat(String jabberid, boolean newchat) {
        SingleChat chat = new SingleChat(this, jabberid, newchat);
        fillInfo(chat);
        return chat;
    }

    public GroupChat connectionLessRoom(String roomjid, boolean newchat) {
        return roomObject(roomjid);
    }

    public GroupChat connecitonLessGroupChat(String key, boolean newchat) {
        GroupChat groupChat = new GroupChat(this, key);
        groupChat.setNewChat(newchat);
        return groupChat;
    }

    public Announcement connectionLessAnnouncement(String announcementId, boolean newchat) {
        return new Announcement(this, announcementId, newchat);
    }

    /** Name, presence, network, leave and mobile number of the chat's user, from the user list. */
    public void fillInfo(SingleChat chat) {
        String userid = StringUtils.parseName(chat.getChatId());
        Cursor cursor = dbAdapter.getUserInfoFromUserid(userid, null);
        try {
            if (cursor.moveToFirst()) {
                String name = stringColumn(cursor, "name");
                if (name != null && !name.isEmpty()) {
                    chat.setName(name);
                }
                int typeIndex = cursor.getColumnIndex("presencetype");
                if (typeIndex >= 0) {
                    chat.setPresenceType(cursor.getShort(typeIndex) == Presence.Type.available.ordinal());
                }
                String mode = stringColumn(cursor, "presencemode");
                chat.setPresenceMode(mode == null ? "" : mode);
                int nidIndex = cursor.getColumnIndex("presencenid");
                if (nidIndex >= 0) {
                    chat.setNetworkid(cursor.getInt(nidIndex));
                }
                String leave = stringColumn(cursor, "leaveWhen");
                if (leave != null) {
                    chat.setLeaveWhen(LeaveWhen.fromString(leave));
                }
                chat.setDeniedChat(false);
                chat.setInfoFilled(true);
            } else if (isuserloaded && !chat.getChatId().equals(dbAdapter.myjabberid)) {
                // the user is no longer in the user list
                chat.setDeniedChat(true);
            }
        } finally {
            cursor.close();
        }
        String mobile = dbAdapter.getMobileNumber(userid);
        if (mobile != null) {
            chat.setMobileNumber(mobile);
        }
    }

    private static String stringColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    public Chat getChat(String chatid) {
        synchronized (chatusers) {
            return chatusers.get(chatid);
        }
    }

    public GroupChat getRoom(String roomjid) {
        synchronized (rooms) {
            return rooms.get(roomjid);
        }
    }

    /** The live map of open chats; lock it to iterate. */
    public Map<String, Chat> getAllChats() {
        return chatusers;
    }

    public String[] getChatKeys() {
        synchronized (chatusers) {
            return chatusers.keySet().toArray(new String[0]);
        }
    }

    public boolean isChatInRecent(String chatid) {
        synchronized (chatusers) {
            return chatusers.containsKey(chatid);
        }
    }

    public void addChatToRecent(String chatid, Chat chat) {
        synchronized (chatusers) {
            chatusers.put(chatid, chat);
        }
    }

    public void removeChatUsers(String chatid) {
        synchronized (chatusers) {
            chatusers.remove(chatid);
        }
    }

    /** The chat goes to the top of the recent list. */
    public void moveToFirst(Chat chat) {
        short top = (short) (dbAdapter.getRecentMaxOrder() + 1);
        if (chat.getSortOrder() != top - 1 || top == 1) {
            chat.setSortOrder(top);
        }
        synchronized (chatusers) {
            if (chatusers.containsKey(chat.getChatId())) {
                LinkedHashMap<String, Chat> reordered = new LinkedHashMap<String, Chat>();
                reordered.put(chat.getChatId(), chat);
                for (Map.Entry<String, Chat> entry : chatusers.entrySet()) {
                    if (!entry.getKey().equals(chat.getChatId())) {
                        reordered.put(entry.getKey(), entry.getValue());
                    }
                }
                chatusers.clear();
                chatusers.putAll(reordered);
            }
        }
        sendRefreshChatsBroadcast();
    }

    /** A chat left the recent list: the ones after it move up. */
    public void resetSortOrder(Chat removed) {
        short order = removed.getSortOrder();
        ArrayList<Chat> chats;
        synchronized (chatusers) {
            chats = new ArrayList<Chat>(chatusers.values());
        }
        for (Chat chat : chats) {
            if (chat != removed && chat.getSortOrder() > order) {
                chat.setSortOrder((short) (chat.getSortOrder() - 1));
            }
        }
    }

    /** Drops every open chat and the recent list (stored messages are handled by the caller). */
    public void forceClearAllChats() {
        ArrayList<Chat> chats;
        synchronized (chatusers) {
            chats = new ArrayList<Chat>(chatusers.values());
        }
        for (Chat chat : chats) {
            try {
                if (chat.isRoom()) {
                    chat.castToGroupChat().deleteOnlyInRecent();
                } else {
                    chat.leaveChat();
                }
            } catch (Exception e) {
                writelog(e);
            }
        }
        synchronized (chatusers) {
            chatusers.clear();
        }
        dbAdapter.deleteAllRecent();
        sendRefreshChatsBroadcast();
    }

    /** A user moved to another server: the chat under the old address is dropped and recent follows. */
    public void changeJabberId(String oldJabberid, String newJabberid) {
        synchronized (chatusers) {
            chatusers.remove(oldJabberid);
            offlinechatusers.remove(oldJabberid);
        }
        if (dbAdapter.isRecentChat(oldJabberid)) {
            ContentValues values = new ContentValues();
            values.put("chatid", newJabberid);
            dbAdapter.updateRecent(oldJabberid, values);
        }
        sendRefreshChatsBroadcast();
    }

    /** My own chat (notes and files to my other devices). */
    public synchronized Chat getMychat() {
        if (mychat == null || !mychat.getChatId().equals(dbAdapter.myjabberid)) {
            mychat = new SingleChat(this, dbAdapter.myjabberid, false);
            mychat.setMyChat(true);
            mychat.setName(getMyDisplayName());
        }
        return mychat;
    }

    public void setTempChat(Chat chat) {
        this.tempChat = chat;
    }

    public Chat getTempChat() {
        return tempChat;
    }

    public void setTempGChat(Chat chat) {
        this.tempGChat = chat;
    }

    public Chat getTempGChat() {
        return tempGChat;
    }

    public void setActiveMember(String chatid) {
        this.activeMember = chatid == null ? "" : chatid;
    }

    /** The chat on screen, "" when none. */
    public String getActiveMemeber() {
        return activeMember;
    }

    /** A key for a new group chat room. */
    public String getRoomKey() {
        return "gc" + StringUtils.randomString(6).toLowerCase() + System.currentTimeMillis()
                + "@" + Info.CONFERENCE + "." + XmppClient.DEFAULT_SERVER;
    }

    public void addToSecureChatCollection(boolean secure, String chatid) {
        if (secure) {
            schat_ids.add(chatid);
        } else {
            schat_ids.remove(chatid);
        }
    }

    public void updateUnreadToRead(String chatid) {
        Chat chat = getChat(chatid);
        if (chat != null) {
            chat.updateUnreadToRead();
        }
    }

    /** Unread messages over all open chats. */
    public short getUnreadMessageCount() {
        int count = 0;
        synchronized (chatusers) {
            for (Chat chat : chatusers.values()) {
                count += chat.getUnreadMessageCount();
            }
        }
        return (short) count;
    }

    /** Open chats with unread messages. */
    public short unreadwindowCount() {
        short count = 0;
        synchronized (chatusers) {
            for (Chat chat : chatusers.values()) {
                if (chat.getUnreadMessageCount() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The (first) chat with unread messages, null when none. */
    public Chat getUnreadChat() {
        synchronized (chatusers) {
            for (Chat chat : chatusers.values()) {
                if (chat.getUnreadMessageCount() > 0) {
                    return chat;
                }
            }
        }
        return null;
    }

    public String getUnreadMsgUser() {
        Chat chat = getUnreadChat();
        return chat == null ? "" : chat.getChatId();
    }

    public void updateWindowCount(MessageIndicator indicator) {
        updateWindowCount(indicator, null);
    }

    /** Shows on the indicator how many other chats have unread messages. */
    public void updateWindowCount(MessageIndicator indicator, String currentChatid) {
        short count = 0;
        synchronized (chatusers) {
            for (Chat chat : chatusers.values()) {
                if (chat.getUnreadMessageCount() > 0 && !chat.getChatId().equals(currentChatid)) {
                    count++;
                }
            }
        }
        indicator.messagecount = count == 0 ? "" : String.valueOf(count);
        indicator.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        indicator.invalidate();
    }

    public void sendRefreshChatsBroadcast() {
        sendBroadcast(new Intent(Info.BROADCAST_REFRESH_CHATLIST));
    }

    public void sendRefreshMessageBroadcast() {
        sendBroadcast(new Intent(Info.BROADCAST_MESSAGE_REFRESH));
    }

    public void sendUnReadWindowBroadcast() {
        sendBroadcast(new Intent(Info.BROADCAST_CHAT_UNREAD_WINDOWCOUNT));
    }

    public Intent NewChatIntent() {
        Intent intent = new Intent(this, isTablet ? Activity_list.class : Activity_Chat.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Intent NewMailIntent() {
        Intent intent = new Intent(this, isTablet ? Activity_list.class : Activity_Mail.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** SMS mode: the text goes to the user's phone number through the SMS app. */
    public void sendSms(String mobileNumber, String myName, String text) {
        if (mobileNumber == null || mobileNumber.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNumber));
        intent.putExtra("sms_body", myName == null || myName.isEmpty() ? text : myName + ": " + text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            writelog(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Desk chats
    // ---------------------------------------------------------------------------------------

    public void addDeskChatidToPref(String chatid, String subject) {
        deskPreferences.edit().putString(chatid, subject == null ? "" : subject).apply();
    }

    public void removeDeskChatidFromPref(String chatid) {
        deskPreferences.edit().remove(chatid).apply();
    }

    public boolean isDeskChat(String chatid) {
        return chatid != null && deskPreferences.contains(chatid);
    }

    public String getSubjectFromDeskChatid(String chatid) {
        return deskPreferences.getString(chatid, "");
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    private synchronized int notificationId(String key) {
        Integer id = notificationIds.get(key);
        if (id == null) {
            id = nextNotificationId++;
            notificationIds.put(key, id);
        }
        return id;
    }

    public int getNotificationId(String chatid) {
        return notificationId("chat:" + chatid);
    }

    public int getGroupChatNotificationId(String chatid) {
        return notificationId("group:" + chatid);
    }

    public int getMailNotificaitonId(String from) {
        return notificationId("mail:" + from);
    }

    public int getAnnouncementNotificaitonId(String jabberid) {
        return notificationId("announcement:" + jabberid);
    }

    /** Removes the message notifications (the summary and one per chat). */
    public void clearAllNotification() {
        nmgr.cancel(NOTIFICATION_ONGOING);
        ArrayList<String> keys;
        synchronized (chatusers) {
            keys = new ArrayList<String>(chatusers.keySet());
        }
        for (String chatid : keys) {
            nmgr.cancel(chatid.hashCode());
        }
    }

    public void clearTobbarNotification() {
        OutputNotification notification = OutputNotification.getInstance();
        if (notification != null) {
            notification.clearNotification();
        } else {
            nmgr.cancel(NOTIFICATION_ONGOING);
        }
    }

    /** The "checking messages" notice shown while a push wakes the app. */
    public void clearPushNotificaiton() {
        OutputNotification notification = OutputNotification.getInstance();
        if (notification != null) {
            notification.cancelCheckingNotification();
        }
    }

    /** The unread count on the launcher icon, for launchers that read the badge broadcast. */
    public void setBadge(short count) {
        saveToPreference(PREF_BADGE_COUNT, (int) count);
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", (int) count);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", Activity_list.class.getName());
        sendBroadcast(intent);
    }

    public void setPopupWindowOpen(boolean open) {
        this.popupWindowOpen = open;
    }

    public boolean isPopupWindowOpen() {
        return popupWindowOpen;
    }

    public void dismissPopup() {
        if (popupWindowOpen) {
            sendBroadcast(new Intent(Info.BROADCAST_POPUP_DISMISS));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Avatars and thumbnails
    // ---------------------------------------------------------------------------------------

    private static String avatarKey(String id) {
        return id != null && id.contains("@") ? StringUtils.parseName(id) : id;
    }

    private File avatarFile(String userid) {
        return new FileCache(this, FOLDER_AVATARS, true).getFile(userid + ".png");
    }

    /** The shared placeholder for users without a photo. */
    public synchronized Bitmap getCommonAvatar() {
        if (commonAvatar == null) {
            commonAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.icon_man);
        }
        return commonAvatar;
    }

    /** The user's photo, or the common avatar when there is none (callers read its size unchecked). */
    public Bitmap getAvatar(String userid) {
        String key = avatarKey(userid);
        if (key == null) {
            return getCommonAvatar();
        }
        Bitmap bitmap = avatarCache.get(key);
        if (bitmap == null) {
            File file = avatarFile(key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    avatarCache.put(key, bitmap);
                }
            }
        }
        return bitmap != null ? bitmap : getCommonAvatar();
    }

    /** The user's photo, or the common avatar. */
    public Bitmap getBitmapFromMemCache(String jabberid) {
        Bitmap bitmap = getAvatar(jabberid);
        return bitmap != null ? bitmap : getCommonAvatar();
    }

    public Bitmap getAvatarFromMemCacheForUserId(String userid) {
        return getBitmapFromMemCache(userid);
    }

    /** Stores a photo received in a vCard. */
    public void saveAvatar(String userid, byte[] photo) {
        String key = avatarKey(userid);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        if (key == null || bitmap == null) {
            return;
        }
        new FileCache(this, FOLDER_AVATARS, true).saveBitmap(avatarFile(key), bitmap);
        avatarCache.put(key, bitmap);
    }

    public void forceAddToMemoryCache(String userid, Bitmap bitmap) {
        String key = avatarKey(userid);
        if (key == null || bitmap == null) {
            return;
        }
        new FileCache(this, FOLDER_AVATARS, true).saveBitmap(avatarFile(key), bitmap);
        avatarCache.put(key, bitmap);
    }

    public void removeBitmapToMemoryCache(String jabberid) {
        String key = avatarKey(jabberid);
        if (key == null) {
            return;
        }
        avatarCache.remove(key);
        File file = avatarFile(key);
        if (file.exists()) {
            file.delete();
        }
    }

    public void deleteAllAvatar() {
        avatarCache.evictAll();
        File folder = new FileCache(this, FOLDER_AVATARS, true).getFile("");
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void submitPhotoRequest(UserPhotoVcard request) {
        if (photoExecutor == null || photoExecutor.isShutdown()) {
            initExecutors();
        }
        photoExecutor.execute(request);
    }

    /** A fresh pool for the roster's photo requests; requests of an earlier load are dropped. */
    public synchronized void initExecutors() {
        if (photoExecutor != null) {
            photoExecutor.shutdownNow();
        }
        photoExecutor = Executors.newFixedThreadPool(2);
    }

    /** Scale type for an avatar drawn in a 45dp (or the given) square. */
    public ImageView.ScaleType getScaleType(int height) {
        return getScaleType(height, size_letteravatar);
    }

    public ImageView.ScaleType getScaleType(int height, int viewHeight) {
        return height < viewHeight ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;
    }

    public String getThumbnailPath(String thumbName) {
        File folder = folder_thumbnail;
        if (folder == null) {
            try {
                folder = OUMFolder.getInstance().thumbnailFolder();
            } catch (Exception e) {
                return null;
            }
        }
        File file = new File(folder, thumbName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public void putThumbnail(String path, Bitmap bitmap) {
        if (path != null && bitmap != null) {
            thumbnailCache.put(path, bitmap);
        }
    }

    public Bitmap getThumbnailCache(String path) {
        return path == null ? null : thumbnailCache.get(path);
    }

    public void clearAllThumbnailCache() {
        thumbnailCache.evictAll();
    }

    public void deleteAllThumbnails() {
        thumbnailCache.evictAll();
        File folder = folder_thumbnail;
        if (folder == null) {
            try {
                folder = OUMFolder.getInstance().thumbnailFolder();
            } catch (Exception e) {
                return;
            }
        }
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(".nomedia")) {
                    file.delete();
                }
            }
        }
    }

    /** The icon of an APK file, or the generic file icon. */
    public Bitmap getAppIconFromApk(String path) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo applicationInfo = info.applicationInfo;
                applicationInfo.sourceDir = path;
                applicationInfo.publicSourceDir = path;
                Drawable drawable = applicationInfo.loadIcon(packageManager);
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }
                int width = Math.max(drawable.getIntrinsicWidth(), 1);
                int height = Math.max(drawable.getIntrinsicHeight(), 1);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
                return bitmap;
            }
        } catch (Exception e) {
            writelog(e);
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.icon_file_other);
    }

    // ---------------------------------------------------------------------------------------
    // Emoticons, text and clipboard
    // ---------------------------------------------------------------------------------------

    private void initEmotions() {
        emotions.put(Pattern.compile(Pattern.quote(":-)")), R.drawable.icon_emotion_happy);
        emotions.put(Pattern.compile(Pattern.quote(":)")), R.drawable.icon_emotion_happy);
        for (Emojicon emojicon : People.DATA) {
            emotionUnicode.add(emojicon.emoji);
        }
    }

    /** Draws the text emoticons of the text as pictures. */
    public void emotion(SpannableStringBuilder builder) {
        for (Map.Entry<Pattern, Integer> entry : emotions.entrySet()) {
            java.util.regex.Matcher matcher = entry.getKey().matcher(builder);
            while (matcher.find()) {
                builder.setSpan(new ImageSpan(this, entry.getValue()), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** The message text without the edit and remove markers. */
    public String clearSymbol(String message) {
        if (message == null) {
            return "";
        }
        String text = message;
        if (text.startsWith(SYMBOL_EDIT) || text.startsWith(SYMBOL_DELETE)) {
            text = text.substring(1).trim();
        }
        return text.replace(SYMBOL_EDIT, "").replace(SYMBOL_DELETE, "");
    }

    public void setTextToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /** Copies marked as sensitive, so the clipboard preview does not show it. */
    public void copyTextToClipboard(String text) {
        com.privalia.srimaxutility.Util.copyTextToClipboard(this, text);
    }

    public void shareMessage(String text, android.app.Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    public String getFormattedDate(long millis) {
        return PrivaliaDateUtils.formatDate(millis, "dd MMM yyyy, hh:mm a");
    }

    /** Two times in the same minute of the same day. */
    public static boolean isMinuteSame(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
                && first.get(Calendar.HOUR_OF_DAY) == second.get(Calendar.HOUR_OF_DAY)
                && first.get(Calendar.MINUTE) == second.get(Calendar.MINUTE);
    }

    public void hideKeyboard(IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public boolean isMenuKeyPresent() {
        return ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    // ---------------------------------------------------------------------------------------
    // Files, folders, pickers
    // ---------------------------------------------------------------------------------------

    /** Sets the received-files and thumbnail folders (public or private by the chat-log setting). */
    public void initializeDirectories() {
        try {
            saveChatLog(isSaveChatLog());
        } catch (Exception e) {
            // no user folder yet: keep the files inside the app until the user is known
            folder_receivedfile = new File(getFilesDir(), getString(R.string.receivedfiles));
            folder_thumbnail = new File(getFilesDir(), getString(R.string.thumbnails));
        }
        if (folder_receivedfile != null) {
            folder_receivedfile.mkdirs();
        }
        if (folder_thumbnail != null) {
            folder_thumbnail.mkdirs();
        }
    }

    @Override
    public String getReceivedFilePath() {
        if (folder_receivedfile == null) {
            initializeDirectories();
        }
        return folder_receivedfile.getAbsolutePath();
    }

    private File appFolder(String name) {
        File base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        File folder = new File(base, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public String getAppPublicFileStoratePath() {
        File folder = new File(getStorageDirectoryPath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    public String getPicturePath() {
        return appFolder(FOLDER_PICTURES).getAbsolutePath();
    }

    public String getSentPath() {
        return appFolder(FOLDER_SENT).getAbsolutePath();
    }

    public String getDoodlePath() {
        return appFolder(FOLDER_DOODLE).getAbsolutePath();
    }

    public String getTempFilePath() {
        return appFolder(FOLDER_TEMP).getAbsolutePath();
    }

    public File getTempPhotoFile() {
        return new File(getTempFilePath(), "temp_" + System.currentTimeMillis() + ".png");
    }

    public void setTakePhotoPath(String path) {
        this.takePhotoPath = path;
    }

    public String getTakePhotoPath() {
        return takePhotoPath;
    }

    public Uri getMediaIUri() {
        return mediaUri;
    }

    public File getCashLogFile() {
        return new FileCache(this).getFile(LOG_FILE);
    }

    public Uri fileUri(File file) {
        return FileUtil.fileUri(this, file);
    }

    public Uri fileUri(File file, Context context) {
        return FileUtil.fileUri(context, file);
    }

    /** The file system path of a picked or captured Uri (content is copied when it has none). */
    public String getFileDetail(Uri uri) {
        return AccessStorageApi.getPath(this, uri);
    }

    public String getMimeTypeFromFileExtension(Uri uri) {
        return FileUtil.getMimeTypeFromFileExtension(uri);
    }

    public boolean isAudioExtension(String extension) {
        if (extension == null) {
            return false;
        }
        switch (extension.toLowerCase()) {
            case "mp3":
            case "wav":
            case "m4a":
            case "aac":
            case "amr":
            case "ogg":
            case "oga":
            case "opus":
            case "flac":
            case "wma":
            case "mid":
            case "midi":
                return true;
            default:
                return false;
        }
    }

    public Intent getCameraIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** Records into a new file of the pictures folder; the result comes back as getMediaIUri(). */
    public Intent getVideoIntent() {
        File file = new File(getPicturePath(), Media.getMediaName(Media.MediaType.VIDEO));
        mediaUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public Intent getPhotoPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    public Intent getFileChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    public short fileChooserRequestCode() {
        return REQUEST_FILE_CHOOSER;
    }

    public short mediaRequestCode() {
        return REQUEST_MEDIA;
    }

    public short scribblepadRequestCode() {
        return REQUEST_SCRIBBLEPAD;
    }

    public void clearSelectedPath() {
        selected_filePaths.clear();
        selectedtext = "";
    }

    // ---------------------------------------------------------------------------------------
    // Server facts and settings
    // ---------------------------------------------------------------------------------------

    public void saveServerVersion(String version) {
        saveToPreference(Info.SERVERVERSION, version);
    }

    /** The server version from the last sign-in, "0" before any. */
    public String getServerVersion() {
        return valueForKeyFromPreference(Info.SERVERVERSION, "0");
    }

    /**
     * VersionType.SERVERVERSION_OLD (1) when the given version is newer than the server's,
     * SERVERVERSION_SAME (0) when equal, SERVERVERSION_NEW (-1) when the server is newer.
     */
    @Override
    public int compareToCurrentVersion(String value) {
        return new Version(value).compareTo(new Version(getServerVersion()));
    }

    public String getMyDisplayName() {
        if (MyDisplayName != null && !MyDisplayName.isEmpty()) {
            return MyDisplayName;
        }
        return valueForKeyFromPreference(Info.PREFERENCE_DISPLAYNAME, "");
    }

    public void saveAttachmentSupport(boolean support) {
        saveToPreference(Info.ATTACHMENT_SUPPORT, support);
    }

    public void setDisplayUsersTab(boolean display) {
        this.displayUsersTab = display;
        saveToPreference(PREF_DISPLAY_USERS_TAB, display);
    }

    /** The wall module is configured (its address came with the plug-in list). */
    public boolean outputWallState() {
        String url = valueForKeyFromPreference(Info.PREFERENCE_WALLURL);
        return url != null && !url.isEmpty();
    }

    /** Remembers a host the user signed in to, most recent first. */
    public void saveHostIP(String host) {
        if (host == null || host.trim().isEmpty()) {
            return;
        }
        ArrayList<String> hosts = getHosts();
        hosts.remove(host.trim());
        hosts.add(0, host.trim());
        saveToPreference(PREF_HOSTS, new JSONArray(hosts).toString());
    }

    public ArrayList<String> getHosts() {
        ArrayList<String> hosts = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(valueForKeyFromPreference(PREF_HOSTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                hosts.add(array.getString(i));
            }
        } catch (JSONException e) {
        }
        return hosts;
    }

    /** Stores the account sync period; true when it changed (the sync is then set up again). */
    public boolean saveSyncFrequency(int seconds) {
        if (intValueForKeyFromPreference(Info.SYNCFREQUENCY, -1) == seconds) {
            return false;
        }
        saveToPreference(Info.SYNCFREQUENCY, seconds);
        return true;
    }

    public void clearGCount() {
        synchronized (groupCounts) {
            groupCounts.clear();
            offlineCount = 0;
        }
    }

    public void incrementGCount(String group) {
        synchronized (groupCounts) {
            Short count = groupCounts.get(group);
            groupCounts.put(group, (short) ((count == null ? 0 : count) + 1));
        }
    }

    public void decrementGCount(String group) {
        synchronized (groupCounts) {
            Short count = groupCounts.get(group);
            if (count != null && count > 0) {
                groupCounts.put(group, (short) (count - 1));
            }
        }
    }

    public void incrementOffineCount() {
        synchronized (groupCounts) {
            offlineCount++;
        }
    }

    public void decrementOfflineCount() {
        synchronized (groupCounts) {
            if (offlineCount > 0) {
                offlineCount--;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Log
    // ---------------------------------------------------------------------------------------

    public void printLog(String tag, String message) {
        Log.v(tag, message);
    }

    /** Appends a line to the diagnostic log (shared from Settings). */
    public synchronized void writelog(String tag, String method, String message) {
        File file = getCashLogFile();
        try {
            boolean append = file.length() < LOG_FILE_LIMIT;
            FileWriter writer = new FileWriter(file, append);
            writer.write(PrivaliaDateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
                    + " " + tag + " " + method + " " + message + "\n");
            writer.close();
        } catch (Exception e) {
            Log.w(TAG, "log write failed", e);
        }
    }

    public void writelog(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        writelog(TAG, "exception", stringWriter.toString());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    // ---------------------------------------------------------------------------------------
    // Preferences (StatusApplication's abstract accessors)
    // ---------------------------------------------------------------------------------------

    @Override
    public int intValueForKeyFromPreference(String key, int defValue) {
        return this.preferences.getInt(key, defValue);
    }

    /** -1 when nothing is stored. */
    public int intValueForKeyFromPreference(String key) {
        return this.preferences.getInt(key, -1);
    }

    @Override
    public String valueForKeyFromPreference(String key) {
        return this.preferences.getString(key, null);
    }

    @Override
    public String valueForKeyFromPreference(String key, String defValue) {
        return this.preferences.getString(key, defValue);
    }

    @Override
    public boolean boolValueForKeyFromPreference(String key) {
        return this.preferences.getBoolean(key, false);
    }

    @Override
    public boolean boolValueForKeyFromPreference(String key, boolean defValue) {
        return this.preferences.getBoolean(key, defValue);
    }

    @Override
    public void saveToPreference(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void saveToPreference(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    @Override
    public void saveToPreference(String key, int value) {
        this.preferences.edit().putInt(key, value).apply();
    }

    public void removeValueFromPreference(String key) {
        this.preferences.edit().remove(key).apply();
    }

    /** Requests that wait for an answer, each with the timer that gives up on it. */
    private static final class TimedRequests {
        private final HashMap<String, RequestTimer> timers = new HashMap<String, RequestTimer>();

        synchronized void put(String key, RequestTimer timer) {
            RequestTimer old = timers.put(key, timer);
            if (old != null) {
                old.stop();
            }
        }

        synchronized boolean contains(String key) {
            return timers.containsKey(key);
        }

        synchronized void remove(String key) {
            RequestTimer timer = timers.remove(key);
            if (timer != null) {
                timer.stop();
            }
        }

        synchronized void clear() {
            for (RequestTimer timer : timers.values()) {
                timer.stop();
            }
            timers.clear();
        }
    }
}
