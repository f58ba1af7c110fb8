// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.bytestreams.socks5.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlNode;

/** The negotiated byte stream of a file transfer; here the server relay identified by the session id. */
public class Bytestream extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/bytestreams";

    private final String sessionID;

    public Bytestream(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    @Override
    protected XmlNode childNode() {
        return new XmlNode("query").attr("xmlns", NAMESPACE).attr("sid", sessionID);
    }
}
