package tallario;

import tallario.voicecall.VoiceCallState;

/**
 * What a screen showing the ongoing call is told by VoiceChat: connection text, the running call
 * time and state changes.
 */
public interface VoiceCallUIInterface {

    void updateConnectionInfo(String info);

    void updateTimer(String time);

    void voiceCallStateChanged(VoiceCallState state);
}
