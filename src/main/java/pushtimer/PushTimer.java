package pushtimer;

import java.util.Timer;
import java.util.TimerTask;

import privalia.outputmessenger.MyApplication;

/**
 * After a push woke the app in the background, the connection is kept (as away) for a short
 * while to receive what the push announced, then dropped unless the user opened the app.
 */
public class PushTimer {
    private static final long KEEP_CONNECTED_MS = 60 * 1000L;

    private static Timer timer = null;

    public static synchronized boolean isRunning() {
        return timer != null;
    }

    public static synchronized void start(final MyApplication app) {
        stop(app);
        final Timer ownTimer = new Timer("PushTimer", true);
        timer = ownTimer;
        ownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PushTimer.class) {
                    if (timer != ownTimer) {
                        return;
                    }
                    timer = null;
                }
                if (!app.isApplicationOpen()) {
                    app.disconnect();
                }
            }
        }, KEEP_CONNECTED_MS);
    }

    /** The app came to the front: the connection stays. */
    public static synchronized void stop(MyApplication app) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
