/*
 * Runs one voice call for a Chat, from ringing or calling through the audio session to teardown.
 * The constructor plays a tone, raises a notification, sends the call request for an outgoing
 * call, starts a CallTimer timeout and registers a broadcast receiver. Accepting the call, or the
 * "Voice Chat Start Team Talk" broadcast, starts TeamTalkService; its "OutputTeamTalkStarted"
 * broadcast leads to serviceConnected, which connects and sets up audio. Join events then create
 * and enter the channel named myChannelName and call callConnected. Every cancel, reject, timeout
 * or connection loss ends in deinitialize, which posts a call summary message and releases
 * sensors, sounds, the receiver and the service.
 */
package tallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import chats.Chat;

import com.privalia.tallario.backend.TeamTalkService;
import com.privalia.tallario.data.ServerEntry;
import com.privalia.srimaxutility.Util;

import database.messengermodel.User;

import dk.galbemex.AudioPreprocessor;
import dk.galbemex.Channel;
import dk.galbemex.SoundLevel;
import dk.galbemex.SpeexDSP;
import dk.galbemex.TeamTalkBase;
import dk.galbemex.UserAccount;
import dk.galbemex.events.ClientEventListener;

import general.StopWatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import notification.OutputNotification;

import org.jivesoftware.smack.util.StringUtils;

import tallario.voicecall.VoiceCallState;
import tallario.voicecall.VoiceCallType;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

import xmpp.XmppClient;
import xmpp.voip.VoiceChatListener;

public class VoiceChat implements SensorEventListener, ClientEventListener.OnCmdMyselfLoggedInListener, ClientEventListener.OnCmdUserLoggedOutListener, ClientEventListener.OnCmdUserJoinedChannelListener, ClientEventListener.OnCmdUserLeftChannelListener, ClientEventListener.OnCmdChannelNewListener, ClientEventListener.OnConnectSuccessListener, ClientEventListener.OnConnectFailedListener, ClientEventListener.OnConnectionLostListener, ClientEventListener.OnMaxPayloadUpdateListener {

    /**
     * Tag given to the proximity screen-off wake lock that initialize creates.
     */
    private final String TAG_SCREENONOFF = "oum:voiceCallOnOffScreen";

    /**
     * Broadcast sent by deinitialize with a false "showongoingcall" extra.
     */
    private static final String OuputVoiceCallOnGoing = "OuputVoiceCallOnGoing";
    /**
     * When this broadcast arrives, the receiver picks up TeamTalkService.service and runs
     * serviceConnected.
     */
    private static final String OutputTeamTalkStarted = "OutputTeamTalkStarted";
    /**
     * When this broadcast arrives, the receiver calls resumeVoiceCall.
     */
    private static final String OutputTeamTalPhoneCallIdle = "OutputTeamTalPhoneCallIdle";
    /**
     * When this broadcast arrives, the receiver calls changeToHoldState.
     */
    private static final String OutputTeamTalkPhoneCallRinging = "OutputTeamTalkPhoneCallRinging";

    /**
     * Message type sent with single-chat accept and cancel requests.
     */
    public static final String MT_SINGLE_USER = "2";

    /**
     * Used when the master volume preference is -1 or a headset is on, and then multiplied by
     * SoundLevel.SOUND_VOLUME_DEFAULT.
     */
    public static final int DEFAULT_MASTERVOLUME = 1;
    /**
     * Used when the voice activation level preference is -1.
     */
    public static final int DEFAULT_VOICEACTIVATIONLEVEL = 5;

    /**
     * The constructor replaces these defaults with localized resource strings.
     * getVoiceCallStateMessage returns them by state.
     */
    private String MSG_CALLING = "Calling ...";
    private String MSG_RINGING = "Ringing ...";
    private String MSG_CONNECTING = "Connecting ...";
    private String MSG_CONNECTED = "Connected";
    private String MSG_JOINING = "Joining . . .";
    private String MSG_JOINED = "Joined";
    private String MSG_RECONNECTING = "Reconnecting . . .";
    private String MSG_ONHOLD = "On Hold";
    /**
     * Stays null until setUpMessage runs.
     */
    public static String MSG_ONGOINGCALL;
    /**
     * deinitialize posts this text to the chat when missedcall is set.
     */
    public static String MSG_MISSEDCALL = "Missed Call";
    public static String MSG_KEY_MISSED = "Missed";

    private PowerManager _powerManager;
    private PowerManager.WakeLock _screenOffWakeLock;

    private final String USERNAME = "guest";
    private final String PASSWORD = "VOIP_PASSWORD_PLACEHOLDER";

    /**
     * Only MSG_UPDATE_TIMER has a case in the handler.
     */
    private final int MSG_START_TIMER = 0;
    private final int MSG_STOP_TIMER = 1;
    private final int MSG_UPDATE_TIMER = 2;

