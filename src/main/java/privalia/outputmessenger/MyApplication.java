package privalia.outputmessenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import audio.AudioPlayer;
import chats.Chat;
import chats.GroupChat;
import database.DataBaseAdapter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import xmpp.SigninProcess;
import xmpp.UserHandler;
import xmpp.XmppClient;
import xmpp.filetransfer.FileTransferMonitor;
import xmpp.filetransfer.IncomingFileTransferMonitor;

/**
 * The application object of the messenger. It owns the database adapter, the XMPP client and the
 * sign-in thread, the open chats and rooms, the outgoing file queue and the preferences, and joins
 * them to the service, the timers and the desk, drive and task modules.
 */
public class MyApplication extends StatusApplication {

    private static final String TAG = "MyApplication";

    public static MyApplication appInstance = null;

    public static final int CROPSIZE = 300;
    public static final int PENDINGINTENT_CODE = 1001;
    public static final String SYMBOL_EDIT = "\u270E";
    public static final String SYMBOL_DELETE = "\u2715";
    public static final String SYMBOL_FORWARD = "1";
    public static long sleepInterval = 100;

    public XmppClient client = null;
    public SigninProcess process_signin = null;
    public UserHandler handler_user = null;
    public FileTransferManager filetransfermanager = null;
    public NotificationManager nmgr = null;

    /** All open chats (single chats, group chats, rooms, announcements) by chat id, most recent first. */
    public final LinkedHashMap<String, Chat> chatusers = new LinkedHashMap<String, Chat>();
    /** Chats created while not connected; replayed once connected. */
    public final LinkedHashMap<String, Chat> offlinechatusers = new LinkedHashMap<String, Chat>();
    public final ArrayList<Presence> userpresence = new ArrayList<Presence>();
    public final HashMap<String, FileTransferMonitor> filetransfers = new HashMap<String, FileTransferMonitor>();
    public final ArrayList<IncomingFileTransferMonitor> files_others = new ArrayList<IncomingFileTransferMonitor>();
    public final HashMap<String, AudioPlayer> file_audios = new HashMap<String, AudioPlayer>();
    public String activeSongId = "";
    public final HashSet<String> schat_ids = new HashSet<String>();
    public String schat_lastackmessageid = null;
    public ArrayList<String> selected_filePaths = new ArrayList<String>();
    public String selected_jabberid = null;
    public String selectedtext = "";
    public String lastSyncedmessageid = null;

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
    public boolean isSupportAttachment = false;
    public boolean mobilestaus = false;
    public boolean otrenabled = false;
    public boolean voicecall_encrypted = false;

    private SharedPreferences preferences = null;

    @Override
    public void onCreate() {
        appInstance = this;
        super.onCreate();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.rooms = new LinkedHashMap<String, GroupChat>();
        this.nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.dbAdapter = new DataBaseAdapter(this);
    }

    public DataBaseAdapter getDataBaseAdapter() {
        return this.dbAdapter;
    }

    // ---- preferences (StatusApplication's abstract accessors) ----

    @Override
    public int intValueForKeyFromPreference(String key, int defValue) {
        return this.preferences.getInt(key, defValue);
    }

    public int intValueForKeyFromPreference(String key) {
        return this.preferences.getInt(key, 0);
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
}
