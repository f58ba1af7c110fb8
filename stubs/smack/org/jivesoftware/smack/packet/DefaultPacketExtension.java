// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlNode;

/** An extension kept as received (any child element with an xmlns the library has no class for). */
public class DefaultPacketExtension implements PacketExtension {
    private final XmlNode node;

    public DefaultPacketExtension(XmlNode node) {
        this.node = node;
    }

    public DefaultPacketExtension(String elementName, String namespace) {
        this.node = new XmlNode(elementName).attr("xmlns", namespace);
    }

    public XmlNode getNode() {
        return node;
    }

    @Override
    public String getElementName() {
        return node.name;
    }

    @Override
    public String getNamespace() {
        return node.namespace();
    }

    @Override
    public String toXML() {
        return node.toXML();
    }
}
