package general;

/**
 * Side of the chat list a message bubble is drawn on: LEFT incoming, RIGHT outgoing.
 */
public enum ViewType {
    LEFT, RIGHT
}
