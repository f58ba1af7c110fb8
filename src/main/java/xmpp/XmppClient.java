/*
 * Wraps one XMPPConnection for the messenger app and sends the app's custom packets over it. A
 * constructor (or initializeSRP) builds the connection configuration from host strings, and
 * signin, otpAuthentication and reconnectionSuccessful record the host that worked so the next
 * initialize can put it first. Most public methods build a custom Message tagged with mt/cmd
 * attributes. Some only send it; others open a PacketCollector filtered on the packet id before
 * sending and block for up to RESPONSE_TIME_OUT waiting for the reply. The rosterrequested and
 * logrequested flags stop repeat requests within one session and are cleared in
 * connectionClosedOnError. A licence and version path (tag, gengar, ironTail and helpers that
 * cache a once-a-day HTTP response in preferences) can disconnect the app and send it back to the
 * login screen.
 */
package xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import appearance.ChatTheme;

import calendar.CalSettPacketListener;

import chats.Chat;
import chats.GroupChat;
import chats.MessageStatus;
import chats.PinMessage;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.privalia.outputdrive.general.OutputDrive;
import com.privalia.outputdrive.general.Role;
import com.privalia.outputtaskkotlinlib.database.model.Leave;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.PrivaliaStringUtils;
import com.privalia.srimaxutility.Util;
import com.privalia.srimaxutility.server.Server;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import dataprovider.DataProvider;

import general.Result;
import general.Returnresult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import model.Poll;
import model.PollVote;

import notes.Reminder;
import notes.SharedUser;

import notification.OutputNotification;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MessageSeenFragment;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import com.privalia.srimaxutility.server.Version;

import xmpp.log.IncomingLogRequest;
import xmpp.log.SingleChatLog;
import xmpp.rooms.IncomingRooms;

public class XmppClient implements ConnectionListener{
    /**
     * Default server port, used when a host string carries no ":port" part, by initializeSRP(host)
     * and by addExtraHost(host); 14121 fits the short range, which tops out at 32767.
     */
    public static final short PORT_NO = 14121;
    public static final short PORT_NO_VOICECHAT = 14124;
    /**
     * PORTNO_NOTES and PORT_API hold the same value, 14125, so either name refers to the same
     * port.
     */
    public static final short PORTNO_NOTES = 14125;
    public static final short PORT_API = 14125;
    /**
     * 20 000 ms, so every collector wait below gives up after 20 seconds and then treats the
     * request as unanswered.
     */
    public static final int RESPONSE_TIME_OUT = 1000 * 20;
    /**
     * Mutable and static, so every instance shares it; makeFullJabberid and makeJapperId read it
     * at call time, which means setDefaultServer must run before any JIDs are built.
     */
    public static String DEFAULT_SERVER = "a";
    /**
     * Resource part placed after the slash in full JIDs and passed to every login and
     * configuration.
     */
    public static final String resource = "om";
    /**
     * Opaque plugin identifiers attached through setPluginid; PLUGINID_REMINDER is reused for
     * leave and calendar packets as well as reminders.
     */
    public static final String PLUGIN_ID_NOTES = "C6/tDx3W2YWfmScpTrdeBQ==";
    public static final String PLUGINID_TASK = "6/DIoaiWhsc=";
    public static final String PLUGINID_REMINDER = "2R4Qq1nJ0p/RKgKsqTO3nw==";
    public static final String PLUGINID_DRIVE = "UdqEWzO8mfEEXKR5Ai+Aow==";
    public static final String XMPPBODY_KEY = "privalia";
    /**
     * JSON keys of the last-successful-host record that saveLastSuccessful writes and initialize
     * reads back.
     */
    public static final String KEY_PORT = "port";
    public static final String KEY_HOST = "host";
    public static final String LANGUAGE = XMPPBODY_KEY;
    private MyApplication app;
    private String username;
    private String password;
    /**
     * Only the four-argument constructor sets this; each entry is "host" or "host:port", and entry
     * 0 becomes the primary address.
     */
    private String[] hosts = null;
    /**
     * Holds the most recent background thread started by forcedisconnect.
     */
    private Thread thread_disconnect = null;
    private ConnectionConfiguration config = null;
    private XMPPConnection connection = null;
    private boolean authNoResponse = false;
    /**
     * Licence key taken from the second field of the last cmd 137 reply; tag clears it before each
     * check, meteorAssault sends it, and gengar runs its version-gap test only while it is empty.
     */
    private String lcKey = "";
    public IncomingRooms irooms = null;
    public SingleChatLog singleChatLog = null;
    /**
     * Set by requstLog and cleared only through setLogrequested or connectionClosedOnError, so at
     * most one log request runs per session.
     */
    private boolean logrequested = false;
    /**
     * Shared by getRoster and reloadRostersAndPresence, so only the first of the two succeeds
     * until connectionClosedOnError clears it.
     */
    private boolean rosterrequested = false;

    /**
     * Leaves config and connection null; initializeSRP must be called before any method that
     * touches them, or that method throws a NullPointerException.
     */
    public XmppClient(MyApplication app, String username, String password) {
        this.username = username;
        this.password = password;
        this.app = app;
    }

    /**
     * Builds config and connection at once through initialize, but does not connect;
     * connectToServer and signin must follow in that order.
     */
    public XmppClient(MyApplication app, String[] hosts, String username, String password) {
        this.hosts = hosts;
        this.username = username;
        this.password = password;
        this.app = app;
        initialize();
    }

    /**
     * Example: with DEFAULT_SERVER "a", userid "42" gives "42@a/om".
     */
    public static String makeFullJabberid(String userid) {
        return userid + "@" + DEFAULT_SERVER + "/" + resource;
    }

    /**
     * Bare JID with no resource: userid "42" with server "a" gives "42@a".
     */
    public static String makeJapperId(String userid) {
        return userid + "@" + DEFAULT_SERVER;
    }

    public static void setDefaultServer(String server) {
        DEFAULT_SERVER = server;
    }

    public void initializeSRP(String host) {
        initializeSRP(host, PORT_NO);
    }

