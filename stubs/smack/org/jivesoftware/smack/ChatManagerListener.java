// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/** Told of every new chat, and (fork) of copies of messages this user sent from another device. */
public interface ChatManagerListener {
    /** createdLocally is false when the chat was opened by an incoming message. */
    void chatCreated(Chat chat, boolean createdLocally);

    /** A chat message from this user's own JID to someone else (sent on another device). */
    void parallelMessage(Message message);
}
