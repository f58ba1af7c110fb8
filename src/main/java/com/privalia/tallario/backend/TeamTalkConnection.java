package com.privalia.tallario.backend;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The ServiceConnection used to bind TeamTalkService: it hands the service to its listener. The
 * binder remembers whether bindService succeeded through setBound.
 */
public class TeamTalkConnection implements ServiceConnection {

    private final TeamTalkConnectionListener listener;
    private TeamTalkService service = null;
    private boolean bound = false;

    public TeamTalkConnection(TeamTalkConnectionListener listener) {
        this.listener = listener;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof TeamTalkService.LocalBinder) {
            service = ((TeamTalkService.LocalBinder) binder).getService();
            listener.onServiceConnected(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        TeamTalkService lost = service;
        service = null;
        bound = false;
        listener.onServiceDisconnected(lost);
    }
}
