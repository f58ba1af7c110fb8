// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlNode;

/**
 * Message events (jabber:x:event) with the fork's extra kinds. With an id it is a notification
 * about the message with that id; without an id it requests those notifications.
 */
public class MessageEvent implements PacketExtension {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:event";

    public static final String OFFLINE = "offline";
    public static final String DELIVERED = "delivered";
    public static final String DISPLAYED = "displayed";
    public static final String COMPOSING = "composing";
    public static final String CANCELLED = "cancelled";
    public static final String SERVERDELIVERED = "serverdelivered";
    public static final String ACKNOWLEDGED = "acknowledged";
    public static final String ACKNOWLEDGE = "acknowledge";
    public static final String REACTED = "reacted";
    public static final String VOTED = "voted";
    private static final String[] KINDS = {OFFLINE, DELIVERED, DISPLAYED, COMPOSING, CANCELLED, SERVERDELIVERED,
            ACKNOWLEDGED, ACKNOWLEDGE, REACTED, VOTED};

    private boolean offline, delivered, displayed, composing, cancelled, serverDelivered, acknowledged,
            acknowledge, reacted, voted;
    private String packetID;

    public MessageEvent() {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    /** True when this is a request for notifications (no id). */
    public boolean isMessageEventRequest() {
        return packetID == null;
    }

    public boolean isOffline() { return offline; }
    public void setOffline(boolean v) { offline = v; }
    public boolean isDelivered() { return delivered; }
    public void setDelivered(boolean v) { delivered = v; }
    public boolean isDisplayed() { return displayed; }
    public void setDisplayed(boolean v) { displayed = v; }
    public boolean isComposing() { return composing; }
    public void setComposing(boolean v) { composing = v; }
    public boolean isCancelled() { return cancelled; }
    public boolean isServerDelivered() { return serverDelivered; }
    public boolean isAcknowledged() { return acknowledged; }
    public void setAcknowledged(boolean v) { acknowledged = v; }
    public boolean isAcknowledge() { return acknowledge; }
    public boolean isReacted() { return reacted; }
    public void setReacted(boolean v) { reacted = v; }
    public boolean isVoted() { return voted; }
    public void setVoted(boolean v) { voted = v; }

    private boolean get(String kind) {
        switch (kind) {
            case OFFLINE: return offline;
            case DELIVERED: return delivered;
            case DISPLAYED: return displayed;
            case COMPOSING: return composing;
            case CANCELLED: return cancelled;
            case SERVERDELIVERED: return serverDelivered;
            case ACKNOWLEDGED: return acknowledged;
            case ACKNOWLEDGE: return acknowledge;
            case REACTED: return reacted;
            default: return voted;
        }
    }

    private void set(String kind) {
        switch (kind) {
            case OFFLINE: offline = true; break;
            case DELIVERED: delivered = true; break;
            case DISPLAYED: displayed = true; break;
            case COMPOSING: composing = true; break;
            case CANCELLED: cancelled = true; break;
            case SERVERDELIVERED: serverDelivered = true; break;
            case ACKNOWLEDGED: acknowledged = true; break;
            case ACKNOWLEDGE: acknowledge = true; break;
            case REACTED: reacted = true; break;
            case VOTED: voted = true; break;
            default: break;
        }
    }

    public XmlNode toNode() {
        XmlNode n = new XmlNode(ELEMENT).attr("xmlns", NAMESPACE);
        for (String k : KINDS) if (get(k)) n.add(new XmlNode(k));
        if (packetID != null) n.add(new XmlNode("id").setText(packetID));
        return n;
    }

    @Override
    public String toXML() {
        return toNode().toXML();
    }

    public static MessageEvent fromNode(XmlNode n) {
        MessageEvent e = new MessageEvent();
        for (XmlNode c : n.children) {
            if (c.name.equals("id")) e.packetID = c.getText();
            else e.set(c.name);
        }
        return e;
    }
}
