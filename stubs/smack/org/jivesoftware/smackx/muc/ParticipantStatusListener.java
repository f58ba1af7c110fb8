// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.muc;

/** Changes of the other occupants of a room (participant = room@service/nick). */
public interface ParticipantStatusListener {
    void joined(String participant);

    void left(String participant);

    void kicked(String participant, String actor, String reason);

    void voiceGranted(String participant);

    void voiceRevoked(String participant);

    void banned(String participant, String actor, String reason);

    void membershipGranted(String participant);

    void membershipRevoked(String participant);

    void moderatorGranted(String participant);

    void moderatorRevoked(String participant);

    void ownershipGranted(String participant);

    void ownershipRevoked(String participant);

    void adminGranted(String participant);

    void adminRevoked(String participant);

    void nicknameChanged(String participant, String newNickname);

    /** The room stands for a one-to-one chat with a user of a remote server. */
    void remoteServerSingleChat(String rsId);
}
