package tallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import privalia.outputmessenger.MyApplication;

/**
 * The buttons of the call notifications: "voicecallaction_hangup" ends the outgoing call,
 * "voicecallaction_decline" rejects the incoming one. Without a call in progress nothing happens.
 */
public class VoiceCallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_HANGUP = "voicecallaction_hangup";
    public static final String ACTION_DECLINE = "voicecallaction_decline";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        VoiceChat voiceChat = app.voiceChat;
        if (voiceChat == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_HANGUP:
                voiceChat.stopVoiceActivation();
                voiceChat.disconnectVoiceCall();
                break;
            case ACTION_DECLINE:
                if (voiceChat.isIncoming()) {
                    voiceChat.rejectIncomingCall();
                }
                break;
        }
    }
}