    private MyApplication myApplication = null;
    private VoiceChatUtil voiceChatUtil = null;
    private StopWatch stopWatch = null;
    private VoiceChatTimer voiceChatTimer = null;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * A proximity reading below this value counts as "near". initialize caps it at 5 or at the
     * sensor's maximum range, whichever is smaller.
     */
    private float maxrange;
    /**
     * Keeps the sensor listener from being registered twice and pairs each unregister with a
     * register.
     */
    private boolean proximitySensorRegistered = false;
    /**
     * Ring or call timeout thread. startTeamTalk stops it once the call is answered.
     */
    private CallTimer callTimer = null;
    /**
     * Set by disconnectVoiceCall while the outgoing tone is still playing. deinitialize then posts
     * the missed-call text instead of a call summary.
     */
    private boolean missedcall = false;
    /**
     * Makes cancelVoiceChat run its teardown only once.
     */
    private boolean voiceChatCancelled = false;

    /**
     * myChannelName is the TeamTalk channel name, and createChannel also uses it as topic and
     * passwords. secondaryName and fromJid are passed along in group call messages.
     */
    private String myChannelName, secondaryName = null, fromJid = null;
    private SoundPool soundPool = null;
    /**
     * Set to true by the SoundPool load listener once loading finishes.
     */
    private boolean soundloaded_disconnect = false;
    private int soundid_disconnect = 0;
    private VoiceCallUIInterface updateUI = null;
    /**
     * Becomes true in callConnected. After that, onCmdChannelNew stops changing myChannelId, and
     * join events are no longer treated as the initial join.
     */
    private boolean joinedVoiceChatChannel = false;
    /**
     * Stays -1 until onCmdChannelNew finds a channel whose name equals myChannelName.
     */
    private int myChannelId = -1;
    private TeamTalkService ttservice = null;
    private TeamTalkBase ttclient = null;
    /**
     * Set in serviceConnected and never reset here.
     */
    private boolean teamTalkServiceStarted = false;
    private Chat chat = null;
    private VoiceCallType callType = null;
    private VoiceCallState voiceCallState = null;

    /**
     * Created by initializeHandler. VoiceChatTimer posts MSG_UPDATE_TIMER to it once per second.
     */
    private Handler mHandler = null;

    /**
     * Counts joins to our channel seen before the call is connected.
     */
    private int joinedCount = 0;

    /**
     * Call members keyed by display name, in join order. A later user with the same name replaces
     * the earlier one. A size of 1 means only one member is left.
     */
    private LinkedHashMap<String, User> mapMembers = null;

    /**
     * Must run before MSG_ONGOINGCALL is read, otherwise the field is null.
     */
    public static void setUpMessage(Context context) {
        MSG_ONGOINGCALL = context.getString(ir.mahdi.mzip.R.string.app_name) + " Voice Call is OnGoing ...";
    }

    /**
     * A compareToCurrentVersion result of -1 or 0 counts as compatible. Any other result returns
     * false.
     */
    public static boolean isCompatibleServer(MyApplication myApplication) {
        int i = myApplication.compareToCurrentVersion("1.9.17");
        if (i == -1 || i == 0) {
            return true;
        }
        return false;
    }

    /**
     * Group addresses, detected by "conference" in the string, lose their resource part through
     * parseBareAddress. Other addresses are returned unchanged.
     */
    public static String jabberId(String from) {
        if (from.contains("conference")) {
            return StringUtils.parseBareAddress(from);
        } else {
            return from;
        }
    }

    /**
     * Loads the localized status strings first, then calls initialize, which starts tones,
     * notifications, the timeout thread and the receiver. Creating the object therefore starts the
     * call.
     */
    public VoiceChat(MyApplication app, Chat chat, VoiceCallType callType) {
        this.myApplication = app;
        this.chat = chat;
        this.callType = callType;

        Resources resources = app.getResources();
        MSG_CALLING = resources.getString(R.string.calling);
        MSG_CONNECTING = resources.getString(R.string.connecting);
        MSG_RINGING = resources.getString(R.string.ringing);
        MSG_JOINED = resources.getString(R.string.joined);
        MSG_CONNECTED = resources.getString(R.string.connected);
        MSG_JOINING = resources.getString(R.string.joining);
        MSG_RECONNECTING = resources.getString(R.string.reconnecting);
        MSG_ONHOLD = resources.getString(R.string.onhold);

        initialize();
    }

    /**
     * this(...) runs initialize before the channel name and sender are set. For an incoming call,
     * these are filled in only after the ring tone and timer have started.
     */
    public VoiceChat(MyApplication app, Chat chat, VoiceCallType callType, String channelName, String fromJid) {
        this(app, chat, callType);
        setMyChannelName(channelName);
        setFromJid(fromJid);
        if (!chat.isSingleChat()) {
            chat.setVoiceCallChannelName(channelName, fromJid);
        }
    }

    /**
     * Runs once per call from the constructor. It sets up power, sensor and sound resources, then
     * either sends the outgoing request or rings for an incoming call.
     */
    private void initialize() {

        voiceChatUtil = VoiceChatUtil.getInstance();
        mapMembers = new LinkedHashMap<>();

        _powerManager = (PowerManager) myApplication.getSystemService(Context.POWER_SERVICE);
        _screenOffWakeLock = _powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG_SCREENONOFF);
        // Without reference counting, a single release undoes the lock no matter how often it was
        // acquired. turnOffScreen also checks isHeld first.
        _screenOffWakeLock.setReferenceCounted(false);

