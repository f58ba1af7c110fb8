// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.bytestreams.socks5;

import org.jivesoftware.smack.util.StringUtils;

/** Digest naming a byte stream: SHA-1 (hex) of session id + initiator JID + target JID. */
public class Socks5Utils {
    private Socks5Utils() {
    }

    public static String createDigest(String sessionID, String initiatorJID, String targetJID) {
        return StringUtils.hash((sessionID == null ? "" : sessionID) + (initiatorJID == null ? "" : initiatorJID)
                + (targetJID == null ? "" : targetJID));
    }
}
