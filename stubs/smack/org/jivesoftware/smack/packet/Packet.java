// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;

/** Base of every stanza: id, to, from, error and extensions. */
public abstract class Packet {
    private static final String PREFIX = StringUtils.randomString(5) + "-";
    private static final AtomicLong COUNTER = new AtomicLong();

    private String packetID;
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<>();

    protected Packet() {
        packetID = nextID();
    }

    /** A new id, unique within this run. */
    public static String nextID() {
        return PREFIX + COUNTER.incrementAndGet();
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public void addExtension(PacketExtension extension) {
        if (extension != null) extensions.add(extension);
    }

    public List<PacketExtension> getExtensions() {
        return extensions;
    }

    /** The first extension with this element name and namespace (namespace null = any). */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension e : extensions) {
            if ((elementName == null || elementName.equals(e.getElementName()))
                    && (namespace == null || namespace.equals(e.getNamespace()))) return e;
        }
        return null;
    }

    /** The stanza as XML (see WIRE.md). */
    public String toXML() {
        return toNode().toXML();
    }

    /** Builds the stanza element; subclasses add their attributes and children. */
    public abstract XmlNode toNode();

    protected XmlNode baseNode(String element) {
        XmlNode n = new XmlNode(element);
        n.attr("id", packetID).attr("to", to).attr("from", from);
        return n;
    }

    protected void appendExtensionsAndError(XmlNode n) {
        for (PacketExtension e : extensions) {
            if (e instanceof DefaultPacketExtension) n.add(((DefaultPacketExtension) e).getNode());
            else n.add(parseFragment(e.toXML()));
        }
        if (error != null) n.add(error.toNode());
    }

    /** Reads the common attributes, the error and unknown namespaced children of a received stanza. */
    protected void readBase(XmlNode n) {
        packetID = n.attr("id");
        to = n.attr("to");
        from = n.attr("from");
        XmlNode err = n.child("error");
        if (err != null) error = XMPPError.fromNode(err);
    }

    /** Parses one element given as XML text (extensions written by their own toXML()). */
    public static XmlNode parseFragment(String xml) {
        try {
            XmlNode n = new XmlNode.Parser(new java.io.StringReader(xml)).next();
            return n != null ? n : new XmlNode("x");
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Bad extension XML: " + xml, e);
        }
    }

    @Override
    public String toString() {
        return toXML();
    }
}
