package chats;

/**
 * How a one-to-one chat reaches its peer: over the messenger, or as SMS.
 */
public enum ChatMode {
    CHAT, SMS
}
