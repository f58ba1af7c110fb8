package chats;

/**
 * Kind of a message row. The stored messagetype column holds getvalue(), which is the ordinal,
 * so the order must stay fixed. The chat adapters' view types read it: 3 (a secure message) shares
 * the plain message's rows in SingleMessageAdapter, 4 (a voice message) has rows of its own.
 */
public enum MessageType {
    MESSAGE, FILE, HEADER, SECURE_MESSAGE, AUDIO, MESSAGE_REPLY, FILE_REPLY, MESSAGE_FORWARD,
    MESSAGE_VOICECALL, MESSAGE_DRIVE, MESSAGE_VIDEO_CONFERENCE, MESSAGE_POLL, MESSAGE_NOTIFY_LEAVE;

    public short getvalue() {
        return (short) ordinal();
    }

    /**
     * An unknown value reads as a plain message.
     */
    public static MessageType fromValue(short value) {
        MessageType[] types = values();
        if (value < 0 || value >= types.length) {
            return MESSAGE;
        }
        return types[value];
    }
}
