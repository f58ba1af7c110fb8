// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import org.jivesoftware.smack.packet.Message;

/** A one-to-one conversation with a participant JID. */
public class Chat {
    private final ChatManager chatManager;
    private volatile String participant;
    private final Set<MessageListener> listeners = new CopyOnWriteArraySet<>();

    Chat(ChatManager chatManager, String participant) {
        this.chatManager = chatManager;
        this.participant = participant;
    }

    public String getParticipant() {
        return participant;
    }

    /** Re-targets the chat (e.g. a bare JID completed with its resource). */
    public void setParticipant(String participant) {
        String old = this.participant;
        this.participant = participant;
        chatManager.participantChanged(this, old);
    }

    /** Sends as a chat message to the participant. */
    public void sendMessage(Message message) throws XMPPException {
        message.setTo(participant);
        message.setType(Message.Type.chat);
        chatManager.send(message);
    }

    /** Sends a message as it is (keeps its type, e.g. securechat); a missing "to" becomes the participant. */
    public void send(Message message) {
        if (message.getTo() == null) message.setTo(participant);
        chatManager.send(message);
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    void deliver(Message message) {
        for (MessageListener l : listeners) {
            try {
                l.processMessage(this, message);
            } catch (RuntimeException e) {
                Connection.LOG.log(Level.WARNING, "message listener failed", e);
            }
        }
    }
}
