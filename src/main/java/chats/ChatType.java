package chats;

/**
 * Kind of conversation. The ordinal is what the messages and recents tables store in their
 * chattype column and what intents carry, so the order must stay fixed.
 */
public enum ChatType {
    NONE, SINGLE_CHAT, GROUP_CHAT, ROOM, ANNOUNCEMENT;

    public static ChatType fromValue(int value) {
        ChatType[] types = values();
        if (value < 0 || value >= types.length) {
            return NONE;
        }
        return types[value];
    }
}
