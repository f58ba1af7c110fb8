package callbacks;

/**
 * Set on a chat by the screen that shows it: the chat asks the screen to reload its message
 * list (optionally running a task once reloaded) and to scroll to the newest message.
 */
public interface MessageListListener {
    void refreshlist();
    void refreshlist(Runnable runnable);
    void scrollTobottom();
    void scrollTobottom(Runnable runnable);
}