        mSensorManager = (SensorManager) myApplication.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // For example, a sensor with a maximum range of 1.0 gives maxrange 1.0, and one with 8.0
        // keeps 5.
        maxrange = 5;
        if (mProximity != null) {
            if (mProximity.getMaximumRange() < maxrange) {
                maxrange = mProximity.getMaximumRange();
            }
        }

        // One stream on the voice-call audio stream, so the disconnect tone plays through the call
        // audio path.
        soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundloaded_disconnect = true;
            }
        });
        // Loading is asynchronous. The listener above sets soundloaded_disconnect when it
        // completes.
        soundid_disconnect = soundPool.load(myApplication, R.raw.call_disconnected, 1);

        // Single chats build the channel name from the user parts of both JIDs. Group chats build
        // it from the chat id, record our display name and the group JID, and save the channel.
        if (isOutgoing()) {
            voiceChatUtil.playCallTone();
            voiceCallState = VoiceCallState.Calling;
            String ownJid = myApplication.client.getUser();
            final String chatId = chat.getChatId();

            if (chat.isSingleChat()) {
                myChannelName = VoiceChatListener.generateChannelName(StringUtils.parseName(ownJid), StringUtils.parseName(chatId));
            } else {
                myChannelName = VoiceChatListener.generateChannelName(chat.getChatId());
                secondaryName = myApplication.getMyDisplayName();
                fromJid = chat.castToGroupChat().getTo();
                chat.setVoiceCallChannelName(myChannelName, fromJid);
                myApplication.saveVoiceCallChannel(myChannelName);
            }

            // The request goes out on a worker thread, after myChannelName has been set above.
            new Thread(() -> {
                if (chat.isSingleChat()) {
                    myApplication.client.sendVoiceChatRequest(chatId, myChannelName);
                } else {
                    chat.requestVoiceCall(myChannelName);
                }
            }).start();

            OutputNotification.getInstance().fireOutputgoingCallNotification(chat.getName(), chat.getChatId());
            // Outgoing calls watch proximity at once. Incoming calls register it only in
            // acceptIncomingCall.
            registerProximitySensor();
        } else {
            voiceCallState = VoiceCallState.Ringing;
            voiceChatUtil.playRingTone();
            OutputNotification.getInstance().fireIncomingCallNotification(chat.getName(), chat.getChatId());
        }

        // Times out after 45 s for outgoing calls and 43 s for incoming ones, unless stopped
        // first.
        callTimer = new CallTimer(callType);
        callTimer.start();

        // These actions reach the receiver field below, which handles only some of them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Voice Chat Cancel");
        intentFilter.addAction("Voice Chat Disconnect");
        intentFilter.addAction("Voice Chat Create Channel");
        intentFilter.addAction("Voice Chat Start Team Talk");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(OutputTeamTalkStarted);
        intentFilter.addAction(OutputTeamTalkPhoneCallRinging);
        intentFilter.addAction(OutputTeamTalPhoneCallIdle);

        myApplication.registerMyReceiver(myApplication, receiver, intentFilter);
    }

    /**
     * Creates stopWatch and mHandler only on the first call. The no-argument Handler binds to the
     * calling thread's Looper, so registerHandler must run on a Looper thread. It must also run
     * before anything uses stopWatch, such as deinitialize, changeToHoldState, a group cancel or
     * VoiceChatTimer.
     */
    private void initializeHandler() {
        if (stopWatch == null) {
            stopWatch = new StopWatch();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_UPDATE_TIMER:
                            if (VoiceChat.this.voiceCallState == VoiceCallState.Joined) {
                                updateTimerUI(VoiceChat.this.stopWatch.shortString());
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Teardown. A missed call posts the missed-call text and resets the channel. The caller of a
     * one-to-one call posts "Call from <own name>", adding the duration if the stopwatch ran. In a
     * group, the last remaining member posts the duration or "Call from <chat name>". Other cases
     * post nothing. Everything is then released, and myApplication.voiceChat is cleared.
     */
    private void deinitialize() {

        if (callTimer != null) {
            callTimer.stopTimer();
        }
        if (missedcall) {
            chat.sendCallMessage(MSG_MISSEDCALL);
            chat.resetVoiceCallChannel();
        } else {
            if (isOneToOneOutGoing()) {
                if (stopWatch.isTimeStarted()) {
                    chat.sendCallMessage("Call from " + myApplication.MyDisplayName + " (" + stopWatch.shortString() + ")");
                } else {
                    chat.sendCallMessage("Call from " + myApplication.MyDisplayName);
                }
            } else if (isIamLastMemberInGroupCall()) {
                if (stopWatch.isTimeStarted()) {
                    chat.sendCallMessage("Call Duration (" + stopWatch.shortString() + ")");
                } else {
                    chat.sendCallMessage("Call from " + chat.getName());
                }
            }
        }

        // State None is what the delayed check in onCmdUserLoggedOut and the guard in
        // cancelVoiceChat treat as an ended call.
        setVoiceCallState(VoiceCallState.None);
        stopTimer();
        unregisterProximitySensor();
        OutputNotification.getInstance().clearVoiceCallNotification();
        turnOnScreen();
        // After release, playDisconnectedTone has no loaded sound to play.
        soundPool.release();

        // showOnGoingCall

        Intent onGoingIntent = new Intent(OuputVoiceCallOnGoing);
        onGoingIntent.putExtra("privalia.outputmessenger.showongoingcall", false);
        myApplication.sendBroadcast(onGoingIntent);

        // unregisterReceiver throws if the receiver is not registered, for example when teardown
        // runs twice. The exception is swallowed so that teardown continues.
        try {
            myApplication.unregisterReceiver(receiver);
        } catch (Exception ex) {
        }

        // The TeamTalk client exists only after serviceConnected, so an unanswered call skips the
        // network teardown.
        if (ttclient != null) {
            disconnect();
            stopTeamTalk();
        }
        voiceChatUtil.stopTone();
        ttclient = null;
        ttservice = null;
        setUpdateUI(null);
        // Clearing the application's reference lets a new VoiceChat take over.
        myApplication.voiceChat = null;
        OutputNotification.getInstance().vibrate(50);
    }

    /**
     * Leaves the channel and removes it only when we are the one-to-one caller or the last group
     * member, then logs out and disconnects. Any exception is swallowed so deinitialize carries
     * on.
     */
    private void disconnect() {
        try {
            ttclient.doLeaveChannel();
            if (isOneToOneOutGoing() || isIamLastMemberInGroupCall()) {
                ttclient.doRemoveChannel(myChannelId);
            }
            ttclient.doLogout();
            ttclient.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Undoes serviceConnected. It turns off the phone-call reaction, resets the service, closes
     * both sound devices, broadcasts the unbind and stops the service. Failures from the device
     * and stop calls are ignored.
     */
    private void stopTeamTalk() {
        ttservice.disablePhoneCallReaction();
        ttservice.resetState();
        try {
            ttclient.closeSoundInputDevice();
            ttclient.closeSoundOutputDevice();
        } catch (Exception ex) {
        }
        myApplication.sendBroadcast(new Intent("UnBindTeamTalkService"));
        try {
            myApplication.stopService(new Intent(myApplication, TeamTalkService.class));
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a new VoiceChatTimer thread on each call. callConnected is its caller.
     */
    private void startTimer() {
        voiceChatTimer = new VoiceChatTimer();
        voiceChatTimer.start();
    }

    /**
     * Only raises the flag. The thread notices it after its current one-second sleep and then
     * stops the stopwatch.
     */
    private void stopTimer() {
        if (voiceChatTimer != null) {
            voiceChatTimer.stopTimer = true;
        }
    }

    public void setSecondaryName(String name) {
        this.secondaryName = name;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public String getSecondaryName() {
        return this.secondaryName;
    }

    /**
     * An exact match against this call's chat id.
     */
    public boolean isVoiceCallActive(String jid) {
        if (chat.getChatId().equals(jid)) {
            return true;
        }
        return false;
    }

    public void setUpdateUI(VoiceCallUIInterface update) {
        updateUI = update;
    }

    /**
     * The UI callbacks do nothing when no UI is attached. deinitialize detaches the UI with
     * setUpdateUI(null).
     */
    private void updateUI(String connectioninfo) {
        if (updateUI != null) {
            updateUI.updateConnectionInfo(connectioninfo);
        }
    }

    private void updateTimerUI(String time) {
        if (updateUI != null) {
            updateUI.updateTimer(time);
        }
    }

    private void updateCallState(VoiceCallState voiceCallState) {
        if (updateUI != null) {
            updateUI.voiceCallStateChanged(voiceCallState);
        }
    }

    /**
     * Runs when a phone call rings. Pausing the stopwatch keeps hold time out of the displayed
     * duration, and stopWatch must already exist.
     */
    private void changeToHoldState() {
        setVoiceCallState(VoiceCallState.Hold);
        stopWatch.pause();
        updateUI(getVoiceCallStateMessage());
    }

    /**
     * The Joined state makes the handler show timer updates again.
     */
    private void resumeVoiceCall() {
        if (stopWatch != null) {
            stopWatch.resume();
            setVoiceCallState(VoiceCallState.Joined);
        }
    }

    public void registerHandler() {
        initializeHandler();
    }

    /**
     * The flag is set even without a proximity sensor, so the next unregister still pairs with
     * this call.
     */
    public void registerProximitySensor() {
        if (!proximitySensorRegistered) {
            if (mProximity != null) {
                mSensorManager.registerListener(VoiceChat.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        proximitySensorRegistered = true;
    }

    public void unregisterProximitySensor() {
        if (proximitySensorRegistered) {
            if (mProximity != null) {
                try {
                    mSensorManager.unregisterListener(VoiceChat.this, mProximity);
                } catch (Exception ex) {
                }
            }
        }
        proximitySensorRegistered = false;
    }

    public VoiceCallType getCallType() {
        return this.callType;
    }

    public Chat getChat() {
        return this.chat;
    }

    public boolean isIncoming() {
        return this.callType == VoiceCallType.INCOMING;
    }

    public boolean isOutgoing() {
        return this.callType == VoiceCallType.OUTGOING;
    }

    /**
     * Releasing the proximity wake lock lets the screen turn back on.
     */
    private void turnOnScreen() {
        if (_screenOffWakeLock != null && _screenOffWakeLock.isHeld()) {
            Log.v("ActivityVoice", "Lock Released");
            _screenOffWakeLock.release();
        }
    }

    /**
     * Acquiring the proximity wake lock lets the system blank the screen while something is near.
     * A failure is only printed.
     */
    private void turnOffScreen() {
        try {
            if (_screenOffWakeLock != null && !_screenOffWakeLock.isHeld()) {
                Log.v("ActivityVoice", "Lock acquired");
                _screenOffWakeLock.acquire();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isTeamTalkServiceStarted() {
        return this.teamTalkServiceStarted;
    }

    public void setMyChannelName(String channelName) {
        this.myChannelName = channelName;
    }

    /**
     * Plays at volume 0.1 on both channels, priority 1 and normal rate. loop follows SoundPool: 0
     * plays once and -1 repeats.
     */
    public void playDisconnectedTone(int loop) {
        soundPool.play(soundid_disconnect, 0.1f, 0.1f, 1, loop, 1f);
    }

    /**
     * Connects to the same host as the XMPP client, using one port for both TCP and UDP. When
     * compareToCurrentVersion returns -1 for the threshold version, the password is sent as an
     * empty string.
     */
    private void connectToVoip() {
        ServerEntry entry = new ServerEntry();
        entry.ipaddr = myApplication.client.getHost();
        entry.tcpport = XmppClient.PORT_NO_VOICECHAT;
        entry.udpport = XmppClient.PORT_NO_VOICECHAT;
        entry.nickname = myApplication.MyDisplayName;
        entry.username = USERNAME;
        entry.password = PASSWORD;
        entry.encrypted = myApplication.voicecall_encrypted;
        if (this.myApplication.compareToCurrentVersion("1.9.22") == -1) {
            entry.password = "";
        }
        ttservice.setServerEntry(entry);
        ttservice.reconnect();
    }

    /**
     * The listeners are registered before connectToVoip so that connect and join events are not
     * missed. Voice activation and transmission start off, and callConnected turns activation on
     * once the channel is joined.
     */
    private void serviceConnected() {
        teamTalkServiceStarted = true;
        myApplication.sendBroadcast(new Intent("BindTeamTalkService"));
        ttclient = ttservice.getTTInstance();
        Log.v("VoiceChat", "TeamTalk Vesion " + TeamTalkBase.getVersion());
        ttservice.registerOnCmdMySelfLoggedIn(this);
        ttservice.registerOnCmdUserLoggedOut(this);
        ttservice.registerOnCmdUserJoinedChannel(this);
        ttservice.registerOnCmdUserLeftChannel(this);
        ttservice.registerOnCmdChannelNew(this);
        ttservice.registerOnConnectSuccess(this);
        ttservice.registerOnConnectFailed(this);
        ttservice.registerOnConnectionLost(this);
        updateUI(MSG_CONNECTING);
        setVoiceCallState(VoiceCallState.Connecting);
        connectToVoip();
        // start sound output device unless it is already ready
        if ((ttclient.getFlags() & 2) == 0) {
            ttclient.initSoundOutputDevice(0);
            Log.v("TeamTalk", "TeamTalk sound output device enabled");
        } else {
            Log.v("TeamTalk", "TeamTalk sound output device not enabled");
        }
        ttservice.enableVoiceActivation(false);
        ttservice.enableVoiceTransmission(false);

        // set audio preprocessor
        if (Util.isAndroid10AndAbove()) {
            AudioPreprocessor ppreproc = new AudioPreprocessor(4, true);
            ppreproc.webrtc.preamplifier.bEnable = false;
            ppreproc.webrtc.preamplifier.fFixedGainFactor = 1.0f;
            ppreproc.webrtc.echocanceller.bEnable = true;
            ppreproc.webrtc.noisesuppression.bEnable = true;
            ppreproc.webrtc.noisesuppression.nLevel = 3;
            ppreproc.webrtc.gaincontroller2.bEnable = true;
            ppreproc.webrtc.gaincontroller2.fixeddigital.fGainDB = 0.0f;
            ppreproc.webrtc.gaincontroller2.adaptivedigital.bEnable = true;
            ppreproc.webrtc.gaincontroller2.adaptivedigital.fMaxGainChangeDBPerSecond = 3.0f;
            ppreproc.webrtc.gaincontroller2.adaptivedigital.fMaxOutputNoiseLevelDBFS = -60f;
            ttclient.setSoundInputPreprocess(ppreproc);
        } else {
            SpeexDSP speexdsp = new SpeexDSP(false);
            ttclient.getSoundInputPreprocess(speexdsp);
            speexdsp.bEnableEchoCancellation = true;
            speexdsp.nEchoSuppress = -40;
            speexdsp.nEchoSuppressActive = -15;
            ttclient.setSoundInputPreprocess(speexdsp);
        }

        // A preference of -1 means no value is stored, and a headset forces the default. For
        // example, a preference of 3 without a headset gives 3 × SOUND_VOLUME_DEFAULT.
        int masterVolume = myApplication.intValueForKeyFromPreference("pref_audio_mastervolume");
        if (masterVolume == -1 || voiceChatUtil.isHeadsetOn()) {
            masterVolume = DEFAULT_MASTERVOLUME;
        }

        masterVolume = masterVolume * SoundLevel.SOUND_VOLUME_DEFAULT;
        ttclient.setSoundOutputVolume(masterVolume);
        ttclient.setSoundInputGainLevel(SoundLevel.SOUND_GAIN_DEFAULT);

        int voiceActivationLevel = myApplication.intValueForKeyFromPreference("pref_audio_voiceactivationlevel");
        if (voiceActivationLevel == -1) {
            voiceActivationLevel = DEFAULT_VOICEACTIVATIONLEVEL;
        }
        ttclient.setVoiceActivationLevel(voiceActivationLevel);
    }

    /**
     * Called when our own user lands in the root channel. The channel's name, topic, password and
     * operator password are all myChannelName, so every party computing the same name reaches the
     * same channel. The second nQuality assignment, 10, is the value that is kept.
     */
    private void createChannel() {
        Channel chan = new Channel();
        chan.szName = myChannelName;
        chan.nParentID = 1;
        chan.szTopic = myChannelName;
        chan.szPassword = myChannelName;
        chan.szOpPassword = myChannelName;
        chan.nMaxUsers = 0;
        chan.nDiskQuota = 0;
        chan.audiocodec.nCodec = 1;
        chan.audiocodec.speex.nBandmode = 1;
        chan.audiocodec.speex.nQuality = 1;
        chan.audiocodec.speex.nTxIntervalMSec = 40;
        chan.audiocodec.speex.nQuality = 10;
        chan.audiocodec.speex.bStereoPlayback = false;
        chan.uChannelType = 0;
        chan.audiocfg.bEnableAGC = true;
        chan.audiocfg.nGainLevel = 8000;
        ttclient.doJoinChannel(chan);
    }

    /**
     * Scales the value the same way as serviceConnected. The call is ignored before the TeamTalk
     * client exists.
     */
    public void adjustSoundVolume(int volume) {
        if (ttclient != null) {
            volume = volume * SoundLevel.SOUND_VOLUME_DEFAULT;
            ttclient.setSoundOutputVolume(volume);
        }
    }

    public void adjustVoiceActivationLevel(int voiceActivationLevel) {
        if (ttclient != null) {
            ttclient.setVoiceActivationLevel(voiceActivationLevel);
        }
    }

    /**
     * Every state change goes through here so the attached UI is told about it.
     */
    private void setVoiceCallState(VoiceCallState voiceCallState) {
        this.voiceCallState = voiceCallState;
        updateCallState(voiceCallState);
    }

    public VoiceCallState getVoiceCallState() {
        return this.voiceCallState;
    }

    /**
     * States without a case, such as Connecting, Answerd or None, show the connecting text.
     */
    public String getVoiceCallStateMessage() {
        switch (voiceCallState) {
            case Calling:
                return MSG_CALLING;
            case Ringing:
                return MSG_RINGING;
            case Joined:
                return MSG_JOINED;
            case Reconnecting:
                return MSG_RECONNECTING;
            case Hold:
                return MSG_ONHOLD;
        }
        return MSG_CONNECTING;
    }

    public boolean isJoined() {
        return this.voiceCallState == VoiceCallState.Joined;
    }

    /**
     * For example, with maxrange 5, a reading of 0 blanks the screen, while a reading of exactly 5
     * turns it on, since the test is strictly "less than".
     */
    @Override
    public void onSensorChanged(SensorEvent se) {
        if (se.values[0] < maxrange) {
            // Detected something nearby
            turnOffScreen();
        } else {
            // nothing is nearby
            turnOnScreen();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private synchronized void cancelVoiceChat() {
        // The state becomes None only inside deinitialize, which runs after the 500 ms delay
        // below, so a started cancel is also remembered here.
        if (voiceChatCancelled || getVoiceCallState() == VoiceCallState.None) {
            return;
        }
        // In a group call, the cancel is saved with the stopwatch start time, so stopWatch must
        // already exist here.
        voiceChatCancelled = true;
        if (!chat.isSingleChat()) {
            myApplication.saveCanceledVoiceCall(myChannelName, stopWatch.getStartTime());
        }
        // The disconnect tone plays only once TeamTalk was reached. The 500 ms sleep below lets it
        // sound before deinitialize releases the SoundPool.
        if (ttclient != null) {
            playDisconnectedTone(0);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
                deinitialize();
                myApplication.sendBroadcast(new Intent("Voice Chat Close"));
            }
        }).start();
    }

    /**
     * Calling this again while Answerd or Joined does nothing. It stops the timeout and both
     * tones, and then starts TeamTalkService. The service's start broadcast continues the setup in
     * the receiver.
     */
    private void startTeamTalk() {
        if (voiceCallState == VoiceCallState.Answerd || voiceCallState == VoiceCallState.Joined) {
            return;
        }
        callTimer.stopTimer();
        voiceChatUtil.stopCallTone();
        voiceChatUtil.stopRingTone();
        setVoiceCallState(VoiceCallState.Answerd);
        OutputNotification.getInstance().fireVoiceCallHangUpNotification(chat.getName(), chat.getChatId());
        Intent intent = new Intent(myApplication, TeamTalkService.class);
        myApplication.startService(intent);
    }

    /**
     * Members are keyed by name, and each change broadcasts "RefreshVoiceChatMembers".
     */
    public void addUser(String jabberid, String name) {
        User user = new User();
        user.jabberid = jabberid;
        user.name = name;
        mapMembers.put(name, user);
        myApplication.sendBroadcast(new Intent("RefreshVoiceChatMembers"));
    }

    /**
     * Looks up the JID in the local database by TeamTalk nickname.
     */
    private void addUser(dk.galbemex.User user) {
        String jabberid = myApplication.getDataBaseAdapter().getJabberidFromName(user.szNickname);
        addUser(jabberid, user.szNickname);
    }

    private void addMyDetail() {
        String jid = myApplication.getDataBaseAdapter().myjabberid;
        String name = myApplication.getMyDisplayName();
        addUser(jid, name);
    }

    private void removeUser(String name) {
        mapMembers.remove(name);
        myApplication.sendBroadcast(new Intent("RefreshVoiceChatMembers"));
    }

    /**
     * Returns a copy in join order, so callers cannot change the map.
     */
    public ArrayList<User> getUsers() {
        return new ArrayList<>(mapMembers.values());
    }

    private boolean isOneToOneOutGoing() {
        return (chat.isSingleChat() && isOutgoing());
    }

    private boolean isIamLastMemberInGroupCall() {
        return (!chat.isSingleChat() && isEligible());
    }

    /**
     * True when exactly one member is listed.
     */
    private boolean isEligible() {
        return (mapMembers.size() == 1);
    }

    /**
     * Has an effect only while Joined and connected.
     */
    public void stopVoiceActivation() {
        if (isJoined() && ttclient != null) {
            ttclient.enableVoiceActivation(false);
        }
    }

    /**
     * Counts call duration. It starts the stopwatch from the chat's stored start time, so a group
     * member who joins later shows the same elapsed time. A group call writes the start time back
     * to the chat. A NullPointerException inside ends the thread silently.
     */
    private class VoiceChatTimer extends Thread {

        protected boolean stopTimer = false;

        public VoiceChatTimer() {

        }

        public void run() {
            try {
                stopWatch.start(chat.getVoiceCallStartTime());

                if (!chat.isSingleChat()) {
                    chat.setVoiceCallStartTime(stopWatch.getStartTime());
                }

                while (!stopTimer) {

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    // A tick is posted only while a UI is attached. The handler still ignores it
                    // unless the state is Joined.
                    if (updateUI != null) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    }
                }
                stopWatch.stop();
            } catch (NullPointerException ex) {
            }
        }
    }

    /**
     * Timeout thread. With secondsToWait 45, count starts at 1 and rises after each one-second
     * sleep. At the 45th sleep it reaches 46 and the loop exits, so about 45 s pass. An incoming
     * call then cancels, and an outgoing call disconnects, which marks it missed if the tone is
     * still playing.
     */
    private class CallTimer extends Thread {

        private boolean stopTimer = false;
        private int secondsToWait = 45;
        private VoiceCallType callType = null;

        public CallTimer(VoiceCallType callType) {
            this.callType = callType;
            if (callType == VoiceCallType.INCOMING) {
                secondsToWait = 43;
            }
        }

        @Override
        public void run() {
            try {
                int count = 1;
                while (true) {
                    if (count > secondsToWait || stopTimer) {
                        break;
                    }
                    Thread.sleep(1000);
                    // Checked again after each sleep, so an answer during the last second still
                    // prevents the timeout.
                    if (stopTimer) {
                        break;
                    }
                    count++;
                }
                if (count >= secondsToWait && !stopTimer) {

                    if (callType == VoiceCallType.INCOMING) {
                        cancelVoiceChat();
                    } else {
                        disconnectVoiceCall();
                    }
                }
            } catch (Exception ex) {
            }
        }

        protected void stopTimer() {
            this.stopTimer = true;
        }
    }

    /**
     * Locks the same monitor as the synchronized cancelVoiceChat. After 500 ms the posted runnable
     * resets the channel and sends the disconnect. A single chat always does so, and a group only
     * when one member is left.
     */
    public void disconnectVoiceCall() {
        synchronized (VoiceChat.this) {

            if (voiceChatUtil.isCalling()) {
                missedcall = true;
            }
            cancelVoiceChat();
            Util.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (!chat.isSingleChat() && !isEligible()) {
                        return;
                    }
                    chat.resetVoiceCallChannel();
                    chat.disconnectVoiceCall(myChannelName, secondaryName, mapMembers.size());
                }
            }, 500);
        }
    }

    /**
     * The network message is sent on a worker thread, and local teardown starts at once.
     */
    public void rejectIncomingCall() {
        new Thread(new Runnable() {
            public void run() {
                if (chat.isSingleChat()) {
                    myApplication.client.sendCancelVoiceChat(chat.getChatId(), MT_SINGLE_USER, myChannelName);
                } else {
                    chat.rejectVoiceCall(myChannelName, secondaryName);
                }
            }
        }).start();
        cancelVoiceChat();
    }

    /**
     * The accept message is sent on the calling thread before TeamTalk starts.
     */
    public void acceptIncomingCall() {
        registerProximitySensor();
        if (chat.isSingleChat()) {
            myApplication.client.sendAcceptVoiceChat(chat.getChatId(), MT_SINGLE_USER, myChannelName);
        } else {
            chat.acceptVoiceCall(myChannelName, secondaryName);
        }
        startTeamTalk();
    }

    /**
     * Marks the call as joined. It starts the duration timer, switches audio to communication mode
     * and turns on voice activation.
     */
    private void callConnected() {
        ttservice.enablePhoneCallReaction();
        updateUI(MSG_JOINED);
        setVoiceCallState(VoiceCallState.Joined);
        startTimer();
        joinedVoiceChatChannel = true;
        voiceChatUtil.setToCommunicationMode();
        ttservice.enableVoiceActivation(true);
        OutputNotification.getInstance().vibrate(50);
    }

    /**
     * Runs on the thread the receiver was registered with.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            switch (action) {
                case "Voice Chat Cancel":
                    cancelVoiceChat();
                    break;
                case "Voice Chat Start Team Talk":
                    startTeamTalk();
                    break;
                case OutputTeamTalPhoneCallIdle:
                    resumeVoiceCall();
                    break;
                case OutputTeamTalkStarted:
                    // Reads the service's static instance. If it is still null, nothing happens.
                    ttservice = TeamTalkService.service;
                    if (ttservice != null) {
                        serviceConnected();
                    }
                    break;
                // Turning off the screen silences a ringing tone without rejecting the call.
                case Intent.ACTION_SCREEN_OFF:
                    if (voiceChatUtil.isRinging()) {
                        voiceChatUtil.stopTone();
                    }
                    break;
                case OutputTeamTalkPhoneCallRinging:
                    changeToHoldState();
                    break;
            }
        }
    };

    @Override
    public void onConnectSuccess() {
        Log.v("Voip", "Connect success");
    }

    @Override
    public void onConnectFailed() {
        Log.v("Voip", "Connect failed");
    }

    /**
     * A lost connection tears the call down at once, without the 500 ms tone delay, and broadcasts
     * "Voice Chat ConnectionLost".
     */
    @Override
    public void onConnectionLost() {
        try {
            deinitialize();
            myApplication.sendBroadcast(new Intent("Voice Chat ConnectionLost"));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMaxPayloadUpdate(int maxPayload) {
    }

    @Override
    public void onCmdMyselfLoggedIn(int i, UserAccount userAccount) {
        // we don't use it
    }

    /**
     * In a group call, when only one member is listed, waits 500 ms and then disconnects, unless
     * teardown has already set the state to None.
     */
    @Override
    public void onCmdUserLoggedOut(dk.galbemex.User user) {
        try {
            if (!chat.isSingleChat() && isEligible()) {
                Util.postRunnable(() -> {
                    if (getVoiceCallState() != VoiceCallState.None) {
                        disconnectVoiceCall();
                    }
                }, 500);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Before the call connects, a join to our channel is counted, and our own join there calls
     * callConnected. Otherwise, our own arrival in the root channel triggers createChannel. Every
     * joining user is then added to the member map, with our own entry using our database JID.
     */
    @Override
    public void onCmdUserJoinedChannel(dk.galbemex.User user) {
        Log.v("VoiceChat", "user joined " + user.szNickname + ", Channel id " + user.nChannelID);
        if ((!joinedVoiceChatChannel && myChannelId == user.nChannelID)) {
            joinedCount++;
            if (ttclient.getMyUserID() == user.nUserID) {
                callConnected();
            }
        } else if (ttclient.getMyUserID() == user.nUserID && ttclient.getRootChannelID() == user.nChannelID) {
            createChannel();
        }

        try {
            if (user.szNickname.equals(myApplication.getMyDisplayName())) {
                addMyDetail();
            } else {
                addUser(user);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the member by nickname and ignores any failure.
     */
    @Override
    public void onCmdUserLeftChannel(int i, dk.galbemex.User user) {
        try {
            removeUser(user.szNickname);
        } catch (Exception ex) {
        }
    }

    /**
     * Scans all known channels, not just the new one, and records the id of the one named
     * myChannelName. After the call has joined, the id is left unchanged.
     */
    @Override
    public void onCmdChannelNew(Channel channel) {
        try {
            for (Map.Entry<Integer, Channel> entry : ttservice.getChannels().entrySet()) {
                Channel chan = entry.getValue();
                if (chan.szName.equals(myChannelName)) {
                    if (!joinedVoiceChatChannel) {
                        myChannelId = chan.nChannelID;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
