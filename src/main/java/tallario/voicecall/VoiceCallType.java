package tallario.voicecall;

/**
 * Which side of the call this device is on: OUTGOING for the caller, INCOMING for the one called
 * (and for a member rejoining an ongoing group call).
 */
public enum VoiceCallType {
    INCOMING, OUTGOING
}
