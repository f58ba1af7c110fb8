package calendar;

import org.jivesoftware.smack.packet.Message;

/**
 * Receives the server's reply to a calendar-settings request (custom cmd 138).
 */
public interface CalSettPacketListener {
    void packetReceived(Message message);
}
