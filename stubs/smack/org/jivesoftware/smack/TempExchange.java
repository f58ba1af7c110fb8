// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

/**
 * A one-shot request sent over a fresh connection without logging in (the app's
 * de.nortaria.smack.TempConnection, used for forgot password; WIRE.md section 3).
 */
public interface TempExchange {
    /** The request text (may contain NUL separators). */
    String getTempAttributeMessage();

    /** Gets the server's answer text. */
    void setResponseTempAttributeMessage(String response);
}
