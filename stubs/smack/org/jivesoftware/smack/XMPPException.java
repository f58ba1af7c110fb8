// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/** A failed XMPP operation, with the stanza error when there is one. */
public class XMPPException extends Exception {
    private XMPPError error;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMPPException(XMPPError error) {
        super(error.toString());
        this.error = error;
    }

    public XMPPException(String message, XMPPError error) {
        super(message);
        this.error = error;
    }

    public XMPPException(String message, XMPPError error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
