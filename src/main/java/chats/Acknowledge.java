package chats;

/**
 * Must-acknowledge state of a message. The ordinal is stored in the ack column of the messages
 * table: 0 none, 1 waiting for acknowledgement, 2 acknowledged.
 */
public enum Acknowledge {
    NONE, ACKNOWLEDGE, ACKNOWLEDGED;

    public static Acknowledge ackfromValue(short value) {
        Acknowledge[] values = values();
        if (value < 0 || value >= values.length) {
            return NONE;
        }
        return values[value];
    }
}
