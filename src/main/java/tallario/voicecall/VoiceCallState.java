package tallario.voicecall;

/**
 * Stages of a voice call. An outgoing call goes Calling, an incoming one Ringing; once answered it
 * is Answerd, then Connecting to the voice server, then Joined in the call's channel. Hold covers a
 * phone call taking over; None is the state after the call has ended.
 */
public enum VoiceCallState {
    None, Calling, Ringing, Answerd, Connecting, Joined, Reconnecting, Hold
}
