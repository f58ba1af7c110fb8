// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** Receives the packets that pass its filter (called on the connection's listener thread). */
public interface PacketListener {
    void processPacket(Packet packet);
}
