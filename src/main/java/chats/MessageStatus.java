package chats;

/**
 * Delivery state of a message, in the order it advances. The ordinal is stored in the status
 * column of the messages table and in the messagestatus table.
 */
public enum MessageStatus {
    NONE, LOCAL, DELIVERD_TO_SERVER, DELIVERD, DISPLAYED, ACKNOWLEDGED;

    public static MessageStatus messageStatusFromValue(short value) {
        MessageStatus[] states = values();
        if (value < 0 || value >= states.length) {
            return NONE;
        }
        return states[value];
    }
}
