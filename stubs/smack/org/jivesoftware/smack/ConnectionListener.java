// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

/** Connection life-cycle events, including those of the ReconnectionManager. */
public interface ConnectionListener {
    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
