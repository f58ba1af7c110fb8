package chats;

/**
 * Whether a message was edited or removed after sending. The ordinal is stored in the mode column.
 */
public enum MessageMode {
    NONE, EDITED, REMOVED;

    public static MessageMode fromShortValue(short value) {
        MessageMode[] modes = values();
        if (value < 0 || value >= modes.length) {
            return NONE;
        }
        return modes[value];
    }
}
