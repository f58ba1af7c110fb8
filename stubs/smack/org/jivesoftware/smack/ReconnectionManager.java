// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.logging.Level;

/**
 * Brings a session back after an unexpected drop: when a connection that was logged in closes on
 * error and its configuration allows reconnection, a thread counts down (reconnectingIn each
 * second, 0 right before a try), connects and logs in again with the stored login info, and
 * reports reconnectionSuccessful or reconnectionFailed; failed tries repeat with a growing delay.
 * setForceConnect(true) on the connection skips the rest of the countdown; while the app reports
 * no network (setNetworkAvailable(false) during reconnectingIn(0)) the try is skipped.
 */
public class ReconnectionManager implements ConnectionListener {
    /** True while a reconnection thread runs. */
    public static volatile boolean reconnecting = false;

    private static final int[] DELAYS = {2, 5, 10, 15, 30, 60};
    private static Thread current;
    private static ReconnectionManager currentManager;

    private final XMPPConnection connection;
    private final Object wait = new Object();

    private ReconnectionManager(XMPPConnection connection) {
        this.connection = connection;
    }

    static void attach(XMPPConnection connection) {
        connection.addConnectionListener(new ReconnectionManager(connection));
    }

    /** Ends a running reconnection (e.g. the device lost its network or the app signs out). */
    public static void stop() {
        Thread t;
        synchronized (ReconnectionManager.class) {
            t = current;
            current = null;
            currentManager = null;
            reconnecting = false;
        }
        if (t != null) t.interrupt();
    }

    static void wakeUp(XMPPConnection connection) {
        ReconnectionManager m;
        synchronized (ReconnectionManager.class) {
            m = currentManager;
        }
        if (m != null && m.connection == connection) {
            synchronized (m.wait) {
                m.wait.notifyAll();
            }
        }
    }

    private boolean allowed() {
        return connection.getConfiguration().isReconnectionAllowed() && connection.wasAuthenticated()
                && !Thread.currentThread().isInterrupted();
    }

    private synchronized void start() {
        synchronized (ReconnectionManager.class) {
            if (current != null && current.isAlive() && currentManager == this) return;
            final Thread t = new Thread(this::run, "Smack Reconnection Manager");
            t.setDaemon(true);
            current = t;
            currentManager = this;
            reconnecting = true;
            t.start();
        }
    }

    private void run() {
        int attempt = 0;
        try {
            while (allowed() && !connection.isConnected()) {
                int delay = DELAYS[Math.min(attempt, DELAYS.length - 1)];
                attempt++;
                for (int left = delay; left > 0 && !connection.takeForceConnect(); left--) {
                    notifyReconnectingIn(left);
                    synchronized (wait) {
                        if (!connection.isForceConnect()) wait.wait(1000);
                    }
                    if (!allowed()) return;
                }
                notifyReconnectingIn(0);
                if (!allowed() || connection.isConnected()) break;
                if (!connection.isNetworkAvailable()) continue;
                try {
                    connection.connect();
                    for (ConnectionListener l : connection.getConnectionListeners()) {
                        try {
                            l.reconnectionSuccessful();
                        } catch (RuntimeException e) {
                            Connection.LOG.log(Level.WARNING, "connection listener failed", e);
                        }
                    }
                } catch (Exception e) {
                    for (ConnectionListener l : connection.getConnectionListeners()) {
                        try {
                            l.reconnectionFailed(e);
                        } catch (RuntimeException ex) {
                            Connection.LOG.log(Level.WARNING, "connection listener failed", ex);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            synchronized (ReconnectionManager.class) {
                if (current == Thread.currentThread()) {
                    current = null;
                    currentManager = null;
                    reconnecting = false;
                }
            }
        }
    }

    private void notifyReconnectingIn(int seconds) {
        for (ConnectionListener l : connection.getConnectionListeners()) {
            try {
                l.reconnectingIn(seconds);
            } catch (RuntimeException e) {
                Connection.LOG.log(Level.WARNING, "connection listener failed", e);
            }
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        if (connection.getConfiguration().isReconnectionAllowed() && connection.wasAuthenticated()) start();
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }
}
