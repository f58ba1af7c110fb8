// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware;

/**
 * Asked by an outgoing drive upload right after its offer is sent: the app settles a possible
 * name/version conflict with the server (cmd 124) and answers "0" to cancel the upload, or "1"
 * (replace) / "" (nothing to settle) to go on.
 */
public interface DriveCallback {
    String driveResult();
}
