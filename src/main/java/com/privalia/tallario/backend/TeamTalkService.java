package com.privalia.tallario.backend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privalia.tallario.data.ServerEntry;

import dk.galbemex.Channel;
import dk.galbemex.ClientEvent;
import dk.galbemex.TeamTalkBase;
import dk.galbemex.events.ClientEventListener;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the voice client (TeamTalkBase) for the duration of a call. Started by VoiceChat, it answers
 * every start with the "OutputTeamTalkStarted" broadcast and publishes itself in {@link #service}.
 * A thread takes the client's events and hands them, on the main thread, to the listeners registered
 * through the register* methods. After the client logs in it joins the server's root channel, from
 * where VoiceChat moves on to the call's channel. While phone-call reaction is on, a ringing or
 * answered phone call stops voice transmission and is broadcast as "OutputTeamTalkPhoneCallRinging";
 * back to idle it is resumed and broadcast as "OutputTeamTalPhoneCallIdle".
 */
public class TeamTalkService extends Service {

    private static final String TAG = "TeamTalkService";
    private static final String OutputTeamTalkStarted = "OutputTeamTalkStarted";
    private static final String OutputTeamTalkPhoneCallRinging = "OutputTeamTalkPhoneCallRinging";
    private static final String OutputTeamTalPhoneCallIdle = "OutputTeamTalPhoneCallIdle";

    /** The running service, or null when none runs. */
    public static TeamTalkService service = null;

    private final IBinder binder = new LocalBinder();
    private final List<ClientEventListener.OnCmdMyselfLoggedInListener> myselfLoggedIn = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnCmdUserLoggedOutListener> userLoggedOut = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnCmdUserJoinedChannelListener> userJoined = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnCmdUserLeftChannelListener> userLeft = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnCmdChannelNewListener> channelNew = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnConnectSuccessListener> connectSuccess = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnConnectFailedListener> connectFailed = new CopyOnWriteArrayList<>();
    private final List<ClientEventListener.OnConnectionLostListener> connectionLost = new CopyOnWriteArrayList<>();

    private TeamTalkBase ttclient = null;
    private ServerEntry serverEntry = null;
    private Handler mainHandler = null;
    private Thread eventThread = null;
    private volatile boolean running = false;

    private boolean voiceActivation = false;
    private boolean voiceTransmission = false;
    private boolean onPhoneCall = false;
    private PhoneStateListener phoneStateListener = null;

    public class LocalBinder extends Binder {
        public TeamTalkService getService() {
            return TeamTalkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ttclient = new TeamTalkBase();
        mainHandler = new Handler(Looper.getMainLooper());
        running = true;
        eventThread = new Thread(this::takeEvents, "TeamTalkEvents");
        eventThread.setDaemon(true);
        eventThread.start();
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start is answered, so the caller learns of the service whether or not it ran already.
        sendBroadcast(new Intent(OutputTeamTalkStarted));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (eventThread != null) {
            eventThread.interrupt();
        }
        disablePhoneCallReaction();
        if (ttclient != null) {
            ttclient.disconnect();
        }
        resetState();
        if (service == this) {
            service = null;
        }
        super.onDestroy();
    }

    public TeamTalkBase getTTInstance() {
        return ttclient;
    }

    public void setServerEntry(ServerEntry entry) {
        this.serverEntry = entry;
    }

    /**
     * Drops any connection and connects to the server entry again; login follows the connect success.
     */
    public void reconnect() {
        if (serverEntry == null) {
            return;
        }
        ttclient.disconnect();
        if (!ttclient.connect(serverEntry.ipaddr, serverEntry.tcpport, serverEntry.udpport, 0, 0, serverEntry.encrypted)) {
            for (ClientEventListener.OnConnectFailedListener l : connectFailed) {
                l.onConnectFailed();
            }
        }
    }

    /** The channels the voice server has announced, by channel id. */
    public Map<Integer, Channel> getChannels() {
        Map<Integer, Channel> map = new TreeMap<>();
        for (Channel c : ttclient.getServerChannels()) {
            map.put(c.nChannelID, c);
        }
        return map;
    }

    /** Voice activation needs the microphone, so it is opened first. */
    public void enableVoiceActivation(boolean enable) {
        voiceActivation = enable;
        if (enable && (ttclient.getFlags() & TeamTalkBase.CLIENT_SNDINPUT_READY) == 0) {
            ttclient.initSoundInputDevice(0);
        }
        if (!onPhoneCall || !enable) {
            ttclient.enableVoiceActivation(enable);
        }
    }

    public void enableVoiceTransmission(boolean enable) {
        voiceTransmission = enable;
        if (enable && (ttclient.getFlags() & TeamTalkBase.CLIENT_SNDINPUT_READY) == 0) {
            ttclient.initSoundInputDevice(0);
        }
        if (!onPhoneCall || !enable) {
            ttclient.enableVoiceTransmission(enable);
        }
    }

    /** Forgets the listeners, the server entry and the voice settings of the call that ended. */
    public void resetState() {
        myselfLoggedIn.clear();
        userLoggedOut.clear();
        userJoined.clear();
        userLeft.clear();
        channelNew.clear();
        connectSuccess.clear();
        connectFailed.clear();
        connectionLost.clear();
        serverEntry = null;
        voiceActivation = false;
        voiceTransmission = false;
        onPhoneCall = false;
    }

    @SuppressWarnings("deprecation")
    public void enablePhoneCallReaction() {
        if (phoneStateListener != null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                phoneCallStateChanged(state);
            }
        };
        try {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException ex) {
            // Without the phone-state permission calls are not followed.
            Log.w(TAG, "Phone call state not available", ex);
            phoneStateListener = null;
        }
    }

    @SuppressWarnings("deprecation")
    public void disablePhoneCallReaction() {
        if (phoneStateListener == null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (tm != null) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (SecurityException ignored) {
        }
        phoneStateListener = null;
    }

    private void phoneCallStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (onPhoneCall) {
                onPhoneCall = false;
                ttclient.enableVoiceActivation(voiceActivation);
                ttclient.enableVoiceTransmission(voiceTransmission);
                sendBroadcast(new Intent(OutputTeamTalPhoneCallIdle));
            }
        } else if (!onPhoneCall) {
            onPhoneCall = true;
            ttclient.enableVoiceActivation(false);
            ttclient.enableVoiceTransmission(false);
            sendBroadcast(new Intent(OutputTeamTalkPhoneCallRinging));
        }
    }

    public void registerOnCmdMySelfLoggedIn(ClientEventListener.OnCmdMyselfLoggedInListener l) {
        addOnce(myselfLoggedIn, l);
    }

    public void registerOnCmdUserLoggedOut(ClientEventListener.OnCmdUserLoggedOutListener l) {
        addOnce(userLoggedOut, l);
    }

    public void registerOnCmdUserJoinedChannel(ClientEventListener.OnCmdUserJoinedChannelListener l) {
        addOnce(userJoined, l);
    }

    public void registerOnCmdUserLeftChannel(ClientEventListener.OnCmdUserLeftChannelListener l) {
        addOnce(userLeft, l);
    }

    public void registerOnCmdChannelNew(ClientEventListener.OnCmdChannelNewListener l) {
        addOnce(channelNew, l);
    }

    public void registerOnConnectSuccess(ClientEventListener.OnConnectSuccessListener l) {
        addOnce(connectSuccess, l);
    }

    public void registerOnConnectFailed(ClientEventListener.OnConnectFailedListener l) {
        addOnce(connectFailed, l);
    }

    public void registerOnConnectionLost(ClientEventListener.OnConnectionLostListener l) {
        addOnce(connectionLost, l);
    }

    private static <T> void addOnce(List<T> list, T l) {
        if (l != null && !list.contains(l)) {
            list.add(l);
        }
    }

    /** Runs on its own thread: each event of the client is dispatched on the main thread. */
    private void takeEvents() {
        while (running) {
            final ClientEvent event = new ClientEvent();
            if (ttclient.getMessage(event, 1000)) {
                mainHandler.post(() -> dispatch(event));
            }
        }
    }

    private void dispatch(ClientEvent e) {
        if (!running) {
            return;
        }
        switch (e.nClientEvent) {
            case ClientEvent.CLIENTEVENT_CON_SUCCESS:
                if (serverEntry != null) {
                    ttclient.doLogin(serverEntry.nickname, serverEntry.username, serverEntry.password);
                }
                for (ClientEventListener.OnConnectSuccessListener l : connectSuccess) {
                    l.onConnectSuccess();
                }
                break;
            case ClientEvent.CLIENTEVENT_CON_FAILED:
                for (ClientEventListener.OnConnectFailedListener l : connectFailed) {
                    l.onConnectFailed();
                }
                break;
            case ClientEvent.CLIENTEVENT_CON_LOST:
                for (ClientEventListener.OnConnectionLostListener l : connectionLost) {
                    l.onConnectionLost();
                }
                break;
            case ClientEvent.CLIENTEVENT_CMD_MYSELF_LOGGEDIN:
                for (ClientEventListener.OnCmdMyselfLoggedInListener l : myselfLoggedIn) {
                    l.onCmdMyselfLoggedIn(e.nSource, e.useraccount);
                }
                // The call's channel is reached from the root channel.
                ttclient.doJoinChannelByID(ttclient.getRootChannelID(), "");
                break;
            case ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDOUT:
                for (ClientEventListener.OnCmdUserLoggedOutListener l : userLoggedOut) {
                    l.onCmdUserLoggedOut(e.user);
                }
                break;
            case ClientEvent.CLIENTEVENT_CMD_USER_JOINED:
                for (ClientEventListener.OnCmdUserJoinedChannelListener l : userJoined) {
                    l.onCmdUserJoinedChannel(e.user);
                }
                break;
            case ClientEvent.CLIENTEVENT_CMD_USER_LEFT:
                for (ClientEventListener.OnCmdUserLeftChannelListener l : userLeft) {
                    l.onCmdUserLeftChannel(e.nSource, e.user);
                }
                break;
            case ClientEvent.CLIENTEVENT_CMD_CHANNEL_NEW:
                for (ClientEventListener.OnCmdChannelNewListener l : channelNew) {
                    l.onCmdChannelNew(e.channel);
                }
                break;
            case ClientEvent.CLIENTEVENT_CMD_ERROR:
                Log.w(TAG, "Voice server error for command " + e.nSource + ": " + e.szErrorMsg);
                break;
        }
    }
}
