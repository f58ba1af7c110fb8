/*
 * Runs a given task once, after a delay in milliseconds, on its own java.util.Timer thread, and
 * starts as soon as the object is built.
 */
package general;

import java.util.Timer;
import java.util.TimerTask;

import privalia.outputmessenger.MyApplication;

public class RequestTimer {

    private MyApplication app = null;
    private Timer timer = null;
    private String messageid = null;
    private TimerTask task;
    private long interval;

    public RequestTimer(TimerTask task, long interval) {
        this.task = task;
        this.interval = interval;
        this.start();
    }

    private void start() {
        timer = new Timer();
        timer.schedule(task, interval);
    }

    /**
     * A cancelled Timer cannot schedule again, so a new RequestTimer is needed to run the task
     * another time.
     */
    public void stop() {
        timer.cancel();
    }
}
