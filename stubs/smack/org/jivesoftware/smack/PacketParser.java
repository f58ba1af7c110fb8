// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.XmlNode;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.jivesoftware.smackx.packet.VCard;

/** Turns a received stanza element into the packet class for it (WIRE.md section 4). */
final class PacketParser {
    private PacketParser() {
    }

    static Packet parse(XmlNode n) {
        switch (n.name) {
            case "message": {
                Message m = Message.fromNode(n);
                addExtensions(m, n);
                return m;
            }
            case "presence": {
                Presence p = Presence.fromNode(n);
                addExtensions(p, n);
                return p;
            }
            case "iq":
                return parseIQ(n);
            default:
                return null;
        }
    }

    private static void addExtensions(Packet p, XmlNode n) {
        for (XmlNode c : n.children) {
            String ns = c.namespace();
            if (ns == null) continue;
            if (c.name.equals("x") && MessageEvent.NAMESPACE.equals(ns)) p.addExtension(MessageEvent.fromNode(c));
            else p.addExtension(new DefaultPacketExtension(c));
        }
    }

    private static IQ parseIQ(XmlNode n) {
        String ns = null;
        for (XmlNode c : n.children) {
            if (!c.name.equals("error")) {
                ns = c.namespace();
                break;
            }
        }
        if (RosterPacket.NAMESPACE.equals(ns)) return RosterPacket.fromNode(n);
        if (VCard.NAMESPACE.equals(ns)) return VCard.fromNode(n);
        if (Registration.NAMESPACE.equals(ns)) return Registration.fromNode(n);
        if (MUCAdmin.NAMESPACE.equals(ns)) return MUCAdmin.fromNode(n);
        if (MUCOwner.NAMESPACE.equals(ns)) return MUCOwner.fromNode(n);
        IQ iq = new IQ();
        iq.readIQ(n);
        return iq;
    }
}
