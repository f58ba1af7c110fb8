package tallario;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import privalia.outputmessenger.MyApplication;

/**
 * The hang-up button of the ongoing-call notification: "voicecallaction_hangup" ends the call in
 * progress. The service stops itself once the request is handled.
 */
public class VoiceCallActionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && VoiceCallActionReceiver.ACTION_HANGUP.equals(intent.getAction())) {
            VoiceChat voiceChat = ((MyApplication) getApplication()).voiceChat;
            if (voiceChat != null) {
                voiceChat.stopVoiceActivation();
                voiceChat.disconnectVoiceCall();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
