package timer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background jobs of the signed-in session (such as task chat updates) one after another.
 * Jobs added while it is stopped wait and run once it is started.
 */
public class Watcher {
    private static Watcher instance = null;

    private final ArrayList<Runnable> waiting = new ArrayList<Runnable>();
    private ExecutorService executor = null;

    public static synchronized Watcher getInstance() {
        if (instance == null) {
            instance = new Watcher();
        }
        return instance;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadExecutor();
        for (Runnable job : waiting) {
            executor.execute(job);
        }
        waiting.clear();
    }

    /** Stops the session's jobs: the running one is interrupted, queued ones are dropped. */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized void add(Runnable job) {
        if (executor == null) {
            waiting.add(job);
        } else {
            executor.execute(job);
        }
    }
}
