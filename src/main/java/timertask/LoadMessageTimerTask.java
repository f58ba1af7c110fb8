package timertask;

import android.content.Intent;

import java.util.TimerTask;

import privalia.outputmessenger.MyApplication;

/**
 * Ends a request for older messages of a chat that got no answer in time: the chat may ask again,
 * and the loading indicator goes away.
 */
public class LoadMessageTimerTask extends TimerTask {
    /** How long a history request may wait for its answer, in milliseconds. */
    public static final long INTERVEL = 30 * 1000L;

    private final MyApplication app;
    private final String chatid;

    public LoadMessageTimerTask(MyApplication app, String chatid) {
        this.app = app;
        this.chatid = chatid;
    }

    @Override
    public void run() {
        app.removeChatid(chatid);
        app.sendBroadcast(new Intent("ChatDimissLoading"));
    }
}
