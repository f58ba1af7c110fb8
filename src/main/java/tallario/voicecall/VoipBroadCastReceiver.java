package tallario.voicecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import privalia.outputmessenger.MyApplication;

import xmpp.voip.VoiceChatListener;

/**
 * Receives the voice-call signalling that VoiceChatListener takes off the connection
 * ("com.privalia.voipaction") and acts on it on the main thread, where calls are set up.
 */
public class VoipBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VoiceChatListener.ACTION_VOIP.equals(intent.getAction())) {
            VoiceChatListener.handleVoipAction((MyApplication) context.getApplicationContext(), intent);
        }
    }
}
