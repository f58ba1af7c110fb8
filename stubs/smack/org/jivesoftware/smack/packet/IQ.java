// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlNode;

/**
 * An iq stanza. Subclasses build their own child element; a received iq of a kind the library has
 * no class for keeps its child as is. The attributes of the child element are readable here too:
 * the roster reply carries the fork's sync dates on its query element.
 */
public class IQ extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        public static Type fromString(String s) {
            if (s == null) return null;
            try {
                return valueOf(s.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;
    private XmlNode child;
    protected final Map<String, String> childAttributes = new LinkedHashMap<>();

    public IQ() {
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /** The child element as received, or as given to {@link #setChildElement(XmlNode)}. */
    public XmlNode getChildElement() {
        return child;
    }

    public void setChildElement(XmlNode child) {
        this.child = child;
    }

    /** Builds the child element; the default is the stored one (may be null). */
    protected XmlNode childNode() {
        return child;
    }

    public String getUserupdateddate() {
        return childAttributes.get("userupdateddate");
    }

    public String getGroupupdateddate() {
        return childAttributes.get("groupupdateddate");
    }

    public String getRefreshdate() {
        return childAttributes.get("refreshdate");
    }

    /** Non-zero when the reply holds the complete list (users absent from it are gone). */
    public int getFullrefresh() {
        try {
            return Integer.parseInt(childAttributes.get("fullrefresh"));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public XmlNode toNode() {
        XmlNode n = baseNode("iq");
        n.attr("type", type.toString());
        XmlNode c = childNode();
        if (c != null) n.add(c);
        appendExtensionsAndError(n);
        return n;
    }

    /** Fills type, id, to, from, error and the child of a received iq. */
    public void readIQ(XmlNode n) {
        readBase(n);
        Type t = Type.fromString(n.attr("type"));
        type = t == null ? Type.GET : t;
        for (XmlNode c : n.children) {
            if (!c.name.equals("error")) {
                child = c;
                childAttributes.putAll(c.attributes);
                break;
            }
        }
    }
}
