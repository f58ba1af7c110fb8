package chats;

/**
 * Outcome of handing a message to the connection. InFuture: queued to go out once the chat is
 * connected.
 */
public enum MessageSend {
    Success, Failed, InFuture
}
