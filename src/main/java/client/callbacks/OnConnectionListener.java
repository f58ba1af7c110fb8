package client.callbacks;

/**
 * Told about the state of the TCP connection: a normal close, a close caused by an error, and a
 * socket opened again by the reconnection manager (the handshake then has to run again).
 */
public interface OnConnectionListener {
    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectionSuccessful();
}
