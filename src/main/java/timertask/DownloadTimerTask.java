package timertask;

import android.content.Intent;

import java.util.TimerTask;

import privalia.outputmessenger.MyApplication;

/**
 * Ends a file download request that got no file in time, so the file shows as downloadable again.
 */
public class DownloadTimerTask extends TimerTask {
    private final MyApplication app;
    private final String hash;

    public DownloadTimerTask(MyApplication app, String hash) {
        this.app = app;
        this.hash = hash;
    }

    @Override
    public void run() {
        app.removeDownloadRequest(hash);
        app.sendBroadcast(new Intent("Message Refresh not Scroll"));
    }
}
