// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.muc;

/** Changes of this user's own status in a room. */
public interface UserStatusListener {
    void kicked(String actor, String reason);

    void voiceGranted();

    void voiceRevoked();

    void banned(String actor, String reason);

    void membershipGranted();

    void membershipRevoked();

    void moderatorGranted();

    void moderatorRevoked();

    void ownershipGranted();

    void ownershipRevoked();

    void adminGranted();

    void adminRevoked();
}
