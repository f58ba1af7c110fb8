// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;

/** A chat message listener that is also told of the peer's chat state. */
public interface ChatStateListener extends MessageListener {
    void stateChanged(Chat chat, ChatState state);
}
