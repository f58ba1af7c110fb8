package tabs;

/**
 * Implemented by the share screen; a share page tells it which chat was picked, asks it to open
 * the main screen (which sends the shared files there) and to close.
 */
public interface ShareListener {
    void setJabberId(String jabberid);

    void showMainActivity();

    void close();
}
