package statustimer;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Presence;

import privalia.outputmessenger.MyApplication;

/**
 * Auto-away: while the app is in the background, after idleMinutes without the user the presence
 * changes to away. The server sets idleMinutes at sign-in (0 for its default).
 */
public class StatusTimer {
    private static final short DEFAULT_IDLE_MINUTES = 10;

    public static short idleMinutes = 0;

    private static Timer timer = null;

    private static long idleMillis() {
        return 60 * 1000L * (idleMinutes > 0 ? idleMinutes : DEFAULT_IDLE_MINUTES);
    }

    /** Starts (again) counting the idle time. */
    public static synchronized void startTimer(final MyApplication app) {
        stopTimer(app);
        timer = new Timer("StatusTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!app.isApplicationOpen() && app.client != null && app.client.isAuthenticated()) {
                    app.sendPresence(Presence.Mode.away);
                }
            }
        }, idleMillis());
    }

    public static synchronized void stopTimer(MyApplication app) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
