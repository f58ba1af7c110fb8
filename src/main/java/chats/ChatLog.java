package chats;

/**
 * Where a message replayed from the server log goes: not from the log, older history loaded at the
 * top of the list, or catch-up messages appended at the bottom.
 */
public enum ChatLog {
    LOG_NONE, LOG_TOP, LOG_BOTTOM
}
