// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;

/** Told of invitations to group chats. */
public interface InvitationListener {
    void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message);
}
