// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.Message;

/**
 * Message event notifications. The first four get (from, id of the message concerned, to,
 * the carrying message); the others (from, id of the message concerned, id of the carrying
 * stanza, the carrying message).
 */
public interface MessageEventNotificationListener {
    void deliveredNotification(String from, String packetID, String to, Message message);

    void displayedNotification(String from, String packetID, String to, Message message);

    void serverdeliveredNotification(String from, String packetID, String to, Message message);

    void acknowledgedNotification(String from, String packetID, String to, Message message);

    void composingNotification(String from, String packetID, String stanzaID, Message message);

    void offlineNotification(String from, String packetID, String stanzaID, Message message);

    void cancelledNotification(String from, String packetID, String stanzaID, Message message);

    void acknowledgeNotification(String from, String messageID, String stanzaID, Message message);

    void reactedNotification(String from, String messageID, String stanzaID, Message message);

    void votedNotification(String from, String messageID, String stanzaID, Message message);
}
