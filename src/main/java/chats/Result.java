package chats;

/**
 * Outcome of a chat request to the server (for example a download request).
 */
public enum Result {
    NONE, SUCCESSFUL, FAILED_1, FAILED_2
}
