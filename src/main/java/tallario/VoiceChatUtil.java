package tallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.StatusApplication;

/**
 * The phone side of a voice call, shared by the call screens: the outgoing call tone, the incoming
 * ringtone (the one picked in the audio settings, else the phone's default) with vibration, the
 * speaker and microphone switches, and the audio mode of the call (back to normal when the call
 * closes). initialize runs once when the application starts.
 */
public class VoiceChatUtil {

    private static final String PREF_RINGTONE = "pref_audio_voicecallringtone";
    private static final long[] VIBRATE_PATTERN = {0, 800, 1200};

    private static VoiceChatUtil instance = null;

    private final StatusApplication app;
    private final AudioManager audioManager;
    private ToneGenerator callTone = null;
    private MediaPlayer ringPlayer = null;
    private boolean calling = false;
    private boolean ringing = false;
    private boolean speakerOn = false;
    private boolean muteMic = false;

    private VoiceChatUtil(StatusApplication app) {
        this.app = app;
        this.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Every call ends with one of these: the phone's audio then goes back to normal.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Voice Chat Close");
        filter.addAction("Voice Chat ConnectionLost");
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setToNormalMode();
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized void initialize(StatusApplication app) {
        if (instance == null) {
            instance = new VoiceChatUtil(app);
        }
    }

    public static VoiceChatUtil getInstance() {
        return instance;
    }

    /** The tone the caller hears until the call is answered; it repeats until stopped. */
    public synchronized void playCallTone() {
        stopCallTone();
        calling = true;
        try {
            callTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            callTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException ex) {
            // no tone generator on this device: the call goes on silently
            callTone = null;
        }
    }

    public synchronized void stopCallTone() {
        calling = false;
        if (callTone != null) {
            try {
                callTone.stopTone();
                callTone.release();
            } catch (RuntimeException ignored) {
            }
            callTone = null;
        }
    }

    /** Rings for an incoming call, following the phone's ringer mode. */
    public synchronized void playRingTone() {
        stopRingTone();
        ringing = true;
        int ringerMode = audioManager != null ? audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrate();
        }
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        Uri uri = ringtoneUri();
        if (uri == null) {
            return;
        }
        try {
            ringPlayer = new MediaPlayer();
            ringPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringPlayer.setDataSource(app, uri);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
            ringPlayer.start();
        } catch (Exception ex) {
            // the ringtone cannot be played: vibration (if any) still tells of the call
            releaseRingPlayer();
        }
    }

    public synchronized void stopRingTone() {
        ringing = false;
        releaseRingPlayer();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /** Stops whichever tone is sounding. */
    public void stopTone() {
        stopCallTone();
        stopRingTone();
    }

    public boolean isCalling() {
        return calling;
    }

    public boolean isRinging() {
        return ringing;
    }

    /** True when a wired headset or a Bluetooth headset is connected. */
    public boolean isHeadsetOn() {
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        return true;
                }
            }
            return false;
        }
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(on);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public boolean isMuteMic() {
        return muteMic;
    }

    public void setMuteMic(boolean mute) {
        muteMic = mute;
        if (audioManager != null) {
            try {
                audioManager.setMicrophoneMute(mute);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Call audio: voice goes to the earpiece, or to the speaker when it was switched on. */
    public void setToCommunicationMode() {
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(speakerOn);
        } catch (RuntimeException ignored) {
        }
    }

    /** Back to normal audio once the call is over: speaker off, microphone on. */
    private void setToNormalMode() {
        setSpeakerOn(false);
        setMuteMic(false);
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private Uri ringtoneUri() {
        String stored = app.valueForKeyFromPreference(PREF_RINGTONE);
        if (stored != null && !stored.isEmpty()) {
            return Uri.parse(stored);
        }
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    @SuppressWarnings("deprecation")
    private void vibrate() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    private void releaseRingPlayer() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (RuntimeException ignored) {
            }
            ringPlayer.release();
            ringPlayer = null;
        }
    }
}
