/*
 * Measures time from a start mark using System.currentTimeMillis and reports it split into hours,
 * minutes, seconds and tenths. pause stores the elapsed time and resume moves the start mark back
 * by that amount, so counting carries on. Every reading is zero while not running, including after
 * pause or stop.
 */
package general;

public class StopWatch {

    private long startTime = 0;
    private boolean running = false;
    private long currentTime = 0;

    public void start() {
        this.start(System.currentTimeMillis());
    }

    /**
     * A value of zero or less means start now.
     */
    public void start(long lastStartTime) {
        this.startTime = lastStartTime <= 0 ? System.currentTimeMillis() : lastStartTime;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    public void pause() {
        this.running = false;
        currentTime = System.currentTimeMillis() - startTime;
    }

    /**
     * After stop without a pause, currentTime still holds the last paused value, or 0 if the watch
     * was never paused.
     */
    public void resume() {
        if (!this.running) {
            this.startTime = System.currentTimeMillis() - currentTime;
        }
        this.running = true;
    }

    public long getStartTime() {
        return startTime;
    }

    // elapsed time in tenths of a second
    public long getElapsedTimeMili() {
        long elapsed = 0;
        if (running) {
            // For 3,725,400 ms this gives 37,254 tenths % 1000 = 254, and the hour, minute and
            // second readings give 1, 2 and 5, so toString shows 1:2:5.254.
            elapsed = ((System.currentTimeMillis() - startTime) / 100) % 1000;
        }
        return elapsed;
    }

    // elapsed time in seconds
    public long getElapsedTimeSecs() {
        long elapsed = 0;
        if (running) {
            elapsed = ((System.currentTimeMillis() - startTime) / 1000) % 60;
        }
        return elapsed;
    }

    // elapsed time in minutes
    public long getElapsedTimeMin() {
        long elapsed = 0;
        if (running) {
            elapsed = (((System.currentTimeMillis() - startTime) / 1000) / 60) % 60;
        }
        return elapsed;
    }

    // elapsed time in hours
    public long getElapsedTimeHour() {
        long elapsed = 0;
        if (running) {
            elapsed = (((System.currentTimeMillis() - startTime) / 1000) / 60) / 60;
        }
        return elapsed;
    }

    @Override
    public String toString() {
        return getElapsedTimeHour() + ":" + getElapsedTimeMin() + ":" + getElapsedTimeSecs() + "." + getElapsedTimeMili();
    }

    public String shortString() {
        long min = getElapsedTimeMin();
        long secs = getElapsedTimeSecs();
        String display = "";
        // Each part is padded to two digits and hours are dropped, so 65 s gives 01:05.
        display = min >= 10 ? "" + min : "0" + min;
        display += secs >= 10 ? ":" + secs : ":0" + secs;
        return display;
    }

    public boolean isTimeStarted() {
        // This is false during the first second and on whole hours, when minutes and seconds are
        // both zero.
        if (getElapsedTimeMin() != 0 || getElapsedTimeSecs() != 0)
            return true;
        return false;
    }
}
