package notification;

/**
 * Whether a message notification is posted at once. While the screen has been switched on
 * recently the user is at the phone and notifications go out at once; otherwise the user may be
 * reading on another device, and posting is held back so a message read there is not announced.
 */
public class NotificationSetting {
    /** How long after the screen went on the phone counts as in use. */
    private static final long ACTIVE_WINDOW_MS = 5 * 60 * 1000L;

    private static volatile long lastScreenOn = 0;

    /** The screen went on. */
    public static void resetTime() {
        lastScreenOn = System.currentTimeMillis();
    }

    public static boolean isEnableNotification() {
        return System.currentTimeMillis() - lastScreenOn < ACTIVE_WINDOW_MS;
    }
}
