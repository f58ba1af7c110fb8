// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlNode;

/**
 * A presence stanza: type, mode (&lt;show&gt;, incl. the fork's lunch, meet and mobile), status
 * text, and the fork's network id (nid) and remote-client flag (tclient).
 */
public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

        static Type fromString(String s) {
            if (s == null || s.isEmpty()) return available;
            try {
                return valueOf(s);
            } catch (IllegalArgumentException e) {
                return available;
            }
        }
    }

    public enum Mode {
        chat, available, away, xa, dnd, lunch, meet, mobile
    }

    private Type type;
    private Mode mode = null;
    private String status;
    private int nid;
    private boolean tClient;
    private final java.util.Map<String, String> attributes = new java.util.LinkedHashMap<>();

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) throw new NullPointerException("Type cannot be null");
        this.type = type;
    }

    /** The mode given in &lt;show&gt;; null when the presence has none (plain available). */
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Network (IP range) id of the sender's connection, 0 when not given. */
    public int getNid() {
        return nid;
    }

    /** True when the sender uses a remote ("T") client. */
    public boolean istClient() {
        return tClient;
    }

    /** Other attributes of the presence element (e.g. room, rssinglechat, rsid; WIRE.md 5). */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value == null) attributes.remove(name);
        else attributes.put(name, value);
    }

    @Override
    public XmlNode toNode() {
        XmlNode n = baseNode("presence");
        if (type != Type.available) n.attr("type", type.name());
        if (nid != 0) n.attr("nid", String.valueOf(nid));
        if (tClient) n.attr("tclient", "1");
        for (java.util.Map.Entry<String, String> e : attributes.entrySet()) n.attr(e.getKey(), e.getValue());
        if (mode != null && mode != Mode.available) n.add(new XmlNode("show").setText(mode.name()));
        if (status != null) n.add(new XmlNode("status").setText(status));
        appendExtensionsAndError(n);
        return n;
    }

    /** Reads a received presence element (extensions are added by the caller). */
    public static Presence fromNode(XmlNode n) {
        Presence p = new Presence(Type.fromString(n.attr("type")));
        p.readBase(n);
        String show = n.childText("show");
        if (show != null && !show.trim().isEmpty()) {
            try {
                p.mode = Mode.valueOf(show.trim());
            } catch (IllegalArgumentException e) {
                p.mode = null;
            }
        }
        p.status = n.childText("status");
        try {
            String nid = n.attr("nid");
            if (nid != null && !nid.isEmpty()) p.nid = Integer.parseInt(nid);
        } catch (NumberFormatException ignored) {
        }
        String t = n.attr("tclient");
        p.tClient = t != null && (t.equals("1") || t.equalsIgnoreCase("true"));
        for (java.util.Map.Entry<String, String> e : n.attributes.entrySet()) {
            switch (e.getKey()) {
                case "id": case "to": case "from": case "type": case "nid": case "tclient": case "xmlns": case "xml:lang":
                    break;
                default:
                    p.attributes.put(e.getKey(), e.getValue());
            }
        }
        return p;
    }
}