    /**
     * Fills two configurations with the same flags: config, which gets the device id, token and
     * device info and backs this connection, and the static XMPPConnection.custom_configuration.
     * The roster is not loaded at login and presence is not sent automatically, so getRoster or
     * reloadRostersAndPresence has to ask for them later.
     */
    public void initializeSRP(String host, int port) {
        config = new ConnectionConfiguration(host, port);
        config.setDebuggerEnabled(true);
        config.setReconnectionAllowed(true);
        config.setRosterLoadedAtLogin(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSASLAuthenticationEnabled(true);
        config.setSendPresence(false);
        config.setLoginInfo(username, password, resource);
        // custom_configuration is static on XMPPConnection, so each call here or in initialize
        // replaces it for all connections.
        XMPPConnection.custom_configuration = new ConnectionConfiguration(host, port);
        XMPPConnection.custom_configuration.setDebuggerEnabled(true);
        XMPPConnection.custom_configuration.setReconnectionAllowed(true);
        XMPPConnection.custom_configuration.setRosterLoadedAtLogin(false);
        XMPPConnection.custom_configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        XMPPConnection.custom_configuration.setSASLAuthenticationEnabled(true);
        XMPPConnection.custom_configuration.setSendPresence(false);
        XMPPConnection.custom_configuration.setLoginInfo(username, password, resource);

        config.setDeviceId(app.getMyDeviceId());
        config.setToken(app.getAccessToken());
        config.setDeviceInfo(app.getDeviceDetail());

        // The connection is built only after config is complete, because it takes config in its
        // constructor. The three sync dates from preferences are handed to it, and
        // reloadRostersAndPresence later copies them into the roster packet.
        connection = new XMPPConnection(config);
        connection.setUserupdateddate(app.valueForKeyFromPreference("userupdateddate"));
        connection.setGroupupdateddate(app.valueForKeyFromPreference("groupupdateddate"));
        connection.setRefreshdate(app.valueForKeyFromPreference("refreshdate"));
        // Registering this object is what lets connectionClosedOnError clear the request flags and
        // reconnectionSuccessful record the working host.
        connection.addConnectionListener(this);
        // Replaces app.handler_user with a new UserHandler bound to the connection just created.
        registerrosterlistener();
    }

    /**
     * Splits hosts[0] on ":" and treats exactly two parts as host and port: "chat.local:5222"
     * gives port 5222, and "chat.local" gives PORT_NO. An IPv6 literal such as "::1" splits into
     * three parts, so it is used whole with PORT_NO. A non-numeric port throws
     * NumberFormatException out of the constructor, and an empty array throws on hosts[0].
     */
    private void initialize() {
        String[] hiphen = null;
        hiphen = hosts[0].split(":");
        if (hiphen.length == 2) {
            config = new ConnectionConfiguration(hiphen[0].trim(), Integer.parseInt(hiphen[1].trim()));
            XMPPConnection.custom_configuration = new ConnectionConfiguration(hiphen[0].trim(), Integer.parseInt(hiphen[1].trim()));
        } else {
            config = new ConnectionConfiguration(hosts[0].trim(), PORT_NO);
            XMPPConnection.custom_configuration = new ConnectionConfiguration(hosts[0].trim(), PORT_NO);
        }
        config.setDebuggerEnabled(true);
        config.setReconnectionAllowed(true);
        config.setRosterLoadedAtLogin(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSASLAuthenticationEnabled(true);
        config.setSendPresence(false);
        config.setLoginInfo(username, password, resource);
        XMPPConnection.custom_configuration.setDebuggerEnabled(true);
        XMPPConnection.custom_configuration.setReconnectionAllowed(true);
        XMPPConnection.custom_configuration.setRosterLoadedAtLogin(false);
        XMPPConnection.custom_configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        XMPPConnection.custom_configuration.setSASLAuthenticationEnabled(true);
        XMPPConnection.custom_configuration.setSendPresence(false);
        XMPPConnection.custom_configuration.setLoginInfo(username, password, resource);

        config.setDeviceId(app.getMyDeviceId());
        config.setToken(app.getAccessToken());
        config.setDeviceInfo(app.getDeviceDetail());

        // The remaining entries become extra host addresses, parsed with the same two-part rule as
        // the first.
        for (short i = 1; i < hosts.length; i++) {
            hiphen = hosts[i].split(":");
            if (hiphen.length == 2) {
                config.addHostAddress(hiphen[0].trim(), Integer.parseInt(hiphen[1].trim()));
            } else {
                config.addHostAddress(hosts[i].trim(), PORT_NO);
            }
        }
        connection = new XMPPConnection(config);
        connection.setUserupdateddate(app.valueForKeyFromPreference("userupdateddate"));
        connection.setGroupupdateddate(app.valueForKeyFromPreference("groupupdateddate"));
        connection.setRefreshdate(app.valueForKeyFromPreference("refreshdate"));
        connection.addConnectionListener(this);
        registerrosterlistener();

        // The saved record is JSON such as {"host":"chat.local","port":14121}; it is passed to
        // resetHostAddressOrder. A missing preference is skipped, and bad JSON or a missing key is
        // caught and ignored.
        try {
            String host = app.valueForKeyFromPreference("pref_last_successful_host");
            if (host != null) {
                JSONObject j = new JSONObject(host);
                config.resetHostAddressOrder(new HostAddress(j.getString(KEY_HOST), j.getInt(KEY_PORT)));
            }
        } catch (Exception err) {

        }
    }


    /**
     * Appends another address to the existing config after construction, using PORT_NO.
     */
    public void addExtraHost(String host) {
        config.addHostAddress(host, PORT_NO);
    }

    public void addExtraHost(String host, int portNo) {
        config.addHostAddress(host, portNo);
    }

    /**
     * The flag is written to config before connecting so the connection starts with the chosen
     * reconnection behaviour; connect failures propagate as XMPPException.
     */
    public void connectToServer(boolean reconnectionAllowed) throws XMPPException {
        config.setReconnectionAllowed(reconnectionAllowed);
        connection.connect();
    }

    public void registerrosterlistener() {
        app.handler_user = new UserHandler(app, connection);
    }

    /**
     * The host is recorded only when login returns normally; if login throws, the exception
     * propagates and nothing is saved.
     */
    public void signin() throws XMPPException {
        connection.login(username, password, resource);

        saveLastSuccessful(connection.getHost(), connection.getPort());

    }

    /**
     * Same as signin but authenticates with a one-time token, then records the working host.
     */
    public void otpAuthentication(final String token) throws XMPPException {
        connection.loginOTP(token);
        saveLastSuccessful(connection.getHost(), connection.getPort());
    }

    /**
     * Turns reconnection off before disconnecting so that the connection's automatic reconnection
     * does not restart the session. The disconnect runs on its own thread, so this returns at once
     * and errors are only printed.
     */
    public void forcedisconnect() {
        config.setReconnectionAllowed(false);
        thread_disconnect = new Thread() {
            public void run() {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread_disconnect.start();
    }

    /**
     * Disconnects on the calling thread and leaves the reconnection flag as it is, unlike
     * forcedisconnect.
     */
    public void disconnect() {
        connection.disconnect();
    }

    /**
     * Writes true only when the flag is currently false; either way, reconnection ends up allowed.
     */
    public void enableReconnection() {
        if (config.isReconnectionAllowed()) {

        } else {
            config.setReconnectionAllowed(true);
        }
    }

    public void disableReconnection() {
        config.setReconnectionAllowed(false);
    }

    public boolean isAuthenticated() {
        return connection.isAuthenticated();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setAuthNoResponse(boolean b) {
        authNoResponse = b;
    }

    public boolean isAuthNoResponse() {
        return authNoResponse;
    }

    public ChatManager getChatManager() {
        return connection.getChatManager();
    }

    public String getHost() {
        return connection.getHost();
    }

    /**
     * A host containing ":" is an IPv6 literal, so it is bracketed ("fe80::1" becomes "[fe80::1]")
     * the way URLs write such addresses before a port.
     */
    public String getFormatedHost(){
        String host = getHost();
        if(host.contains(":")){
            host = "[" + host + "]";
        }
        return host;
    }

    public String getUser() {
        return connection.getUser();
    }

    /**
     * Node part of the logged-in JID: "42@a/om" gives "42".
     */
    public String getUserid() {
        return StringUtils.parseName(getUser());
    }

    /**
     * Compares node parts only and ignores case, so "42@other/x" counts as the current user when
     * logged in as "42@a/om".
     */
    public boolean isMyUserId(String from) {
        String userid = StringUtils.parseName(from);
        String me = getUserid();
        if (me.equalsIgnoreCase(userid)) {
            return true;
        }
        return false;
    }


    /**
     * Resends every stored message whose status is MessageStatus.LOCAL as a chat message. Each
     * resend reuses the stored packet id and is marked as a retry.
     */
    public void retryMesssages() {
        String[] columns = {"jabberid", "messageid", "message"};
        Cursor cursor = app.getDataBaseAdapter().getMessages(columns, (short) MessageStatus.LOCAL.ordinal());
        if (cursor.moveToFirst() == true) {
            do {
                String chatid = cursor.getString(0);
                String pocketid = cursor.getString(1);
                String message = cursor.getString(2);
                Message msg = new Message(chatid, Message.Type.chat);
                msg.setFrom(getUser());
                msg.setPacketID(pocketid);
                msg.setBody(message);
                msg.setRetry(true);
                connection.sendPacket(msg);
            } while (cursor.moveToNext() == true);
        }
        cursor.close();
    }

    public void setLogrequested(boolean logrequested) {
        this.logrequested = logrequested;
    }

    public boolean isLogrequested() {
        return logrequested;
    }

    /**
     * Returns false without doing anything while an earlier request is flagged. Otherwise it sets
     * the flag before starting the thread, so a second call made meanwhile is refused.
     * IncomingLogRequest runs in the background and its exceptions are swallowed.
     */
    public boolean requstLog() {
        if (isLogrequested()) {
            return false;
        } else {
            setLogrequested(true);
        }
        (new Thread(new Runnable() {
            public void run() {
                try {
                    IncomingLogRequest logrequest = new IncomingLogRequest(app);
                    logrequest.processPacket(null);
                } catch (Exception ex) {

                }
            }
        })).start();
        return true;
    }


    /**
     * Asks the connection for the roster once per session; later calls return false until
     * connectionClosedOnError clears the flag.
     */
    public boolean getRoster() {
        if (rosterrequested == true) {
            return false;
        }
        connection.getRoster();
        rosterrequested = true;
        return true;
    }

    /**
     * Sends a RosterPacket carrying the connection's three sync dates and flags. "userscount" is
     * the local user count as text (120 users gives "120"), and "nofiledownload" is added only
     * when the app is set not to auto-download files. It returns false if a roster request was
     * already made this session.
     */
    public boolean reloadRostersAndPresence() {
        if (rosterrequested == true) {
            return false;
        }
        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setUserupdateddate(connection.getUserupdateddate());
        rosterPacket.setGroupupdateddate(connection.getGroupupdateddate());
        rosterPacket.setRefreshdate(connection.getRefreshdate());
        int userCount = app.getDataBaseAdapter().getUserCount();
        Map<String, String> atrr = new HashMap<>();
        atrr.put("minify", "1");
        atrr.put("syncpersonalmessage", "1");
        atrr.put("userscount", userCount + "");
        if (app.doNotAutoDownloadFiles()) {
            atrr.put("nofiledownload", "1");
        }
        rosterPacket.setAttribute(atrr);
        connection.sendPacket(rosterPacket);
        rosterrequested = true;
        return true;
    }

    @Override
    public void connectionClosed() {
    }

    /**
     * Only an error close clears the flags; a normal connectionClosed leaves them set, so requests
     * stay blocked after a deliberate disconnect.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        rosterrequested = false;
        logrequested = false;
        Log.v("XMPPClient", "Connection Closed so reset Roster requested");
    }


    @Override
    public void reconnectingIn(int i) {

    }

    /**
     * Records the host a reconnection landed on, just as a fresh login does.
     */
    @Override
    public void reconnectionSuccessful() {
        saveLastSuccessful(connection.getHost(), connection.getPort());
    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    public void sendPacket(Packet packet) {
        XmppClient.this.getConnection().sendPacket(packet);
    }

    /**
     * Changes only the password in config; the password field that signin passes to login is left
     * as it is.
     */
    public void changePassword(String password) {
        config.setPassword(password);
    }

    /**
     * Custom packet mt 5, cmd 103, with the device id as body; the argument named to is written as
     * the sender, not the recipient. It returns false only if building or sending throws.
     */
    public boolean sendSignoutToDevice(String deviceId, String to) {
        try {
            Message notifyCreation = new Message();
            notifyCreation.setType(Message.Type.custom);
            notifyCreation.setFrom(to);
            notifyCreation.setMt("5");
            notifyCreation.setCmd("103");
            notifyCreation.setBody(deviceId);
            connection.sendPacket(notifyCreation);
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    // Sends a sign-out request without a device id
    public void sendClearAccessToken() {
        this.sendSignoutToDevice("", connection.getUser());
    }

    /**
     * Works over a copied list of chat entries and leaves every chat that is not a room. It then
     * deletes stored messages and clears the two sync markers, so the log request that follows
     * starts from nothing. Unlike requstLog, it neither checks nor sets logrequested.
     */
    public void resetAndRequestAsNewLogMessages() {
        try {
            List<Map.Entry<String, Chat>> allChat = new LinkedList(app.getAllChats().entrySet());
            for (Map.Entry<String, Chat> entry : allChat) {
                Chat chat = entry.getValue();
                if (!chat.isRoom()) {
                    chat.leaveChat();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        app.getDataBaseAdapter().deleteExistingMessage();
        app.removeValueFromPreference("messagestatuscateogryid");
        app.removeValueFromPreference("serverlastsyncedmessageid");
        Thread r = new Thread() {
            @Override
            public void run() {
                try {
                    IncomingLogRequest logrequest = new IncomingLogRequest(app);
                    logrequest.processPacket(null);
                } catch (Exception ex) {

                }
            }
        };
        r.start();
    }

    /**
     * Replies to a voice call with cmd 56, A=1 and the session key K, then sends the cancel notice
     * to the user's own other sessions. The result is true once the reply is sent, because the
     * follow-up catches its own errors.
     */
    public boolean sendAcceptVoiceChat(String from, String mt, String sessionKey) {
        boolean sendAccept = false;
        try {
            Message notifyCreation = new Message();
            notifyCreation.setType(Message.Type.custom);
            notifyCreation.setTo(from);
            notifyCreation.setMt(mt);
            notifyCreation.setCmd("56");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("A", "1");
            atrr.put("K", sessionKey);
            notifyCreation.setAttribute(atrr);
            connection.sendPacket(notifyCreation);
            sendAccept = true;
            cancelVoiceInMyOtherDevice(sessionKey, null, false);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return sendAccept;
    }

    /**
     * Identical to sendAcceptVoiceChat except that A=0 declines the call; the user's other
     * sessions are also told to stop ringing.
     */
    public boolean sendCancelVoiceChat(String from, String mt, String sessionKey) {
        boolean sendAccept = false;
        try {
            Message notifyCreation = new Message();
            notifyCreation.setType(Message.Type.custom);
            notifyCreation.setTo(from);
            notifyCreation.setMt(mt);
            notifyCreation.setCmd("56");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("A", "0");
            atrr.put("K", sessionKey);
            notifyCreation.setAttribute(atrr);
            connection.sendPacket(notifyCreation);
            sendAccept = true;
            cancelVoiceInMyOtherDevice(sessionKey, null, false);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return sendAccept;
    }

    /**
     * The arguments cross over here: senderName goes into mt and the mt argument goes into the
     * "sname" attribute. C=1 marks an ended call for session K.
     */
    public boolean sendDisconnectVoiceCall(String from, String mt, String sessionKey, String senderName) {
        boolean sendAccept = false;
        try {
            Message notifyCreation = new Message();
            notifyCreation.setType(Message.Type.custom);
            notifyCreation.setTo(from);
            notifyCreation.setMt(senderName);
            notifyCreation.setCmd("56");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("C", "1");
            atrr.put("K", sessionKey);
            atrr.put("sname", mt);
            notifyCreation.setAttribute(atrr);
            connection.sendPacket(notifyCreation);
            sendAccept = true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return sendAccept;
    }

    /**
     * Addressed to the user's own full JID, so the user's other sessions receive A=0 for session
     * K. "gkey" is added only when a group session key is supplied, and isGroup sets the chat-room
     * flag.
     */
    public void cancelVoiceInMyOtherDevice(String sessionkey, String groupsessionkey, boolean isGroup) {
        try {
            Message notifyCancel = new Message();
            notifyCancel.setType(Message.Type.custom);
            notifyCancel.setTo(connection.getUser());
            notifyCancel.setCmd("56");
            notifyCancel.setChatRoom(isGroup);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("A", "0");
            atrr.put("K", sessionkey);
            if (groupsessionkey != null) {
                atrr.put("gkey", groupsessionkey);
            }
            notifyCancel.setAttribute(atrr);
            connection.sendPacket(notifyCancel);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Declines a group call by sending A=0 with the group key to gto and then notifying the user's
     * own sessions. Any exception is swallowed, so the caller gets no sign of failure.
     */
    public void rejectGroupVoiceCall(String sessionKey, String gto, String groupSessionKey, boolean isGroup) {
        try {
            Message msg = new Message();
            msg.setType(Type.custom);
            msg.setFrom(app.client.getUser());
            msg.setCmd("56");
            msg.setTo(gto);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("A", "0");
            atrr.put("gkey", groupSessionKey);
            msg.setAttribute(atrr);
            sendPacket(msg);
            cancelVoiceInMyOtherDevice(sessionKey, groupSessionKey, isGroup);
        } catch (Exception err) {

        }
    }

    /**
     * Starts a one-to-one call with mt 2, cmd 56, R=1 and the caller-generated session key.
     */
    public boolean sendVoiceChatRequest(String otherUser, String sessionKey) {
        boolean requestsend = false;
        try {
            Message notifyCreation = new Message();
            notifyCreation.setType(Message.Type.custom);
            notifyCreation.setFrom(connection.getUser());
            notifyCreation.setTo(otherUser);
            notifyCreation.setMt("2");
            notifyCreation.setCmd("56");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("R", "1");
            atrr.put("K", sessionKey);
            notifyCreation.setAttribute(atrr);
            connection.sendPacket(notifyCreation);
            requestsend = true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return requestsend;
    }

    /**
     * The body has six "||"-separated fields, and a first field of 0 marks a new group: name
     * "Team" and description "Ops" give "0||Team||0||Ops||||". The collector is created before
     * sending so a fast reply cannot be missed. The result is true if any packet with this id
     * arrives within 20 s; its content is not inspected.
     */
    public boolean addMyGroup(String name, String description) {
        Message pkt = new Message();
        pkt.setType(Type.custom);
        pkt.setFrom(connection.getUser());
        pkt.setCmd("105");
        pkt.setMt("5");
        pkt.getPacketID();
        String body = "0||" + name + "||" + "0" + "||" + description + "||" + "||" + "";
        pkt.setBody(body);
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
        this.sendPacket(pkt);
        boolean result = collector.nextResult(
                XmppClient.RESPONSE_TIME_OUT) != null;
        collector.cancel();
        return result;

    }

    /**
     * Same layout as addMyGroup but with the real id, and the archived flag written as
     * "true"/"false": id 7, "Team", false, "Ops", url "u" gives "7||Team||false||Ops||||u".
     */
    public boolean editMyGroup(int groupConferenceId, String name, boolean archieved, String description, String imageUrl) {
        Message pkt = new Message();
        pkt.setType(Type.custom);
        pkt.setFrom(connection.getUser());
        pkt.setCmd("105");
        pkt.setMt("5");
        pkt.getPacketID();
        String body = groupConferenceId + "||" + name + "||" + archieved + "||" + description + "||" + "||" + imageUrl;
        pkt.setBody(body);
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
        this.sendPacket(pkt);
        boolean result = collector.nextResult(
                XmppClient.RESPONSE_TIME_OUT) != null;
        collector.cancel();
        return result;
    }

    /**
     * Only the id and the third field are filled in, with "1"/"0" for delete: id 7 with
     * delete=true gives "7||||1||||||".
     */
    public boolean deleteMyGroup(int groupConferenceId, boolean delete) {
        Message pkt = new Message();
        pkt.setType(Type.custom);
        pkt.setFrom(connection.getUser());
        pkt.setCmd("105");
        pkt.setMt("5");
        pkt.getPacketID();
        String body = groupConferenceId + "||" + "||" + (delete ? "1" : "0") + "||" + "||" + "||" + "";
        pkt.setBody(body);
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
        this.sendPacket(pkt);
        boolean result = collector.nextResult(
                XmppClient.RESPONSE_TIME_OUT) != null;
        collector.cancel();
        return result;

    }

    /**
     * Borrows server and resource from the logged-in JID: logged in as "42@a/om", userId "17"
     * gives "17@a/om".
     */
    public String jidFromUserid(String userId) {
        String fullJid = getUser();
        return userId + "@" + StringUtils.parseServer(fullJid) + "/" + StringUtils.parseResource(fullJid);
    }

    /**
     * Returns NotConnectedToServer before building anything when not authenticated. A single chat
     * is addressed by chat id and a group by its group address. SomeOther is returned only if
     * sending throws.
     */
    public Returnresult requestVideoConference(Chat chat) {
        Returnresult res;
        if (isAuthenticated() == false) {
            return Returnresult.NotConnectedToServer;
        }
        Message msg = new Message();
        msg.setType(Type.custom);
        if (chat.isSingleChat()) {
            msg.setTo(chat.getChatId());
        } else {
            msg.setTo(chat.castToGroupChat().getTo());
        }
        msg.setChatRoom(chat.isRoom());
        msg.setMt("5");
        msg.setCmd("120");
        try {
            sendPacket(msg);
            res = Returnresult.Success;
        } catch (Exception ex) {
            res = Returnresult.SomeOther;
        }
        return res;
    }

    /**
     * Waits Util.timeInterval(10) for a reply with the same packet id. A reply without errmsg is
     * success, a reply with errmsg means the edit window is over, and no reply is a timeout. The
     * cast to Message sits inside the try, so a different packet type becomes an Error.
     */
    public Result sendEditedMessage(Message msg){
        String packetid = msg.getPacketID();
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packetid));
        Result result;
        try{
            connection.sendPacket(msg);
            Packet packet = collector.nextResult(Util.timeInterval(10));
            if(packet != null){
                if(((Message)packet).getErrmsg() == null){
                    result = new Result.Success<>(true);
                }else{
                    result = new Result.Error(new Exception("Message Edit,Delete Time Expired."));
                }

            }else{
                result = new Result.Error(new Exception("Edit message request time out."));
            }
        }catch (Exception ex){
            result = new Result.Error(ex);
        }
        collector.cancel();
        return result;
    }

    /**
     * Walks the reminder's shared users. The current user gets only a local notification, and only
     * when sendToMeIfReminderIsRead is set and that entry is read. Every other user gets a cmd 47
     * packet at their full JID. A failed send sets the result to false but the loop goes on to the
     * remaining users.
     */
    public boolean sendReminderAlert(String title, String description, String reminderId, String remindertime, boolean sendToMeIfReminderIsRead) {
        DataBaseAdapter dba = MyApplication.appInstance.getDataBaseAdapter();
        Cursor cursor = dba.getEntrySharedUsers(reminderId);
        boolean send = true;
        if (cursor.moveToFirst()) {
            do {
                Map<String, String> atrr = new HashMap<String, String>();
                SharedUser reminderUser = new SharedUser(cursor);
                if (sendToMeIfReminderIsRead && reminderUser.userId.equals(dba.myuserid) && reminderUser.isRead()) {
                    OutputNotification.getInstance().notifyReminder(title, OutputNotification.OUTPUT_MESSENGER_REMINDER, reminderId);
                } else if (!reminderUser.userId.equals(dba.myuserid)) {
                    try {
                        Message notifyOfReminder = new Message();
                        notifyOfReminder.setType(Message.Type.custom);
                        notifyOfReminder.setTo(makeFullJabberid(reminderUser.userId));
                        notifyOfReminder.setFrom(getUser());
                        notifyOfReminder.setCmd("47");
                        notifyOfReminder.setPluginid(PLUGINID_REMINDER);
                        // The reminder time is converted from GMT to local time, keeping the same
                        // pattern for input and output.
                        atrr.put("rtime", Util.GmtToLocal2(remindertime, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"));
                        // Both title and description present: title goes in an attribute and
                        // description in the body. Only a description: description in the body.
                        // Otherwise the title is the body, even if it is empty.
                        if (!title.isEmpty() && !description.isEmpty()) {
                            atrr.put("title", title);
                            notifyOfReminder.setBody(description);
                        } else if (!description.isEmpty()) {
                            notifyOfReminder.setBody(description);
                        } else {
                            notifyOfReminder.setBody(title);
                        }
                        notifyOfReminder.setAttribute(atrr);
                        sendPacket(notifyOfReminder);
                    } catch (Exception err) {
                        send = false;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return send;
    }

    /**
     * Skipped while XMPPConnection.SRP is set. Otherwise writes JSON such as
     * {"host":"chat.local","port":14121} for initialize to read back; any error leaves the old
     * value.
     */
    private void saveLastSuccessful(String host, int port) {
        if (!XMPPConnection.SRP) {
            try {
                JSONObject j = new JSONObject();
                j.put(KEY_HOST, host);
                j.put(KEY_PORT, port);
                app.saveToPreference("pref_last_successful_host", j.toString());
            } catch (Exception err) {

            }
        }
    }

    /**
     * The preference holds a JSON array of reminder ids. The loop stops at the first failed send
     * and only the ids before it are removed: for ["5","6","7"] where "6" fails, ["6","7"] is
     * saved back. An id whose reminder no longer exists keeps the previous isSend value, so it is
     * counted as sent and removed.
     */
    public void sendPendingReminderAlertToUser() {
        String reminderIdsString = app.valueForKeyFromPreference("pref_remind_user_reminderId", "");
        if (reminderIdsString.isEmpty() || reminderIdsString.equals("[]")) return;
        try {
            JSONArray arr = new JSONArray(reminderIdsString);
            DataBaseAdapter dba = app.getDataBaseAdapter();
            boolean isSend = true;
            List<Integer> removeItems = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                String reminderid = arr.getString(i);
                Reminder reminder = dba.getReminder(reminderid);
                isSend = reminder != null ? sendReminderAlert(reminder.title, reminder.description, reminderid, reminder.getReminderUTFDate(), false) : isSend;
                if (!isSend) {
                    break;
                }
                removeItems.add(i);
            }
            Collections.sort(removeItems);
            // Removing from the highest index down keeps the lower indices pointing at the same
            // elements.
            for (int i = removeItems.size() - 1; i >= 0; i--) {
                int index = removeItems.get(i);
                arr.remove(index);
            }
            app.saveToPreference("pref_remind_user_reminderId", arr.toString());

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reuses the caller's packet id for both the request and the filter, so the reply is tied to
     * that message. On a reply it broadcasts "MessageSeenUsers" with the message id and the raw
     * reply body; on timeout nothing is broadcast. It blocks for up to 20 s.
     */
    public void requestSeenUsers(String jid, String packetid, String syncDate) {
        Message seenRequest = new Message();
        seenRequest.setType(Type.custom);
        seenRequest.setTo(jid);
        seenRequest.setCmd("126");
        seenRequest.setMt("5");
        seenRequest.setDt(syncDate);
        seenRequest.setPacketID(packetid);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packetid));
        sendPacket(seenRequest);
        Message result = (Message) collector.nextResult(RESPONSE_TIME_OUT);
        if (result != null) {
            Intent intent = new Intent("MessageSeenUsers");
            intent.putExtra("privalia.outputmessenger.messageid", packetid);
            intent.putExtra(MessageSeenFragment.KEY_SEEN_USERS, result.getBody());
            app.sendBroadcast(intent);
        }
        collector.cancel();
    }

    /**
     * Compares node parts with equals, so unlike isMyUserId it is case-sensitive.
     */
    public boolean isSameUserId(String s1, String s2) {
        String id1 = StringUtils.parseName(s1);
        String id2 = StringUtils.parseName(s2);
        return id1.equals(id2);

    }

    /**
     * The access token goes into config as both token and password, so later connections made from
     * config authenticate with it.
     */
    public void updateConfig() {
        config.setDeviceId(app.getMyDeviceId());
        config.setToken(app.getAccessToken());
        config.setPassword(app.getAccessToken());
    }


    /**
     * cmd 136 using the caller's packet id. Success means only that sendPacket did not throw; no
     * reply is awaited.
     */
    public Result clearAccessKey(String to, String packetID) {
        try {
            Message message = new Message(to, Message.Type.custom);
            message.setPacketID(packetID);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("136");
            connection.sendPacket(message);
            return new Result.Success<>(true);
        } catch (Exception err) {
            return new Result.Error(err);
        }
    }

    /**
     * Uses the leave's task id as the packet id (task 311 gives "311") so the reply can be
     * matched. The new status value and the comment travel in the packet, and "rsid" is added only
     * for remote-server leaves. Any reply counts as success.
     */
    public Result sendLeaveApproval(Leave task) {
        try {
            String packet = task.getTask_id() + "";
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setFrom(connection.getUser());
            pkt.setPluginid(PLUGINID_REMINDER);
            pkt.setPacketID(packet);
            pkt.setMt("5");
            pkt.setCmd("134");
            pkt.setBody(task.comment());
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("leavemode", "UPDATESTATUSCOMMENTS");
            atrr.put("statusid", task.leaveApproval().userValue() + "");
            if (task.isRemoteServer()) {
                atrr.put("rsid", task.getRemoteServerId());
            }
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet));
            connection.sendPacket(pkt);
            Packet packetResult = collector.nextResult(RESPONSE_TIME_OUT);
            collector.cancel();
            if (packetResult != null) {
                return new Result.Success<>(true);
            } else {
                return new Result.Error(new Exception("Response TimeOut"));
            }
        } catch (Exception err) {
            return new Result.Error(err);
        }
    }


    /**
     * The reply body must be a JSON array; each element is bound into a Leave and set up. A
     * timeout, send error or parse error returns an empty list, so the caller cannot tell "no
     * leaves" from a failure.
     */
    public ArrayList<Task> requestUserLeave(String sdate, String edate) {
        Message pkt = new Message();
        String packet = pkt.getPacketID();
        pkt.setType(Type.custom);
        pkt.setFrom(connection.getUser());
        pkt.setMt("5");
        pkt.setCmd("134");
        Map<String, String> atrr = new HashMap<String, String>();
        atrr.put("leavemode", "USERLEAVES");
        atrr.put("pluginid", PLUGINID_REMINDER);
        pkt.setAttribute(atrr);
        try {
            JSONObject duration = new JSONObject();
            duration.put("sdate", sdate);
            duration.put("edate", edate);
            pkt.setBody(duration.toString());
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet));
            connection.sendPacket(pkt);
            Packet packetResult = collector.nextResult(RESPONSE_TIME_OUT);
            if (packetResult != null) {
                collector.cancel();
                String str = ((Message) packetResult).getBody();
                JSONArray arr = new JSONArray(str);
                ArrayList<Task> tasks = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    Leave leave = new Leave();
                    leave.bind(json);
                    leave.setup();
                    tasks.add(leave);
                }
                return tasks;
            }
            collector.cancel();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The task id doubles as the packet id. An empty reply body becomes "Leave not found", and a
     * non-empty one is returned as the raw JSON string inside Success.
     */
    public com.privalia.srimaxutility.Result requestLeaveDetail(long taskid) {
        com.privalia.srimaxutility.Result result;
        try {
            String packen = taskid + "";
            Message pkt = new Message();
            pkt.setPacketID(packen);
            pkt.setType(Type.custom);
            pkt.setFrom(connection.getUser());
            pkt.setMt("5");
            pkt.setCmd("134");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("leavemode", "USERLEAVE");
            atrr.put("pluginid", PLUGINID_REMINDER);
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packen));
            connection.sendPacket(pkt);
            Packet packet = collector.nextResult(RESPONSE_TIME_OUT);
            collector.cancel();
            if (packet != null) {
                String json = ((Message) packet).getBody();
                result = json.isEmpty() ? new com.privalia.srimaxutility.Result.Error(new Exception("Leave not found")) : new com.privalia.srimaxutility.Result.Success(json);
            } else {
                result = new com.privalia.srimaxutility.Result.Error(new Exception("Response TimeOut"));
            }
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }


    /**
     * Returns null on timeout, on an empty or null body, or on any error; otherwise a Task of kind
     * "le" bound from the reply JSON.
     */
    public Task requestUserLeaveToNotify(String jid) {
        Task task = null;
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setFrom(getUser());
            pkt.setTo(jid);
            pkt.setMt("5");
            pkt.setCmd("134");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("leavemode", "USERLEAVENOTIFY");
            atrr.put("pluginid", PLUGINID_REMINDER);
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
            sendPacket(pkt);
            Packet packet = collector.nextResult(RESPONSE_TIME_OUT);
            if (packet != null) {
                String json = ((Message) packet).getBody();
                if (json != null && !json.isEmpty()) {
                    task = new Task("le");
                    task.bind(new JSONObject(json));
                }
            }
            collector.cancel();
        } catch (Exception err) {
        }
        return task;
    }

    /**
     * cmd 138 in mode LIST, sending the stored calendar sync date. The listener is called only
     * when a reply arrives, and errors are swallowed.
     */
    public void requestCalendarSettings(CalSettPacketListener later) {
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setFrom(connection.getUser());
            pkt.setMt("5");
            pkt.setCmd("138");
            pkt.setPluginid(PLUGINID_REMINDER);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("syncdate", app.getCalendarSettingsSyncDate());
            atrr.put("mode", "LIST");
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
            sendPacket(pkt);
            Packet packet = collector.nextResult(RESPONSE_TIME_OUT);
            if (packet != null) {
                later.packetReceived((Message) packet);
            }
            collector.cancel();
        } catch (Exception err) {
        }
    }

    /**
     * cmd 138 in mode SETTINGS with the settings text as body; the listener gets the reply, and a
     * timeout or error produces no callback.
     */
    public void saveCalendarSettings(String s, CalSettPacketListener later) {
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setFrom(connection.getUser());
            pkt.setMt("5");
            pkt.setCmd("138");
            pkt.setPluginid(PLUGINID_REMINDER);
            pkt.setBody(s);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("mode", "SETTINGS");
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
            sendPacket(pkt);
            Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
            if (packet != null) {
                later.packetReceived((Message) packet);
            }
            collector.cancel();
        } catch (Exception err) {
        }
    }

    /**
     * cmd 138 in mode DEPARTMENT. Success(true) is returned only after the listener has handled
     * the reply, so an exception thrown by the listener turns into an Error.
     */
    public com.privalia.srimaxutility.Result saveCalendarLeaveDepartments(String s, CalSettPacketListener later) {
        com.privalia.srimaxutility.Result result;
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setFrom(connection.getUser());
            pkt.setMt("5");
            pkt.setCmd("138");
            pkt.setPluginid(PLUGINID_REMINDER);
            pkt.setBody(s);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("mode", "DEPARTMENT");
            pkt.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
            sendPacket(pkt);
            Packet packet = collector.nextResult(RESPONSE_TIME_OUT);
            if (packet != null) {
                later.packetReceived((Message) packet);
                result = new com.privalia.srimaxutility.Result.Success(true);
            } else {
                result = new com.privalia.srimaxutility.Result.Error(new Exception("Response TimeOut"));
            }
            collector.cancel();
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    public void requestLeaveUserList() {
        try {
            // The double negation reduces to "the version check returned true", so servers that
            // fail the check get no request at all.
            if (!Server.isServerVersion2_0_20_And_Above(null, app.getServerVersion(), "2.0.20", false) == false) {
                Message pkt = new Message();
                pkt.setType(Type.custom);
                pkt.setFrom(getUser());
                pkt.setMt("5");
                pkt.setCmd("134");
                Map<String, String> atrr = new HashMap<String, String>();
                atrr.put("leavemode", "TODAYTOMOLEAVES");
                // "tz" carries the device's hour offset from PrivaliaDateUtils. The reply is matched
                // and handled by LeaveListener.
                atrr.put("tz", PrivaliaDateUtils.timezoneHourDiffAsString());
                pkt.setAttribute(atrr);
                // LeaveListener acts both as the collector's filter, built from the packet id, and
                // as the handler for the reply.
                LeaveListener pklistener = new LeaveListener(pkt.getPacketID());
                PacketCollector collector = connection.createPacketCollector(pklistener);
                sendPacket(pkt);
                Packet packet = collector.nextResult(RESPONSE_TIME_OUT);
                if (packet != null) {
                    pklistener.process((Message) packet);
                }
                collector.cancel();
            }
        } catch (Exception err) {
        }
    }

    /**
     * The drive file key for the path becomes the packet id, and the packet goes to the user's own
     * JID with dtype "addnewsharedusers". The body lists users with read access: a single chat
     * with "17@a/om" gives [{"UserId":17,"Role":…}], and a group lists every member except the
     * current user. A non-numeric id throws, which is swallowed, and nothing is sent.
     */
    public void shareFileWithChat(Chat chat, String originalPath) {
        try {
            String packetid = OutputDrive.Companion.getInstance().fileKeyFromDrivePath(originalPath);
            Message message = new Message();
            message.setType(Type.custom);
            message.setTo(getUser());
            message.setPacketID(packetid);
            message.setPluginid(XmppClient.PLUGINID_DRIVE);
            message.setMt("5");
            message.setCmd("124");
            Map<String, String> atrr = new HashMap<>();
            atrr.put("dtype", "addnewsharedusers");
            message.setAttribute(atrr);
            JSONArray arr = new JSONArray();
            if (chat.isSingleChat()) {
                JSONObject json = createUser(Integer.parseInt(StringUtils.parseName(chat.getChatId())));
                arr.put(json);
            } else {
                ArrayList<String> alluser = chat.castToGroupChat().getAllUserAsList();
                String myUserId = new DataProvider().getMyUserid();
                for (String auser : alluser) {
                    if (auser.equalsIgnoreCase(myUserId)) {
                        continue;
                    }
                    JSONObject json = createUser(Integer.parseInt(auser));
                    arr.put(json);
                }
            }
            message.setBody(arr.toString());
            sendPacket(message);
        } catch (Exception e) {
        }
    }

    /**
     * Builds one entry of the sharing list with the numeric user id and the Read role value.
     */
    private JSONObject createUser(int userId) {
        JSONObject user = new JSONObject();
        try {
            user.put("UserId", userId);
            user.put("Role", Role.Read.typeValue());
        } catch (Exception e) {

        }
        return user;
    }

    /**
     * Country code for meteorAssault, taken from the network country. If that throws, the first
     * locale's country is used, and if that also throws the result is "". An empty network value
     * returned without an exception is passed on as is.
     */
    private String getCCode() {
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkCountryIso();
        } catch (Exception err) {
            try {
                Configuration config = app.getResources().getConfiguration();
                return config.getLocales().get(0).getCountry();
            } catch (Exception e) {
            }
            return "";
        }
    }


    // Checks the license key with the server and signs out when it is not valid
    public void tag() {
        // Does nothing in SRP mode. Otherwise the check runs after a 1000 ms delay through
        // Util.postRunnable, and every exception inside it is swallowed.
        if (XMPPConnection.SRP) {
            return;
        }
        Util.postRunnable(() -> {
            try {
                lcKey = "";
                Message pkt = new Message();
                pkt.setType(Type.custom);
                pkt.setMt("5");
                pkt.setCmd("137");
                PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(pkt.getPacketID()));
                sendPacket(pkt);
                Packet pr = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
                if (pr != null) {
                    String str = ((Message) pr).getBody();
                    // The reply is "key||lckey": "abc||abc" gives two equal non-empty parts and
                    // leads to ironTail. "abc||" splits to one part because trailing empty strings
                    // are dropped, so lckey stays "" and gengar runs. No reply at all calls gengar
                    // with app.getCrypto() and false.
                    String[] arr = str.split("\\|\\|");
                    String key = arr[0];
                    String lckey = "";
                    if (arr.length >= 2) {
                        lckey = arr[1];
                        lcKey = lckey;
                    }
                    if (key.isEmpty() == false && lckey.isEmpty() == false && key.equalsIgnoreCase(lckey)) {
                        ironTail();
                    } else {
                        gengar(key, true);
                    }
                } else {
                    gengar(app.getCrypto(), false);
                }
                collector.cancel();
            } catch (Exception ex) {

            }
        }, 1000L);
    }

    /**
     * Sends cmd 140, runs the once-a-day report, then disconnects the app and broadcasts "Launch
     * Login". Errors are swallowed, so a failure partway leaves the remaining steps undone.
     */
    private void ironTail() {
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setMt("5");
            pkt.setCmd("140");
            sendPacket(pkt);
            notifyToServer();
            app.disconnect(false, true);
            app.sendBroadcast(new Intent("Launch Login"));
        } catch (Exception err) {
        }
    }

    /**
     * Applies three checks in order and stops at the first that fires. First, the daily report's
     * "tn" flag, if true, leads to ironTail. Second, only when lcKey is empty and
     * licensekeyCorrect is true, a server-version gap larger than serverLength leads to ironTail.
     * Third, if the app's own version is below the version read by tnM, the app disconnects and
     * returns to login without sending cmd 140.
     */
    private void gengar(String key, boolean licensekeyCorrect) {
        String meteor = notifyToServer();
        if (meteor.isEmpty() == false) {
            try {
                JSONObject response = new JSONObject(meteor);
                boolean isnotify = Model.getBoolean(response, KEY_RESPONSE_TN, false);
                if (isnotify) {
                    ironTail();
                    return;
                }
            } catch (Exception ex) {
            }
        }

        if (lcKey.isEmpty() && licensekeyCorrect) {
            String latestServer = latestServer();
            if (latestServer.isEmpty() == false) {
                int serverLength = serverLength();
                try {
                    String hereServer = app.getServerVersion();
                    String[] hereServerArr = hereServer.split("\\.");
                    String[] crossServerArr = latestServer.split("\\.");
                    // The shorter version is padded with zeros at the end before the parts are
                    // joined into one number. For example, local "2.0" against latest "2.0.5"
                    // gives 200 and 205, a gap of 5, which stays within the default limit of 6;
                    // "2.0.20" against "2.0.30" gives 2020 and 2030, a gap of 10, which signs out.
                    int server = Math.max(hereServerArr.length, crossServerArr.length);
                    if (hereServerArr.length < server) {
                        hereServerArr = addLeadingZeros(hereServerArr, server);
                    } else if (crossServerArr.length < server) {
                        crossServerArr = addLeadingZeros(crossServerArr, server);
                    }
                    int hereNumber = Integer.parseInt(String.join("", hereServerArr));
                    int crossNUmber = Integer.parseInt(String.join("", crossServerArr));
                    // A latest version numerically below the local one gives a negative gap and
                    // never triggers this branch. Non-numeric parts throw, and the exception is
                    // swallowed.
                    if ((crossNUmber - hereNumber) > serverLength) {
                        ironTail();
                        return;
                    }
                } catch (Exception ex) {

                }
            }
        }


        String tnM = tnM();
        if (tnM.isEmpty() == false) {
            String myversion = app.getResources().getString(R.string.version);
            Version handset = new Version(myversion);
            Version server = new Version(tnM);
            // Only a compareTo result of exactly -1 counts as the handset being older than the
            // required version.
            if (handset.compareTo(server) == -1) {
                app.disconnect(false, true);
                app.sendBroadcast(new Intent("Launch Login"));
            }

        }

    }

    /**
     * Copies arr and fills the remaining positions with "0" at the end: ["2","1"] with size 3
     * gives ["2","1","0"].
     */
    private String[] addLeadingZeros(String[] arr, int size) {
        String[] unitArr = new String[size];
        for (int i = 0; i < size; i++) {
            unitArr[i] = i < arr.length ? arr[i] : "0";
        }
        return unitArr;
    }

    /**
     * Runs the type "2" request at most once per calendar day, keyed by the start-of-day time in
     * milliseconds. meteorAssault returns "" rather than null on failure, so even a failed request
     * marks the day as done. Later calls that day return "".
     */
    private String notifyToServer() {
        String meteor = "";
        Date currentDate = PrivaliaDateUtils.getStart(Calendar.getInstance());
        if (app.valueForKeyFromPreference(prefCClientWriteLog, "").equalsIgnoreCase(currentDate.getTime() + "") == false) {
            meteor = meteorAssault(lcKey, "2");
            if (meteor != null) {
                app.saveToPreference(prefCClientWriteLog, currentDate.getTime() + "");
            }
        }
        return meteor != null ? meteor : "";
    }

    /**
     * Uses the cached version while the cache carries today's date; otherwise it sends a type "1"
     * request, reads "serverVersion" and refreshes the cache. Any failure returns "".
     */
    private String latestServer() {
        String latestServerStr = "";
        Date currentDate = PrivaliaDateUtils.getStart(Calendar.getInstance());
        String latestServer = app.valueForKeyFromPreference(prefCClientLatestServer, "");
        try {
            if (latestServer.isEmpty() == false) {
                JSONObject savedLatestServer = new JSONObject(latestServer);
                String date = savedLatestServer.getString(KEY_LATEST_SERVER_LAST_UPDATED_DATE);
                if (date.equalsIgnoreCase(currentDate.getTime() + "")) {
                    latestServerStr = savedLatestServer.getString(KEY_LATEST_SERVER_VERSION);
                    return latestServerStr;
                }
            }
            String meteor = meteorAssault(lcKey, "1");
            if (meteor.isEmpty() == false) {
                JSONObject response = new JSONObject(meteor);
                latestServerStr = response.getString(KEY_RESPONSE_SERVER_VERSION);
                saveLatestServer(response, currentDate.getTime() + "");
            }
        } catch (Exception ex) {

        }
        return latestServerStr;
    }

    /**
     * Same daily cache as latestServer but returns the allowed version gap, falling back to 6 when
     * the cache, response or field is missing.
     */
    private int serverLength() {
        int serverLength = 6;
        Date currentDate = PrivaliaDateUtils.getStart(Calendar.getInstance());
        String latestServer = app.valueForKeyFromPreference(prefCClientLatestServer, "");
        try {
            if (latestServer.isEmpty() == false) {
                JSONObject savedLatestServer = new JSONObject(latestServer);
                String date = savedLatestServer.getString(KEY_LATEST_SERVER_LAST_UPDATED_DATE);
                if (date.equalsIgnoreCase(currentDate.getTime() + "")) {
                    serverLength = Model.getInt(savedLatestServer, KEY_LATEST_SERVER_LENGTH, 6);
                    return serverLength;
                }
            }
            String meteor = meteorAssault(lcKey, "1");
            if (meteor.isEmpty() == false) {
                JSONObject response = new JSONObject(meteor);
                saveLatestServer(response, currentDate.getTime() + "");
                serverLength = Model.getInt(response, KEY_RESPONSE_SERVER_LENGTH, 6);
            }
        } catch (Exception ex) {
        }
        return serverLength;
    }

    /**
     * Reads the required minimum app version from today's cache. If the cache is stale, it fetches
     * a fresh type "1" response, saves it and reads "tn_fir" from that. It returns "" on any
     * failure, which makes gengar skip its last check.
     */
    private String tnM() {
        String tnM = "";
        if (isLatestServerUpdate()) {
            String latestServer = app.valueForKeyFromPreference(prefCClientLatestServer, "");
            try {
                JSONObject json = new JSONObject(latestServer);
                tnM = Model.getString(json, KEY_LATEST_SERVER_TN_M);
            } catch (Exception ex) {

            }
        } else {
            String meteor = meteorAssault(lcKey, "1");
            if (meteor.isEmpty() == false) {
                try {
                    JSONObject response = new JSONObject(meteor);
                    saveLatestServer(response);
                    tnM = Model.getString(response, KEY_RESPONSE_TN_FIR);
                } catch (Exception ex) {

                }
            }
        }
        return tnM;
    }


    /**
     * True only when the cached record parses and its date equals today's start-of-day time in
     * milliseconds.
     */
    private boolean isLatestServerUpdate() {
        Date currentDate = PrivaliaDateUtils.getStart(Calendar.getInstance());
        String latestServer = app.valueForKeyFromPreference(prefCClientLatestServer, "");
        try {
            if (latestServer.isEmpty() == false) {
                JSONObject savedLatestServer = new JSONObject(latestServer);
                String date = savedLatestServer.getString(KEY_LATEST_SERVER_LAST_UPDATED_DATE);
                if (date.equalsIgnoreCase(currentDate.getTime() + "")) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Stamps the cache with today's start-of-day time, matching what isLatestServerUpdate compares
     * against.
     */
    private void saveLatestServer(JSONObject responseJson) {
        Date currentDate = PrivaliaDateUtils.getStart(Calendar.getInstance());
        saveLatestServer(responseJson, currentDate.getTime() + "");
    }

    /**
     * Copies version, allowed gap (default 6) and minimum app version from the response into the
     * cache. If "serverVersion" or "tn_fir" is missing, getString throws and the old cache is
     * kept.
     */
    private void saveLatestServer(JSONObject responseJson, String lastUpdatedDate) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_LATEST_SERVER_LAST_UPDATED_DATE, lastUpdatedDate);
            json.put(KEY_LATEST_SERVER_VERSION, responseJson.getString(KEY_RESPONSE_SERVER_VERSION));
            json.put(KEY_LATEST_SERVER_LENGTH, Model.getInt(responseJson, KEY_RESPONSE_SERVER_LENGTH, 6));
            json.put(KEY_LATEST_SERVER_TN_M, responseJson.getString(KEY_RESPONSE_TN_FIR));
            app.saveToPreference(prefCClientLatestServer, json.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a query of company, licence key, server version, device description, connected host,
     * device class, request type, country code and display name. The string is encoded as UTF-8,
     * Base64-encoded with the DEFAULT flags (which insert line breaks) and sent as parameter "q"
     * of a synchronous GET. The body is returned on success and "" otherwise, and the calling
     * thread blocks until the request ends.
     */
    private String meteorAssault(String licensekey, String type) {
        String response = "";
        // Example: manufacturer "Acme", model "X1" and app version "5.0" give "androidAcme -
        // X1,V5.0".
        String os = "android" + Build.MANUFACTURER + " - " + Build.MODEL + "," + "V" + app.getResources().getString(R.string.version);
        String ip = getHost();
        String gdn = (app.isTablet) ? "Tab" : "Phone";
        String request = "oum=update&" +
                "company=" + app.getCrypto() + "&" +
                "licensekey=" + licensekey + "&" +
                "license=" + "" + "&" +
                "expiryDate=" + "" + "&" +
                "version=" + app.getServerVersion() + "&" +
                "ucount=" + "" + "&" +
                "vcount=" + "" + "&" +
                "os=" + os + "&" +
                "ip=" + ip + "&" +
                "gdn=" + gdn + "&" +
                "type=" + type + "&" +
                "cc=" + getCCode() + "&" +
                "dn=" + app.getMyDisplayName();

        try {
            byte[] bytes = request.getBytes("UTF-8");
            String base64 = android.util.Base64.encodeToString(bytes, Base64.DEFAULT);
            ANRequest.GetRequestBuilder builder = AndroidNetworking.get("https://www.vendor.example");
            builder.addQueryParameter("q", base64);
            ANRequest anRequest = builder.build();
            ANResponse<String> anResponse = anRequest.executeForString();
            if (anResponse.isSuccess()) {
                response = anResponse.getResult();
            }
        } catch (Exception err) {

        }
        return response;
    }

    /**
     * Holder for lists read from a JSON object under the "data…" keys plus an integer distance
     * that defaults to 6; every list starts empty so bind can leave any of them untouched.
     */
    private class CClient {
        private final String KEY_DATA = "data";
        private final String KEY_DATAW = "dataw";
        private final String KEY_DATAC = "datac";
        private final String KEY_DATABLC = "datablc";
        private final String KEY_DATAWF = "datawfull";
        private final String KEY_DATADISTANCE = "dataDistance";
        private final String KEY_DATAFAC = "datafac";

        private ArrayList<String> listBClient = null;
        private ArrayList<String> listWClient = null;
        private ArrayList<String> listCOClient = null;
        private ArrayList<String> listLCBClient = null;
        private ArrayList<String> listFAClient = null;
        private JSONArray listWFClient = null;

        private int distance = 6;

        private CClient() {
            initialize();
        }

        private CClient(JSONObject json) {
            initialize();
            bind(json);
        }

        private void initialize() {
            listBClient = new ArrayList<>();
            listWClient = new ArrayList<>();
            listCOClient = new ArrayList<>();
            listLCBClient = new ArrayList<>();
            listWFClient = new JSONArray();
            listFAClient = new ArrayList<>();
        }

        /**
         * Fields are bound in order inside one try. An exception stops at that field, leaving
         * earlier fields with their new values and later ones with their empty defaults.
         */
        private void bind(JSONObject json) {
            try {
                JSONArray arr = Model.getJsonArray(json, KEY_DATA);
                listBClient = Model.jsonArrayToList(arr);
                arr = Model.getJsonArray(json, KEY_DATAW);
                listWClient = Model.jsonArrayToList(arr);
                arr = Model.getJsonArray(json, KEY_DATAC);
                listCOClient = Model.jsonArrayToList(arr);
                arr = Model.getJsonArray(json, KEY_DATABLC);
                listLCBClient = Model.jsonArrayToList(arr);
                listWFClient = Model.getJsonArray(json, KEY_DATAWF);
                distance = Model.getInt(json, KEY_DATADISTANCE, 6);
                arr = Model.getJsonArray(json, KEY_DATAFAC);
                listFAClient = Model.jsonArrayToList(arr);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Keeps a version and a URL together with the file they came from. save writes to the path
     * remembered by load, so it needs load to have run first; before that filePath is "".
     */
    private class CConfig {
        private String version = "";
        private String url = "";
        private String filePath = "";

        public CConfig() {

        }

        public CConfig(JSONObject json) {
            bind(json);
        }

        private void bind(JSONObject json) {
            try {
                version = json.getString(KEY_VERSION);
                url = json.getString(KEY_URL);
            } catch (Exception ex) {

            }
        }

        /**
         * Remembers the path before reading, so save targets the same file even when the read or
         * parse fails.
         */
        private void load(File fl) {
            filePath = fl.getAbsolutePath();
            try {
                String json = FileUtil.getStringFromFile(filePath);
                bind(new JSONObject(json));
            } catch (Exception ex) {

            }
        }

        private String toJsonString() {
            try {
                JSONObject j = new JSONObject();
                j.put(KEY_VERSION, version);
                j.put(KEY_URL, url);
                return j.toString();
            } catch (Exception ex) {

            }
            return "";
        }

        private void save() {
            FileUtil.writeStringToFile(filePath, toJsonString());
        }
    }

    private String KEY_VERSION = "version";
    private String KEY_DATA = "data";
    private String KEY_URL = "url";
    private String KEY_DT = "dt";
    private String KEY_CN = "cn";

    private String KEY_LKEY = "lkey";
    private String FOLDER_CCLIENT = "CClient";
    private String META_NAME = "cclientsmeta.json";
    private String CCLIENT_NAME = "cclient.json";
    /**
     * Field names read from the HTTP response of meteorAssault.
     */
    private String KEY_RESPONSE_SERVER_VERSION = "serverVersion";
    private String KEY_RESPONSE_SERVER_LENGTH = "distance";
    private String KEY_RESPONSE_TN_FIR = "tn_fir";
    private String KEY_RESPONSE_TN = "tn";

    /**
     * Preference names for the daily report marker and the cached server record; removeCClient
     * clears them along with the verified-date key.
     */
    private String prefCClientVerifiedDate = "pref_cclient_verified_date";
    private String prefCClientWriteLog = "pref_cclient_write_log";
    private String prefCClientLatestServer = "pref_cclient_latest_server";
    /**
     * Field names inside the cached record that saveLatestServer writes and the daily checks read
     * back.
     */
    private String KEY_LATEST_SERVER_LAST_UPDATED_DATE = "key_lastest_server_last_updated_date";
    private String KEY_LATEST_SERVER_VERSION = "key_latest_server_version";
    private String KEY_LATEST_SERVER_LENGTH = "key_latest_server_length";
    private String KEY_LATEST_SERVER_TN_M = "key_latest_tn_m";


    /**
     * Deletes the two cached files in the "CClient" folder and the three preferences, so the next
     * check fetches fresh data and sends the daily report again.
     */
    public void removeCClient() {
        FileCache fc = new FileCache(app, FOLDER_CCLIENT);
        fc.deleteFile(META_NAME);
        fc.deleteFile(CCLIENT_NAME);
        app.removeValueFromPreference(prefCClientVerifiedDate);
        app.removeValueFromPreference(prefCClientWriteLog);
        app.removeValueFromPreference(prefCClientLatestServer);
    }

    /**
     * cmd 80 to the other user with the given body; "rsid" is always added, even when
     * remoteServerId is null. Errors are swallowed.
     */
    public void addUsersToChatId(String body, String otherUserId, String remoteServerId) {
        try {
            Message pkt = new Message();
            pkt.setType(Type.custom);
            pkt.setTo(otherUserId);
            pkt.setMt("5");
            pkt.setCmd("80");
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("rsid", remoteServerId);
            pkt.setAttribute(atrr);
            pkt.setBody(body);
            sendPacket(pkt);
        } catch (Exception err) {

        }

    }

    /**
     * Marks a MessageEvent as a reaction to messageId and sends the reaction in "rm". "mtable" is
     * the month table name derived from the original message time, and "rsid" is added only when
     * app.isRemoteServerIdValid accepts it. Success means only that sending did not throw.
     */
    public com.privalia.srimaxutility.Result sendReaction(String reaction, String jid, String messageId, Type msgType, boolean isGroup, long msgDateTime, String remoteServerId) {
        com.privalia.srimaxutility.Result result;
        try {
            MessageEvent mev = new MessageEvent();
            mev.setReacted(true);
            mev.setPacketID(messageId);
            Message msg = new Message();
            msg.setType(msgType);
            msg.setTo(jid);
            msg.setFrom(getUser());
            msg.setChatRoom(isGroup);
            msg.addExtension(mev);
            Map<String, String> atrr = new HashMap();
            atrr.put("rm", reaction);
            atrr.put("mtable", app.getMonthTableName(msgDateTime));
            if (app.isRemoteServerIdValid(remoteServerId)) {
                atrr.put("rsid", remoteServerId);
            }
            msg.setAttribute(atrr);
            sendPacket(msg);
            result = new com.privalia.srimaxutility.Result.Success(true);
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    /**
     * Sends the pin as JSON with cmd 142 to the group's address, flagged as a chat room; no reply
     * is awaited.
     */
    public com.privalia.srimaxutility.Result sendMessageToPin(GroupChat chat, PinMessage pm) {
        com.privalia.srimaxutility.Result result;
        try {
            Message message = new Message(chat.getTo());
            message.setType(Type.custom);
            message.setChatRoom(true);
            message.setMt("5");
            message.setCmd("142");
            message.setBody(pm.toJsonString());
            sendPacket(message);
            result = new com.privalia.srimaxutility.Result.Success(true);
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    /**
     * Sends the current user's vote in "vm", or "" when there is no vote, linked to the poll
     * message by a MessageEvent. Single chats use type chat and groups use groupchat with the room
     * flag, and "mtable"/"rsid" follow the same rules as in sendReaction.
     */
    public com.privalia.srimaxutility.Result sendPollVote(Chat chat, Poll p, long msgDateTime, String remoteServerId) {
        com.privalia.srimaxutility.Result result;
        try {
            PollVote myVote = p.getMyVote();
            String vote = myVote == null ? "" : myVote.vote;
            MessageEvent mev = new MessageEvent();
            mev.setVoted(true);
            mev.setPacketID(p.getMessageId());
            Message voteMsg = new Message();
            if (chat.isSingleChat()) {
                voteMsg.setType(Type.chat);
                voteMsg.setTo(chat.getChatId());
            } else {
                voteMsg.setType(Type.groupchat);
                voteMsg.setChatRoom(chat.isRoom());
                voteMsg.setTo(chat.castToGroupChat().getTo());
            }
            voteMsg.addExtension(mev);
            Map<String, String> atrr = new HashMap();
            atrr.put("vm", vote);
            atrr.put("mtable", app.getMonthTableName(msgDateTime));
            if (app.isRemoteServerIdValid(remoteServerId)) {
                atrr.put("rsid", remoteServerId);
            }
            voteMsg.setAttribute(atrr);
            sendPacket(voteMsg);
            result = new com.privalia.srimaxutility.Result.Success(true);
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    /**
     * A normal chat or groupchat message with the poll JSON as body and "rid" 4. On success the
     * generated packet id is returned, so the caller can later match replies or votes to this
     * poll.
     */
    public com.privalia.srimaxutility.Result sendPoll(Chat chat, Poll poll) {
        com.privalia.srimaxutility.Result result;
        try {
            Message message = new Message();
            if (chat.isSingleChat()) {
                message.setType(Type.chat);
                message.setTo(chat.getChatId());
            } else {
                message.setType(Type.groupchat);
                message.setChatRoom(chat.isRoom());
                message.setTo(chat.castToGroupChat().getTo());
            }
            message.setBody(poll.toJsonString());
            Map<String, String> atrr = new HashMap();
            atrr.put("rid", "4");
            if (app.isRemoteServerIdValid(chat.getRemoteServerId())) {
                atrr.put("rsid", chat.getRemoteServerId());
            }
            message.setAttribute(atrr);
            sendPacket(message);
            result = new com.privalia.srimaxutility.Result.Success(message.getPacketID());
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    /**
     * Does nothing unless the server supports client settings. It runs on a new thread and asks
     * for the chat appearance changed since the stored sync date. The theme is saved only when
     * "ChatAppearance" is non-empty, and the sync date only when the reply carries a non-empty
     * one, so an empty reply leaves both unchanged.
     */
    public void requestChatAppearanceSetting() {
        if (!app.isClientSettingsSupport()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    message.setType(Type.custom);
                    message.setMt("5");
                    message.setFrom(getUser());
                    message.setCmd("143");
                    String syncDate = app.valueForKeyFromPreference("pref_oum_chat_appearance_sync_date", "");
                    Map<String, String> atrr = new HashMap<>();
                    atrr.put("mode", "GETCHATAPPEARANCE");
                    atrr.put("syncdate", syncDate);
                    message.setAttribute(atrr);
                    PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
                    sendPacket(message);
                    Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
                    if (packet != null) {
                        String body = ((Message) packet).getBody();
                        if (body != null) {
                            JSONObject jobj = PrivaliaStringUtils.toJsonObject(body);
                            if (jobj != null) {
                                try {
                                    JSONObject cappearance = Model.getJsonObject(jobj, "ChatAppearance");
                                    if (cappearance.length() != 0) {
                                        new ChatTheme(true).save(cappearance);
                                        String chatAppearanceSyncDate = Model.getString(jobj, "ChatAppearanceSyncDate");
                                        if (!chatAppearanceSyncDate.isEmpty()) {
                                            app.saveToPreference("pref_oum_chat_appearance_sync_date", chatAppearanceSyncDate);
                                        }
                                    }
                                } catch (Exception err) {
                                }
                            }
                        }
                    }
                    collector.cancel();
                } catch (Exception err) {

                }
            }
        });
        thread.start();
    }

    /**
     * Sends the appearance body in mode ADDCHATAPPEARANCE. The reply's sync date, when present,
     * replaces the stored one, so the next requestChatAppearanceSetting does not fetch this change
     * again.
     */
    public com.privalia.srimaxutility.Result saveChatAppearanceSetting(String body) {
        com.privalia.srimaxutility.Result result;
        try {
            Message message = new Message();
            message.setType(Type.custom);
            message.setFrom(getUser());
            message.setCmd("143");
            message.setMt("5");
            message.setBody(body);
            Map<String, String> atrr = new HashMap<String, String>();
            atrr.put("mode", "ADDCHATAPPEARANCE");
            message.setAttribute(atrr);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
            sendPacket(message);
            Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
            if (packet != null) {
                String syncDate = ((Message) packet).getSyncDate();
                if (syncDate != null) {
                    app.saveToPreference("pref_oum_chat_appearance_sync_date", syncDate);
                }
                result = new com.privalia.srimaxutility.Result.Success(true);
            } else {
                result = new com.privalia.srimaxutility.Result.Error(new Exception("Response TimeOut"));
            }
            collector.cancel();
        } catch (Exception err) {
            result = new com.privalia.srimaxutility.Result.Error(err);
        }
        return result;
    }

    /**
     * Does nothing unless client settings are supported, and the thread returns early if not
     * authenticated. "syncdate" is sent only when one is stored, so the first request carries
     * none. The preset list and its sync date are saved only when "PresetMessages" is present.
     */
    public void requestPresetMessages() {
        if (!app.isClientSettingsSupport()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isAuthenticated()) {
                    return;
                }
                Message message = new Message();
                message.setType(Type.custom);
                message.setMt("5");
                message.setFrom(getUser());
                message.setCmd("143");
                Map<String, String> atrr = new HashMap<>();
                String syncDate = app.valueForKeyFromPreference("pref_oum_chat_preset_messages_sync_date", "");
                if (!syncDate.isEmpty()) {
                    atrr.put("syncdate", syncDate);
                }
                atrr.put("mode", "GETPRESETMESSAGES");
                message.setAttribute(atrr);
                PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
                sendPacket(message);
                Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
                if (packet != null) {
                    String body = ((Message) packet).getBody();
                    if (body != null) {
                        JSONObject jobj = PrivaliaStringUtils.toJsonObject(body);
                        try {
                            if (!Model.isNull(jobj, "PresetMessages")) {
                                JSONArray presetMessages = Model.getJsonArray(jobj, "PresetMessages");
                                app.saveToPreference("pref_oum_preset_messages", presetMessages.toString());
                                String chatPresetMessagesSyncDate = Model.getString(jobj, "PresetMsgSyncDate");
                                app.saveToPreference("pref_oum_chat_preset_messages_sync_date", chatPresetMessagesSyncDate);
                            }
                        } catch (JSONException err1) {
                        }
                    }
                }
                collector.cancel();
            }
        });
        thread.start();
    }


    /**
     * Uses referenceId as the packet id so the reply can be matched. The star state is sent as
     * boolToString(isStar), and "sharenote" is added only for shared notes. Any reply counts as
     * success; a timeout becomes an Error.
     */
    public com.privalia.srimaxutility.Result makeStarNotes(String referenceId, boolean isStar, boolean shareNote) {
        Message message = new Message();
        message.setType(Type.custom);
        message.setPacketID(referenceId);
        message.setFrom(getUser());
        message.setMt("5");
        message.setCmd("145");
        message.setPluginid(PLUGIN_ID_NOTES);
        if (shareNote) {
            Map<String, String> atrr = new HashMap<>();
            atrr.put("sharenote", "1");
            message.setAttribute(atrr);
        }
        message.setBody(PrivaliaStringUtils.boolToString(isStar));
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(referenceId));
        sendPacket(message);
        com.privalia.srimaxutility.Result pr = collector.nextResult(XmppClient.RESPONSE_TIME_OUT) != null ? new com.privalia.srimaxutility.Result.Success() : new com.privalia.srimaxutility.Result.Error(new Exception("Response TimeOut"));
        collector.cancel();
        return pr;
    }
}
