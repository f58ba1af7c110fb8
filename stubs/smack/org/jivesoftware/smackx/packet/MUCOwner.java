// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlNode;

/** Room owner iq (http://jabber.org/protocol/muc#owner); a get asks for the room's details. */
public class MUCOwner extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#owner";

    public MUCOwner() {
    }

    @Override
    protected XmlNode childNode() {
        XmlNode received = getChildElement();
        return received != null ? received : new XmlNode("query").attr("xmlns", NAMESPACE);
    }

    public static MUCOwner fromNode(XmlNode n) {
        MUCOwner o = new MUCOwner();
        o.readIQ(n);
        return o;
    }
}
