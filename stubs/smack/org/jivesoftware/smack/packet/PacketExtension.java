// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

/** A child element of a stanza identified by element name and namespace. */
public interface PacketExtension {
    String getElementName();

    String getNamespace();

    String toXML();
}
