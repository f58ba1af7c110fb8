// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/** Receives the messages of one chat. */
public interface MessageListener {
    void processMessage(Chat chat, Message message);
}
