/*
 * Extends Application to track when the app as a whole moves to the foreground or background, and
 * calls abstract hooks at those moments. Activity lifecycle callbacks record the latest activity
 * state, and onTrimMemory detects that the UI is hidden. onCreate binds the process to an internet
 * network, registers two app-only receivers, prepares a message-id log file and initializes
 * helpers and cached strings. Plugin setup methods read JSON or stored preferences and configure
 * the desk, task and drive libraries, and push tokens are sent or cleared over XMPP. Most other
 * members are preference getters and setters that go through abstract accessors a subclass
 * implements.
 */
package privalia.outputmessenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import appearance.ColorConstants;

import calendar.CalendarSettings;

import chats.GroupChat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.database.models.Settings;
import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.outputdrive.general.OutputDrive;
import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.general.OutputTaskNotification;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.UtilPreference;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import dataprovider.DataProvider;

import folder.OUMFolder;

import general.DeletePeriod;
import general.DeviceInfo;
import general.LocaleHelper;
import general.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;

import leave.LeaveSettingsHandler;

import manager.DownloadManager;

import notification.OutputNotification;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

import tallario.VoiceChat;
import tallario.VoiceChatUtil;
import tallario.voicecall.VoipBroadCastReceiver;

import popup.PopupReceiver;

import timer.Watcher;

import xmpp.DriveFileDownloadHandler;
import xmpp.DriveFileMessengerHandler;
import xmpp.DriveFileUploadHandler;
import xmpp.EventAttachmentHandler;
import xmpp.RoomAvatar;
import xmpp.XmppClient;
import xmpp.xml.DeskPlugin;

/**
 * A concrete subclass must supply the three transition hooks, preference storage, version
 * comparison and the received-file path. bindOtherSettings casts this to MyApplication, so the
 * concrete class has to be that type.
 */
