// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/** Queues the packets passing its filter until read; created before sending a request. */
public class PacketCollector {
    private static final int MAX_QUEUED = 65536;

    private final Connection connection;
    private final PacketFilter filter;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>(MAX_QUEUED);
    private volatile boolean cancelled;

    PacketCollector(Connection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /** Stops collecting; later packets are no longer queued. */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    /** The next packet or null at once. */
    public Packet pollResult() {
        return queue.poll();
    }

    /** Waits without limit for the next packet (null if interrupted). */
    public Packet nextResult() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Waits up to timeout milliseconds; null when nothing came. */
    public Packet nextResult(long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    void processPacket(Packet packet) {
        if (cancelled || packet == null) return;
        if (filter == null || filter.accept(packet)) {
            while (!queue.offer(packet)) queue.poll();
        }
    }
}
