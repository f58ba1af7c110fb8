package client.callbacks;

import android.util.Log;

import client.TcpClient;

import java.io.IOException;

/**
 * Opens the socket of a TcpClient again after it was lost. It waits between attempts (5 s for the
 * first three, then 15 s, then 60 s), skips attempts while the network is reported missing, and
 * tells the connection listeners when a socket is open again, so the handshake can run.
 */
public class TcpReconnectionManager {
    /**
     * Set to make the next attempt at once, even while the network is reported missing. Each
     * attempt clears it.
     */
    public static volatile boolean forceconnect = false;

    private final TcpClient tcpClient;
    private Thread reconnectionThread = null;
    private int attempts = 0;

    public TcpReconnectionManager(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    /**
     * Starts the reconnection thread unless one is already running.
     */
    public synchronized void start() {
        if (reconnectionThread != null && reconnectionThread.isAlive())
            return;
        attempts = 0;
        reconnectionThread = new Thread() {
            @Override
            public void run() {
                reconnect();
            }
        };
        reconnectionThread.setName("Tcp Client Reconnection");
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
    }

    private boolean isReconnectionAllowed() {
        return tcpClient.isReconnectionAllowed() && !tcpClient.isConnected();
    }

    private int delaySeconds() {
        if (attempts < 3)
            return 5;
        if (attempts < 8)
            return 15;
        return 60;
    }

    private void reconnect() {
        while (isReconnectionAllowed()) {
            int remaining = delaySeconds();
            while (remaining > 0 && !forceconnect && isReconnectionAllowed()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                remaining--;
            }
            if (!isReconnectionAllowed())
                return;
            if (!forceconnect && !tcpClient.isNetworkAvailable())
                continue;
            forceconnect = false;
            attempts++;
            try {
                tcpClient.connect();
            } catch (IOException e) {
                Log.v("TcpReconnectionManager", "Attempt " + attempts + " failed: " + e.getMessage());
                continue;
            }
            // The listeners run the handshake here; when it fails the connection is closed again
            // and the loop goes on.
            for (OnConnectionListener listener : tcpClient.getConnectionListeners()) {
                try {
                    listener.reconnectionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
