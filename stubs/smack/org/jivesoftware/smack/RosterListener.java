// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;

/**
 * Roster changes. A roster iq carrying the fork's sync dates is reported through the variants
 * with the iq (so the dates can be stored); a plain roster iq through the others.
 */
public interface RosterListener {
    void entriesAdded(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void presenceChanged(Presence presence);

    void entriesAdded(IQ iq, Collection<String> addresses);

    void entriesUpdated(IQ iq, Collection<String> addresses);
}
