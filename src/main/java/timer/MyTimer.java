package timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot Timer that remembers whether its task is still pending.
 */
public class MyTimer extends Timer {
    private volatile TimerState timerState = TimerState.None;

    public TimerState getTimerState() {
        return timerState;
    }

    @Override
    public void schedule(final TimerTask task, long delay) {
        timerState = TimerState.Scheduled;
        super.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    if (timerState == TimerState.Scheduled) {
                        timerState = TimerState.Executed;
                    }
                }
            }
        }, delay);
    }

    @Override
    public void cancel() {
        timerState = TimerState.Cancelled;
        super.cancel();
    }
}
