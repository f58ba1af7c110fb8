// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Decides which packets a listener or collector gets. */
public interface PacketFilter {
    boolean accept(Packet packet);
}