public abstract class StatusApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static short NOTIFICATION_ONGOING = 9;
    /**
     * Never assigned here, but getAllRooms locks on it, so it must be set before that call;
     * synchronizing on a null reference throws NullPointerException.
     */
    public LinkedHashMap<String, GroupChat> rooms;

    /**
     * mCurrentState holds only the most recent callback from any activity, with no count per
     * activity, and the transition logic reads it in onActivityStarted and onTrimMemory.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final String NAME_WALLPAER = "oum_wallpaper";
    public static final int STATE_CREATED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_RESUMED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_DESTROYED = 6;

    /**
     * Negative so they can never be confused with the STATE_ values; mStateFlag holds only these
     * two and makes each transition hook fire once per change.
     */
    private static final int FLAG_STATE_FOREGROUND = -1;
    private static final int FLAG_STATE_BACKGROUND = -2;

    public static final String SYMBOL_VIDEOCONFERENCE = "2";
    public static final String SYMBOL_DRIVE = "3";
    public static final String SYMBOL_POLL = "4";
    public static final String SYMBOL_WORK_FLOW = "5";

    /**
     * Starting at UNKNOWN lets the very first onActivityStarted count as entering the foreground.
     */
    private int mCurrentState = STATE_UNKNOWN;
    /**
     * Starting in BACKGROUND pairs with UNKNOWN above, so the first started activity fires
     * applicationWillEnterForeground exactly once.
     */
    private int mStateFlag = FLAG_STATE_BACKGROUND;

    /**
     * Set in onCreate by createMessageidLogFile; the three synchronized log methods depend on it
     * being non-null.
     */
    private File file_messageids = null;

    /**
     * Null until a subclass assigns it; bindTask's fallback path, deleteOldDownloadedFiles,
     * deleteAllChatLogsAndFiles, disablePasswordProtection and removeMySyncAccount dereference it
     * directly.
     */
    protected DataBaseAdapter dbAdapter = null;
    public VoiceChat voiceChat = null;
    /**
     * Both receivers are created with the instance, registered in onCreate and unregistered in
     * onTerminate.
     */
    private VoipBroadCastReceiver voipBroadCastReceiver = new VoipBroadCastReceiver();
    private PopupReceiver popupReceiver = new PopupReceiver();

    public boolean enableVoiceChat = false;
    public boolean changeProfilePic = false;
    public boolean createNewRoom = false;

    public boolean enableVideoChat = false;
    public boolean allowToCreateGroupChat = true;

    private boolean enableVideoConference = false;
    public String msg_network_error = null;
    public String msg_unable_sendbuzz = null;
    public String msg_not_connected_toserver = null;
    public short size_letteravatar = 0;
    private boolean nightMode = false;

    /**
     * An empty role makes isMemberRole true and isAdminRole, isManagerRole and isUserRole false
     * until a role is stored.
     */
    public String MyRole = "";
    public String MyDisplayName = null;
    /**
     * Last push token received in sendDeviceId; clearDeviceid sends it back with a clear flag and
     * does nothing while it is still null.
     */
    private String deviceId;
    private boolean taskPluginEnabled = false;
    protected boolean teleListenerRegistered = false;


    /**
     * Reassigned by saveChatLog through the setup methods, depending on whether chat logs go to
     * shared storage or the app's private files directory.
     */
    protected File folder_receivedfile = null;
    protected File folder_thumbnail = null;
    /**
     * Kept trimmed by setCrypto; starts as an empty string, not null.
     */
    private String crypto = "";

    /**
     * The base context is swapped for the one LocaleHelper.onAttach returns before super stores
     * it, so resources read through this Application, including those cached in onCreate, resolve
     * against that wrapped context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.systemLanguage();
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the network callback is registered once per process before any helper
        // starts network work; the binding itself arrives later, asynchronously, in onAvailable.
        setupNetworkBinding();
        this.mCurrentState = STATE_UNKNOWN;
        // Registering on itself routes every activity's lifecycle into the onActivity methods
        // below, which drive the foreground and background detection.
        this.registerActivityLifecycleCallbacks(this);

        this.registerOumReceiver();
        // Must run before any call to saveMessageidToLogFile, getMessageidsFromLogFile or
        // resetMessageidLogFile, which use file_messageids.
        this.createMessageidLogFile();

        VoiceChatUtil.initialize(this);
        VoiceChat.setUpMessage(getBaseContext());

        EventAttachmentHandler.initialize(this);
        DriveFileDownloadHandler.initialize(this);
        DriveFileUploadHandler.initialize(this);
        DriveFileMessengerHandler.initialize(this);

        Resources resources = getResources();
        this.msg_network_error = resources.getString(R.string.network_erromsg);
        this.msg_not_connected_toserver = resources.getString(R.string.not_connected_to_server);
        this.msg_unable_sendbuzz = resources.getString(R.string.unable_to_send_buzz);
        // getDimension returns pixels as a float, and the cast to short drops the fraction; for
        // example 118.125 px is stored as 118.
        size_letteravatar = (short) resources.getDimension(R.dimen.photo_size_45);
        // Static default group-chat name, taken from the localized string, so it follows the
        // locale chosen in attachBaseContext.
        GroupChat.DEFAULT_NAME = resources.getString(R.string.groupchat);

        ColorConstants.initialize();
        UtilPreference.initialize(this);

        OUMFolder.initialize(this);
    }

    /**
     * Android calls onTerminate only in emulated process environments, so on ordinary devices
     * these unregister calls do not run and the receivers stay registered for the life of the
     * process.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Each unregister has its own try, so a failure on the first receiver, such as
        // IllegalArgumentException when it was never registered, still lets the second one be
        // unregistered.
        try {
            unregisterReceiver(this.voipBroadCastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(this.popupReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * A new IntentFilter is built for each receiver so each one matches only its own action
     * string.
     */
    private void registerOumReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privalia.voipaction");
        registerAppReceiver(this.voipBroadCastReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("popupAlertAction");
        registerAppReceiver(this.popupReceiver, filter);
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts sent by other apps are
     * not delivered to it; earlier releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Fires applicationWillEnterForeground only when the last recorded state is UNKNOWN, STOPPED
     * or DESTROYED and the flag says background. When moving from activity A to B, A's onPause
     * leaves PAUSED before B starts, so no hook fires. Returning from the home screen fires it
     * only if onTrimMemory has already set the flag to background.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.v("StatusApplication", " Activity Created " + this.mCurrentState + ", " + this.mStateFlag);
        if ((this.mCurrentState == STATE_UNKNOWN || this.mCurrentState == STATE_STOPPED || this.mCurrentState == STATE_DESTROYED)
                && this.mStateFlag == FLAG_STATE_BACKGROUND) {
            this.applicationWillEnterForeground();
            this.mStateFlag = FLAG_STATE_FOREGROUND;
        }
        // Set after the check so the check sees the state left by the previous callback, whichever
        // activity sent it.
        this.mCurrentState = STATE_STARTED;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.mCurrentState = STATE_RESUMED;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.mCurrentState = STATE_PAUSED;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.mCurrentState = STATE_STOPPED;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.mCurrentState = STATE_DESTROYED;
    }

    /**
     * Background detection relies on the system sending TRIM_MEMORY_UI_HIDDEN or a higher level
     * once all UI is hidden. After Home is pressed the last activity is STOPPED, so
     * applicationDidEnterBackground runs; after backing out of the last activity the state is
     * DESTROYED, so applicationDidDestroyed runs instead. The flag lets only one of them fire per
     * foreground period, and later trims do nothing until the app is foregrounded again.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.v("StatusApplication", " OnTrim Status " + this.mCurrentState + ", " + this.mStateFlag);
        if (this.mCurrentState == STATE_STOPPED && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (this.mStateFlag == FLAG_STATE_FOREGROUND) {
                this.applicationDidEnterBackground();
                this.mStateFlag = FLAG_STATE_BACKGROUND;
            }
        } else if (this.mCurrentState == STATE_DESTROYED && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (this.mStateFlag == FLAG_STATE_FOREGROUND) {
                this.applicationDidDestroyed();
                this.mStateFlag = FLAG_STATE_BACKGROUND;
            }
        }
    }

    /**
     * Called from onActivityStarted, at most once per change from background to foreground.
     */
    abstract protected void applicationWillEnterForeground();

    /**
     * Called from onTrimMemory when the last activity callback was a stop and the UI is hidden.
     */
    abstract protected void applicationDidEnterBackground();

    /**
     * Called from onTrimMemory in place of applicationDidEnterBackground when the last activity
     * callback was a destroy.
     */
    protected abstract void applicationDidDestroyed();

    /**
     * Returns -1 while the app is in the foreground and -2 while it is in the background.
     */
    protected int getmStateFlag() {
        return mStateFlag;
    }

    /**
     * Makes sure the message-id file exists at startup. A failed createNewFile is only logged; the
     * append-mode FileWriter in saveMessageidToLogFile would still create the file on the first
     * write.
     */
    private void createMessageidLogFile() {
        FileCache fileCache = new FileCache(this);
        this.file_messageids = fileCache.getFile("oum_muid");
        if (!this.file_messageids.exists()) {
            try {
                this.file_messageids.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the given text followed by a comma, so saving "a" and then "b" leaves "a,b,".
     * Synchronized with the read and reset methods on this instance, so an append never
     * interleaves with a read or truncation. Write errors are logged and dropped.
     */
    public synchronized void saveMessageidToLogFile(String ids) {

        try {
            FileWriter fileWriter = new FileWriter(this.file_messageids, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(ids + ",");
            // Closing flushes the BufferedWriter; without it the appended text could stay in the
            // buffer and never reach the file.
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the delimiter set to the start-of-input anchor, next() returns the whole file as one
     * token. An empty or missing file makes next() throw, which is caught and returned as an empty
     * string.
     */
    public synchronized String getMessageidsFromLogFile() {

        try (Scanner scanner = new Scanner(this.file_messageids)) {
            String str = "";
            str = scanner.useDelimiter("\\A").next();
            scanner.close();
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opening a PrintWriter on the file truncates it to zero length; the empty write adds nothing
     * after that.
     */
    public synchronized void resetMessageidLogFile() {
        try {
            PrintWriter printWriter = new PrintWriter(this.file_messageids);
            printWriter.write("");
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GONE also removes the view from layout, so the space it took is given back when the
     * ongoing-call bar is hidden.
     */
    public void updateOnGoingCallView(View view, boolean flag) {
        if (flag) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Saves under the fixed name NAME_WALLPAER, the same name getOUMWallPaper looks up, so each
     * save replaces what that name points to.
     */
    public void saveOUMWallPaper(Bitmap wallbitmap) {
        FileCache fileCache = new FileCache(this);
        File file = fileCache.getFile(NAME_WALLPAER);
        fileCache.saveBitmap(file, wallbitmap);
    }

    /**
     * Returns the File that FileCache maps the wallpaper name to; callers need to check exists()
     * because nothing may have been saved yet.
     */
    public File getOUMWallPaper() {
        FileCache fileCache = new FileCache(this);
        return fileCache.getFile(NAME_WALLPAER);
    }

    /**
     * Parses the plugin JSON into DeskPlugin and copies its host, ports and URLs into the desk
     * library's settings and static fields. Any exception, such as malformed JSON, is swallowed.
     * If it happens partway through, the fields assigned before it keep their new values and the
     * rest keep their old ones.
     */
    public void bindDesk(String message) {
        try {
            OutputDesk outputDesk = OutputDesk.getInstance();
            outputDesk.setDataProvider(DataProvider.class.getName());
            outputDesk.setSrp(Util.isSRP(getResources()));

            DeskPlugin deskPlugin = new DeskPlugin();
            deskPlugin.bind(new JSONObject(message));

            Settings settings = outputDesk.getDeskSettings();
            if (!settings.host.equals(deskPlugin.host)) {
                settings.host = deskPlugin.host;
            }
            OutputDesk.PORT_NO = deskPlugin.port;
            OutputDesk.PORT_ATTACHEMNT = deskPlugin.webport;
            OutputDesk.BASE_ATTACHMENT_URL = deskPlugin.baseAttachmentUrl;
            DeskApi.API_UPLOAD_ATTACHMENT = deskPlugin.emailAttachmentUploadUrl;
            DeskApi.API_CHAT_UPLOAD_ATTACHMENT = deskPlugin.chatAttachmentUrl;
            DeskApi.API_DESK_APP_CODE = deskPlugin.deskappcode;
            DeskApi.API_INTERNALTICKETINGSYSTEM = deskPlugin.internalTicktingSystemEnabled;

        } catch (Exception ex) {
        }
    }

    /**
     * Two paths. With plugin JSON, the four task keys are read in order; a missing key throws,
     * which skips the remaining setters, but taskPluginEnabled still becomes true. Without it, the
     * host is a fixed value on SRP builds or the last successful login host otherwise, with fixed
     * port 14125 and the user's own jabber id from dbAdapter, which must be non-null.
     */
    public void bindTask(String pluginInfo) {
        OutputTask outputTask = OutputTask.Companion.initialize(this);
        outputTask.setDataProvider(DataProvider.class.getName());
        outputTask.setNotificationSmallIcon(R.drawable.icon_notify);

        String host = "";
        if (pluginInfo != null) {
            try {
                JSONObject jsonObject = new JSONObject(pluginInfo);
                host = jsonObject.getString("task_connectedhost");
                outputTask.setConnectedHost(host);
                outputTask.setPORT(jsonObject.getInt("task_port"));
                outputTask.setJabberid(jsonObject.getString("task_jabberid"));
                outputTask.setUrl(Model.getString(jsonObject, "task_oturl"));
            } catch (Exception e) {
            }
            this.taskPluginEnabled = true;
        } else {
            if (Util.isSRP(getResources())) {
                host = "task.host.example";
            } else {
                // Empty when no host was stored or the stored JSON cannot be parsed.
                host = this.getLastSuccessfulHost();
                if (host.isEmpty()) {
                    // Returning here skips the notification setup below and leaves
                    // taskPluginEnabled at its previous value.
                    return;
                }
            }
            outputTask.setConnectedHost(host);
            outputTask.setJabberid(this.dbAdapter.myjabberid);
            outputTask.setPORT(14125);
            outputTask.setUrl("");
            this.taskPluginEnabled = false;
        }
        // Both paths that do not return reach this point, so the task library always gets its
        // foreground notification, launcher intent and icon once a host is set.
        OutputNotification notification = OutputNotification.getInstance();
        OutputTaskNotification outputTaskNotification = OutputTaskNotification.Companion.getInstance();
        outputTaskNotification.setForegroundNotification(notification.getTaskForegroundNotification());
        outputTaskNotification.setLauncherPendingIntent(notification.getLauncherPendingIntent());
        outputTaskNotification.setSmallIcon(R.drawable.icon_notify);
        outputTask.deleteClosedEvent();
    }

    /**
     * The data provider and received-file path are set on every call, but the file watcher is
     * registered only when plugin info is given; unBindDrive undoes that registration.
     */
    public void bindDrive(String drivePluginInfo) {
        OutputDrive outputDrive = OutputDrive.Companion.initialize(this);
        if (drivePluginInfo != null) {
            outputDrive.registerFileWatcher();
        }
        outputDrive.setDataProvider(DataProvider.class.getName());
        outputDrive.setReceivedFilePath(this.getReceivedFilePath());
    }

    /**
     * Both handlers require the concrete MyApplication type, so this cast throws
     * ClassCastException for any other subclass.
     */
    public void bindOtherSettings(){
        LeaveSettingsHandler.initialize((MyApplication) this);
        CalendarSettings.initialize((MyApplication) this);
    }

    public void unBindDrive() {
        OutputDrive outputDrive = OutputDrive.Companion.initialize(this);
        outputDrive.unregisterFileWatcher();
    }

    /**
     * The token is fetched asynchronously and the listener runs later. The token is stored in
     * deviceId before the authentication check, so clearDeviceid can use it even if nothing was
     * sent. A failed task still counts as complete; getResult then throws, and the exception is
     * caught and ignored.
     */
    protected void sendDeviceId(final XmppClient xmppClient) {
        String os = getResources().getString(R.string.android) + "_" + 34;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isComplete() && xmppClient != null) {
                    try {
                        String token = task.getResult().toString();
                        StatusApplication.this.deviceId = token;
                        if (token != null && xmppClient.isAuthenticated()) {
                            // Custom packet with cmd "42" and mt "5" carrying the token as its
                            // body; clearDeviceid sends the same shape with an extra clear
                            // attribute.
                            Message msg = new Message(null, Message.Type.custom);
                            msg.setCmd("42");
                            msg.setMt("5");
                            msg.setOs(os);
                            msg.setBody(token);
                            XMPPConnection connection = xmppClient.getConnection();
                            connection.sendPacket(msg);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * xmppClient is dereferenced without a null check, so callers must pass a non-null client.
     * Nothing is sent unless a token was captured in this process and the connection is
     * authenticated.
     */
    protected void clearDeviceid(final XmppClient xmppClient) {
        String os = getResources().getString(R.string.android);
        XMPPConnection connection = xmppClient.getConnection();
        if (connection != null && this.deviceId != null && this.deviceId != null) {
            try {
                if (connection.isAuthenticated()) {
                    Message msg = new Message(null, Message.Type.custom);
                    msg.setCmd("42");
                    msg.setMt("5");
                    msg.setOs(os);
                    msg.setBody(this.deviceId);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("clear", "1");
                    // The "clear"="1" attribute is all that sets this packet apart from the
                    // registration packet sent by sendDeviceId.
                    msg.setAttribute(map);
                    connection.sendPacket(msg);
                }
            } catch (Exception e) {
            }
        }
    }

    public abstract String getReceivedFilePath();

    public boolean isLeaveNotifyMessageSupport(){
        return true;
    }

    /**
     * Case-insensitive, so "a" and "A" both count as admin; isUserRole below compares "U"
     * case-sensitively.
     */
    public boolean isAdminRole() {
        return MyRole.equalsIgnoreCase("A");
    }

    public boolean isManagerRole() {
        return MyRole.equalsIgnoreCase("M");
    }

    /**
     * True for any role other than admin or manager, including "" and "U".
     */
    public boolean isMemberRole() {
        return !(isAdminRole() || isManagerRole());
    }

    /**
     * Changes the shared Configuration in place and applies it, so layout direction follows the
     * language; for example "ar" switches to right-to-left. Only a language code is used, with no
     * country.
     */
    public void initLocale(String lang) {
        Configuration config = this.getResources().getConfiguration();
        Locale locale = new Locale(lang);
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        getResources().updateConfiguration(config, null);
    }

    public void stopWatcher() {
        Watcher.getInstance().stop();
    }

    /**
     * Reads the boolean resource on every call, so it follows the current night or day resource
     * qualifiers; the field only caches the last answer.
     */
    public boolean isNightMode() {
        this.nightMode = getResources().getBoolean(R.bool.nightmode);
        return this.nightMode;
    }

    public boolean isNightMode(Resources resources) {

        return resources.getBoolean(R.bool.nightmode);
    }

    public void setEnableVideoConference(boolean enableVideoConference) {
        this.enableVideoConference = enableVideoConference;
    }

    public boolean isEnableVideoConference() {
        return enableVideoConference;
    }

    /**
     * Returns a copy made while holding the lock on rooms, so callers can iterate without locking;
     * writers have to lock on the same map for the copy to be consistent.
     */
    public ArrayList<GroupChat> getAllRooms() {
        synchronized (rooms) {
            return new ArrayList<GroupChat>(this.rooms.values());
        }
    }

    /**
     * Every preference helper in this class goes through these accessors, so the storage and
     * default handling come from the subclass.
     */
    public abstract int intValueForKeyFromPreference(String key, int defValue);

    public abstract String valueForKeyFromPreference(String key);

    public abstract String valueForKeyFromPreference(String key, String defValue);

    public abstract boolean boolValueForKeyFromPreference(String key);

    public abstract boolean boolValueForKeyFromPreference(String key, boolean defValue);

    public abstract void saveToPreference(String key, boolean value);

    public abstract void saveToPreference(String key, String value);

    public abstract void saveToPreference(String key, int value);

    /**
     * The feature checks below treat a result of 1 as unsupported and any other result as
     * supported.
     */
    public abstract int compareToCurrentVersion(String value);

    public boolean isSrpLightTheme(Resources resources){
        return Util.isSRP(resources) && !isNightMode(resources);
    }

    /**
     * The SSL flag is saved before the port is parsed, so a non-numeric port such as "" throws
     * NumberFormatException after the flag is already stored.
     */
    public void saveWebApi(boolean enableSsl, String port) {
        this.saveToPreference("pref_webapi_ssl", enableSsl);
        this.saveToPreference("pref_webapi_port", Integer.parseInt(port));
    }

    protected void deactivate() {
        DownloadManager.getInstance().deactivate();
        RoomAvatar.getSharedInstance().deactivate();
        EventAttachmentHandler.getInstance().deActivate();
        DriveFileUploadHandler.getInstance().deActivate();
    }

    protected void clearObjectsAndFiles() {
        OutputDrive.Companion.getInstance().deleteAll();
    }

    /**
     * Reads a stored JSON object and returns its "host" value; an unset preference, unparsable
     * JSON or a missing "host" key all give "".
     */
    private String getLastSuccessfulHost() {
        String verificationInfo = this.valueForKeyFromPreference("pref_last_successful_host", "");
        if (verificationInfo.isEmpty()) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(verificationInfo);
            return jsonObject.getString("host");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isTaskPluginEnabled() {
        return this.taskPluginEnabled;
    }

    /**
     * Several checks share thresholds: if compareToCurrentVersion("2.0.33") returns 1, poll,
     * client settings, star notes and originate-leave support all report false together.
     */
    public boolean isCalendarSupport() {
        return (this.compareToCurrentVersion("2.0.0") != 1);
    }

    public boolean isUserRole() {
        return this.MyRole.equals("U");
    }

    public boolean isReactionSupport() {
        return (this.compareToCurrentVersion("2.0.30") != 1);
    }

    public boolean isPinMessageSupport() {
        return (this.compareToCurrentVersion("2.0.32") != 1);
    }

    public boolean isPollMessageSupport() {
        return (this.compareToCurrentVersion("2.0.33") != 1);
    }

    public boolean isClientSettingsSupport(){
        return (this.compareToCurrentVersion("2.0.33") != 1);
    }

    public boolean isStarNotesSupport(){
        return (this.compareToCurrentVersion("2.0.33") != 1);
    }

    public boolean isOriginateLeaveSupport() {
        return (this.compareToCurrentVersion("2.0.33") != 1);
    }

    public boolean isCalendarSettingsSupport(){
        return (this.compareToCurrentVersion("2.0.25") != 1);
    }

    /**
     * Desk counts as enabled whenever the stored desk config is non-empty, whatever its content.
     */
    public boolean isDeskEnabled() {
        return !this.valueForKeyFromPreference("PreferenceDeskConfig", "").isEmpty();
    }

    /**
     * Linkify turns the URLs in the message into clickable spans before the dialog shows it.
     */
    public void showCalendarAlert(Context context) {
        String message = "Please update server to latest version 2.0.23 to use the following features\n- Introducing \u2018Calendar View\u2019 to plan & prioritize everything. View Weekly & Daily plans.\n- Introducing 'Meeting future' to  schedule virtual meetings for your users using audio/video call & screen sharing.\n\nFor more details visit:\nhttps://support.product.example/meetings/\n\nhttps://support.product.example/calendar-view/";
        SpannableString spannableString = new SpannableString(message);
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);
        String title = context.getResources().getString(R.string.info);
        String positiveLabel = context.getResources().getString(R.string.ok);
        ActivityUtil.showDialog(context, spannableString, title, positiveLabel);
    }

    public void showReactionAlert(Context context) {
        String message = "Kindly upgrade your Output Messenger Server to the latest version in order to enable support for react messages.";
        ActivityUtil.showDialog(context, message, context.getResources().getString(R.string.info));
    }

    public void showPinMessageAlert(Context context) {
        String message = "Kindly upgrade your Output Messenger Server to the latest version in order to enable support for Pin Message.";
        ActivityUtil.showDialog(context, message, context.getResources().getString(R.string.info));
    }

    public void showPollMessageAlert(Context context) {
        String message = "Kindly upgrade your Output Messenger Server to the latest version in order to enable support for Poll Message.";
        ActivityUtil.showDialog(context, message, context.getResources().getString(R.string.info));
    }

    public void showUpdateServerAlert(Context context) {
        String message = "Kindly upgrade your Output Messenger Server to the latest version.";
        ActivityUtil.showDialog(context, message, context.getResources().getString(R.string.info));
    }

    public boolean showTaskInCalendar() {
        return boolValueForKeyFromPreference("pref_event_show_task");
    }

    /**
     * Reads the current value, inverts it, saves it and returns the new value, so two calls in a
     * row restore the original setting.
     */
    public boolean toggleTaskInCalendar() {
        boolean enable = !showTaskInCalendar();
        saveToPreference("pref_event_show_task", enable);
        return enable;
    }

    public Context getMyDialogTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.AlertDialogAppCompatTheme);
    }

    public Context getMyDialogAppTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.AlertDialogTheme);
    }

    /**
     * The bold span is computed with indexOf: the quoted phrase starts at index 20 and is 19
     * characters long, so it covers 20 to 39 and leaves the quotes plain. The size span sets the
     * whole message to 18, and the true argument means the size is in dip.
     */
    public void showAlarmAndReminderAlert(Activity activity) {
        String message = "Please turn on the \"Alarms and Reminder\" functionality in Output Messenger";
        int pStart = message.indexOf("Alarms and Reminder");
        int pEnd = pStart + "Alarms and Reminder".length();
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), pStart, pEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String title = activity.getResources().getString(R.string.info);
        String positiveLabel = activity.getResources().getString(R.string.ok);

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                // This action opens the system screen for granting exact-alarm scheduling to the
                // app.
                Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                activity.startActivity(intent);
            }
        };
        ActivityUtil.showDialog(activity, spannableString, title, positiveLabel, callback);
    }

    /**
     * Does nothing when signed out or when the stored period is Disable. Otherwise the cutoff is
     * the calendar after PrivaliaDateUtils.getStart, moved back by the period's days, and every
     * entry whose lastModified is strictly earlier is deleted. If the folder does not exist,
     * listFiles returns null, and the loop's exception is caught.
     */
    protected void deleteOldDownloadedFiles() {
        if (!dbAdapter.isSignedOut()) {
            int index = intValueForKeyFromPreference("pref_auto_delete_download_files", DeletePeriod.Disable.ordinal());
            if (index != DeletePeriod.Disable.ordinal()) {
                DeletePeriod period = DeletePeriod.fromIndex(index);
                Calendar calendar = Calendar.getInstance();
                PrivaliaDateUtils.getStart(calendar);
                calendar.add(Calendar.DATE, -period.getDays());

                long lastDate = calendar.getTimeInMillis();
                File destinationFolder = new File(this.getReceivedFilePath());
                // Only direct entries of the folder are checked; a matching subdirectory that is
                // not empty is not removed by delete.
                File[] list = destinationFolder.listFiles(pathname -> {
                    long lastModified = pathname.lastModified();
                    return lastModified < lastDate;
                });
                try {
                    for (File file : list) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The name is resolved inside the received-file folder; delete reports failure by returning
     * false, which is ignored here.
     */
    public void deleteReceivedFile(String fileName) {
        try {
            File file = new File(this.getReceivedFilePath(), fileName);
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Above Android 10 this uses the app's first external media directory; on older releases it
     * uses the root of shared external storage. In both cases the app name is appended as a
     * subfolder.
     */
    protected String getStorageDirectoryPath() {
        if (com.privalia.srimaxutility.Util.isAndroidAbove10())
            return getExternalMediaDirs()[0].getAbsolutePath() + File.separator + this.getResources().getString(R.string.app_name);
        else
            return Environment.getExternalStorageDirectory() + File.separator + this.getResources().getString(R.string.app_name);
    }

    /**
     * Keeps one JSON object keyed by channel name. Saving "c1" at 1000 and then "c2" at 2000
     * stores {"c1":{"channel_name":"c1","start_time":1000},"c2":{...2000}}; saving a channel again
     * replaces its entry. If the stored value is not valid JSON, the new entry is not saved.
     */
    public void saveCanceledVoiceCall(String channelName, long startTime) {
        try {
            String value = getCancelledVoiceCall();
            JSONObject object;
            if (value.isEmpty()) {
                object = new JSONObject();
            } else {
                object = new JSONObject(value);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel_name", channelName);
            jsonObject.put("start_time", startTime);
            object.put(channelName, jsonObject);
            saveToPreference("pref_voice_call_cancelled_channel", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void clearCancelledVoiceCall() {
        saveToPreference("pref_voice_call_cancelled_channel", "");
    }

    public boolean isCancelledVoiceCall(String channelName) {
        String value = getCancelledVoiceCall();
        try {
            // Checking for an empty value first avoids parsing "", which would throw; malformed
            // JSON also counts as not cancelled.
            return !value.isEmpty() && new JSONObject(value).has(channelName);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns 0 when nothing is stored, the JSON is invalid or the channel has no entry, because
     * getJSONObject throws in those cases and the exception is caught.
     */
    public long getCanceledVoiceCallStartTime(String channelName) {
        try {
            String value = getCancelledVoiceCall();
            JSONObject object = new JSONObject(value);
            JSONObject jsonObject = object.getJSONObject(channelName);
            if (jsonObject != null) {
                return jsonObject.getLong("start_time");
            }
        } catch (Exception e) {
        }
        return 0;
    }

    private String getCancelledVoiceCall() {
        return valueForKeyFromPreference("pref_voice_call_cancelled_channel", "");
    }

    public void saveVoiceCallChannel(String channelName) {
        saveToPreference("pref_voice_call_channel_name", channelName);
    }

    public String getVoiceCallChannel() {
        return valueForKeyFromPreference("pref_voice_call_channel_name", "");
    }

    public boolean pictureInPhotos() {
        return boolValueForKeyFromPreference("pref_picture_in_photos", true);
    }

    public void savePictureInPhotos(boolean enable) {
        saveToPreference("pref_picture_in_photos", enable);
    }

    public void saveDeviceId(String deviceId) {
        saveToPreference("pref_device_id", deviceId);
    }

    public String getMyDeviceId() {
        return valueForKeyFromPreference("pref_device_id", "");
    }

    public void saveAccessToken(String accessToken) {
        saveToPreference("pref_access_token", accessToken);
    }

    public String getAccessToken() {
        return valueForKeyFromPreference("pref_access_token", "");
    }

    public boolean isAccessTokenEmpty() {
        return this.getAccessToken().isEmpty();
    }

    public void saveBackupNotesPassword(String password) {
        saveToPreference("pref_backup_notes_password", password);
    }

    public String notesBackupPassword() {
        return valueForKeyFromPreference("pref_backup_notes_password", "");
    }

    public void saveDoNotAutoDownloadFiles(boolean enable) {
        saveToPreference("pref_oum_do_not_auto_download_files", enable);
    }

    public boolean doNotAutoDownloadFiles() {
        return boolValueForKeyFromPreference("pref_oum_do_not_auto_download_files", false);
    }

    public void saveEditDeleteMinutes(int minutes) {
        saveToPreference("pref_oum_edit_delete_minutes", minutes);
    }

    public int editDeleteMinutes() {
        // Defaults to 3 minutes when no value has been stored.
        return intValueForKeyFromPreference("pref_oum_edit_delete_minutes", 3);
    }

    public void saveDisablePersonalMessage(boolean enable) {
        saveToPreference("pref_oum_disable_personal_message", enable);
    }

    public boolean isPersonalMessageDisabled() {
        return boolValueForKeyFromPreference("pref_oum_disable_personal_message", false);
    }

    /**
     * The folders are switched before the flag is persisted: enabled uses shared external storage,
     * disabled uses the app's private files directory. The received-folder setup sets OUMFolder's
     * root first, so the thumbnail folder read next reflects the new root.
     */
    public void saveChatLog(boolean enable) {
        if (enable) {
            this.setupDefaultReceivedFolder();
            this.setupDefaultThumbFolder();
        } else {
            this.setupPrivateReceivedFolder();
            this.setupPrivateThumbFolder();
        }
        saveToPreference("pref_save_chat_log", enable);
    }

    public boolean isSaveChatLog() {
        return boolValueForKeyFromPreference("pref_save_chat_log", true);
    }

    /**
     * Single-selection document picker for any MIME type; openFilePicker builds the same intent
     * with multiple selection allowed.
     */
    public Intent getDocumentPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    protected void setupDefaultReceivedFolder() {
        String path = getStorageDirectoryPath();
        OUMFolder oumFolder = OUMFolder.getInstance();
        // When OUMFolder accepts the root, its received folder is used and the fallback below is
        // skipped.
        if (oumFolder.setupRootPath(path)) {
            folder_receivedfile = oumFolder.receivedFileFolder();
            return;
        }
        // Fall back to the old received files folder under the storage directory
        folder_receivedfile = new File(path + File.separator + this.getResources().getString(R.string.receivedfiles));
        if (!folder_receivedfile.exists()) {
            folder_receivedfile.mkdirs();
        }
    }

    /**
     * Same path as the fallback in setupDefaultReceivedFolder, but without creating the directory.
     */
    public File oldReceivedFileFolder() {
        String path = this.getStorageDirectoryPath();
        return new File(path + File.separator + this.getResources().getString(R.string.receivedfiles));
    }

    /**
     * The result of setupRootPath is ignored here; the private files directory is used as the root
     * either way.
     */
    private void setupPrivateReceivedFolder() {
        String path = this.getFilesDir().getAbsolutePath();
        OUMFolder.getInstance().setupRootPath(path);
        folder_receivedfile = OUMFolder.getInstance().receivedFileFolder();
    }

    private void setupDefaultThumbFolder() {
        folder_thumbnail = OUMFolder.getInstance().thumbnailFolder();
    }

    private void setupPrivateThumbFolder() {
        folder_thumbnail = OUMFolder.getInstance().thumbnailFolder();
    }

    /**
     * An empty .nomedia file tells the media scanner to skip the folder, which keeps received
     * files out of gallery apps. Nothing happens if the folder does not exist yet.
     */
    public void addNoMediaFileToReceivedFolder() {
        File folder = new File(this.getReceivedFilePath());
        if (folder.exists()) {
            File file = new File(folder.getAbsolutePath() + File.separator + ".nomedia");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                }
            }
        }
    }

    public void removeNoMediaFromReceivedFolder() {
        File folder = new File(this.getReceivedFilePath());
        if (folder.exists()) {
            File file = new File(folder.getAbsolutePath() + File.separator + ".nomedia");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs only when chat-log saving is off. Clearing the database and deleting the files happens
     * on a new thread, so this returns before the work is done. Only direct files in
     * folder_receivedfile are deleted, and that field must already be set.
     */
    protected void deleteAllChatLogsAndFiles() {
        if (!this.isSaveChatLog()) {
            new Thread(() -> {
                dbAdapter.clearMessage();
                File[] files = folder_receivedfile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }).start();
        }
    }

    public String getDeviceDetail() {
        DeviceInfo deviceInfo = new DeviceInfo();
        return deviceInfo.getMyDetail();
    }

    /**
     * Only acts when the flag is set. It clears the flag and stores a startup alert asking the
     * user to set a new notes backup password.
     */
    public void disablePasswordProtection() {
        if (dbAdapter.backupnotespassword) {
            this.dbAdapter.update_backupnotespassword(false);
            this.saveToPreference("pref_startup_alert", "Password Protection is modified for Notes Backup. Please reset with a New Password.");
        }
    }

    /**
     * Looks only at the first account of the app's account type and removes it only if its name
     * matches the signed-in username. The removal runs asynchronously with no callback, and any
     * error is ignored.
     */
    protected void removeMySyncAccount() {
        try {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType(this.getString(R.string.accountType));
            if (accounts.length != 0) {
                Account account = accounts[0];
                if (account.name.equals(dbAdapter.username)) {
                    accountManager.removeAccount(account, null, null);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each calendar filter takes its default from the caller, so the default used for an unset
     * value can differ between call sites.
     */
    public boolean isCalendarFilterReminder(boolean defaultValue) {
        return boolValueForKeyFromPreference("pref_calendar_filter_reminder", defaultValue);
    }

    public boolean isCalendarFilterLeave(boolean defaultValue) {
        return boolValueForKeyFromPreference("pref_calendar_filter_leave", defaultValue);
    }

    public boolean isCalendarFilterMeeting(boolean defaultValue) {
        return boolValueForKeyFromPreference("pref_calendar_filter_meeting", defaultValue);
    }


    public boolean isCalendarFilterTask(boolean defaultValue) {
        return boolValueForKeyFromPreference("pref_calendar_filter_task", defaultValue);
    }

    public boolean isCalendarFilterHoliday(boolean defaultValue) {
        return boolValueForKeyFromPreference("pref_calendar_filter_holiday", defaultValue);
    }

    public String getCalendarSettingsSyncDate() {
        return valueForKeyFromPreference("pref_calendar_settings_sync_date", "");
    }

    public void saveCalendarSettingsSyncDate(String date) {
        saveToPreference("pref_calendar_settings_sync_date", date);
    }

    public void saveCalendarSettings(String data) {
        saveToPreference("pref_calendar_settings", data);
    }

    public String getCalendarSettings() {
        return valueForKeyFromPreference("pref_calendar_settings", "");
    }

    public int getLastSavedCalendarEventPosition() {
        return intValueForKeyFromPreference("pref_calendar_last_saved_event", 0);
    }

    public void saveLastSavedCalendarEventPosition(int position) {
        saveToPreference("pref_calendar_last_saved_event", position);
    }

    /**
     * False only when the system language code is exactly "fa"; true for every other code.
     */
    public boolean isHubCake() {
        return !LocaleHelper.getSystemLanguageCode().equals("fa");
    }

    /**
     * Stores the value trimmed of surrounding whitespace; a null argument throws
     * NullPointerException.
     */
    public void setCrypto(String crypto) {
        this.crypto = crypto.trim();
    }

    public String getCrypto() {
        return this.crypto;
    }

    /**
     * Uses the one-argument lookup, so the answer depends on that lookup returning null for an
     * unset key; an empty stored string still counts as enabled.
     */
    public boolean isDriveEnabled() {
        return this.valueForKeyFromPreference("pref_output_drive_config") != null;
    }

    public boolean isRemoteServerIdValid(String jid) {
        return jid != null && !jid.isEmpty();
    }

    public String allRemoteServerId() {
        return this.valueForKeyFromPreference("pref_oum_remote_server_ids", "");
    }

    /**
     * String.split drops trailing empty strings, so "a,b," gives [a, b], while an unset preference
     * gives a list holding one empty string.
     */
    public ArrayList<String> allRemoteServerIdAsList() {
        String serverIds = this.valueForKeyFromPreference("pref_oum_remote_server_ids", "");
        String[] serverIdArray = serverIds.split(",");
        return new ArrayList<String>(Arrays.asList(serverIdArray));
    }

    /**
     * Table names are "M" followed by the year and month in yyyyMM form, so all timestamps in the
     * same month share one name.
     */
    public String getMonthTableName(long date) {
        return "M" + PrivaliaDateUtils.formatDate(date, "yyyyMM");
    }

    public int getChipDepartmentAvatar(){
        // Uses the white icon when night-mode resources are active so it stays visible on a dark
        // background.
        if (this.isNightMode()){
            return R.drawable.icon_gc_white;
        }
        return R.drawable.icon_gc;
    }
    /**
     * From Android 14 the receiver must be registered with an explicit export flag; this method
     * registers it as exported, so broadcasts from other apps can reach it. This differs from the
     * not-exported registration used in registerAppReceiver.
     */
    public void registerMyReceiver(Context context, BroadcastReceiver reciever, IntentFilter intentFilter) {
        if (com.privalia.srimaxutility.Util.isAndroid14AndAbove()) {
            context.registerReceiver(reciever, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(reciever, intentFilter);
        }
    }

    public void setupFolderForMyUserId(String userId) {
        OUMFolder.getInstance().setupFolderForUserId(userId);
    }

    public Intent openFilePicker() {
        // Open the storage chooser
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Lets the user pick several documents at once; the selection comes back as clip data
        // rather than a single URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    public boolean isDeviceLocked() {
        final KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing.
        return myKM.isKeyguardLocked();
    }

    private void setupNetworkBinding() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no callback is registered and the process keeps using the
        // system default network.
        if (connectivityManager == null) {
            return;
        }

        // Register a callback to bind the process to an available internet network
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // Registered once per process from onCreate. Each onAvailable rebinds the whole process,
        // so the network announced most recently carries all of the process's sockets until it is
        // lost. The process then falls back to the default network.
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(@NonNull Network network) {
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Only the network the process is bound to triggers an unbind. For example, if
                // Wi-Fi and then cellular become available and Wi-Fi is lost, the process stays
                // bound to cellular.
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            }
        });
    }
}
