// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.MessageEvent;

/** Dispatches received message event notifications (receipts, acks, reactions, votes). */
public class MessageEventManager {
    private static final Logger LOG = Logger.getLogger("org.jivesoftware.smackx");

    private final List<MessageEventNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public MessageEventManager(Connection connection) {
        connection.addPacketListener(this::process, p -> p instanceof Message
                && p.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE) != null);
    }

    /** Adds to the message a request for the chosen notifications. */
    public static void addNotificationsRequests(Message message, boolean offline, boolean delivered,
                                                boolean displayed, boolean composing) {
        MessageEvent e = new MessageEvent();
        e.setOffline(offline);
        e.setDelivered(delivered);
        e.setDisplayed(displayed);
        e.setComposing(composing);
        message.addExtension(e);
    }

    public void addMessageEventNotificationListener(MessageEventNotificationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    private void process(Packet packet) {
        Message m = (Message) packet;
        MessageEvent e = (MessageEvent) m.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        if (e.isMessageEventRequest()) return;
        String from = m.getFrom();
        String id = e.getPacketID();
        String to = m.getTo();
        String stanza = m.getPacketID();
        for (MessageEventNotificationListener l : listeners) {
            try {
                if (e.isServerDelivered()) l.serverdeliveredNotification(from, id, to, m);
                if (e.isDelivered()) l.deliveredNotification(from, id, to, m);
                if (e.isDisplayed()) l.displayedNotification(from, id, to, m);
                if (e.isAcknowledged()) l.acknowledgedNotification(from, id, to, m);
                if (e.isAcknowledge()) l.acknowledgeNotification(from, id, stanza, m);
                if (e.isReacted()) l.reactedNotification(from, id, stanza, m);
                if (e.isVoted()) l.votedNotification(from, id, stanza, m);
                if (e.isComposing()) l.composingNotification(from, id, stanza, m);
                if (e.isOffline()) l.offlineNotification(from, id, stanza, m);
                if (e.isCancelled()) l.cancelledNotification(from, id, stanza, m);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "message event listener failed", ex);
            }
        }
    }
}
