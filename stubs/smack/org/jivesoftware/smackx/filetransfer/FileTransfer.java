// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** What outgoing and incoming transfers share: peer, stream id, size, progress and status. */
public abstract class FileTransfer {
    static final Logger LOG = Logger.getLogger("org.jivesoftware.smackx");

    /** Set by the app while the user drags a list; progress callbacks wait meanwhile. */
    public static volatile boolean isTouching = false;

    public enum Status {
        initial, negotiating_transfer, refused, negotiating_stream, negotiated, in_progress, complete, error, cancelled
    }

    /** Callbacks of one transfer (fork: set per transfer). */
    public interface NegotiationProgress {
        void statusUpdated(Status oldStatus, Status newStatus);

        void outputStreamEstablished(OutputStream stream);

        void errorEstablishingStream(Exception e);

        /** getProgress() has changed. */
        void updateProgress();

        /** The partly received file should be removed (transfer failed or cancelled). */
        void deleteFile();
    }

    protected final FileTransferNegotiator negotiator;
    protected final String peer;
    protected final String streamID;
    protected String fileName;
    protected long fileSize;
    protected volatile long amount;
    private volatile Status status = Status.initial;
    private volatile NegotiationProgress callback;
    private long lastProgress;

    protected FileTransfer(FileTransferNegotiator negotiator, String peer, String streamID) {
        this.negotiator = negotiator;
        this.peer = peer;
        this.streamID = streamID;
    }

    public String getPeer() {
        return peer;
    }

    public String getStreamID() {
        return streamID;
    }

    /** Done fraction 0..1. */
    public double getProgress() {
        if (fileSize <= 0) return status == Status.complete ? 1.0 : 0.0;
        return Math.min(1.0, (double) amount / fileSize);
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDone() {
        return status == Status.complete || status == Status.cancelled || status == Status.error || status == Status.refused;
    }

    public void setCallback(NegotiationProgress callback) {
        this.callback = callback;
    }

    protected NegotiationProgress callback() {
        return callback;
    }

    public abstract void cancel();

    /** Changes the status and tells the callback; a finished transfer keeps its final status. */
    protected synchronized boolean setStatus(Status next) {
        Status old = status;
        if (old == next || isDone()) return false;
        status = next;
        NegotiationProgress cb = callback;
        if (cb != null) {
            try {
                cb.statusUpdated(old, next);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "transfer callback failed", e);
            }
        }
        return true;
    }

    /** Reports progress at most every 200 ms (not while the user touches a list), always at the end. */
    protected void progressed(boolean last) {
        NegotiationProgress cb = callback;
        if (cb == null) return;
        long now = System.currentTimeMillis();
        if (!last && (isTouching || now - lastProgress < 200)) return;
        lastProgress = now;
        try {
            cb.updateProgress();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "transfer callback failed", e);
        }
    }

    protected void failed(Exception e) {
        NegotiationProgress cb = callback;
        if (cb == null) return;
        try {
            cb.errorEstablishingStream(e);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "transfer callback failed", ex);
        }
    }

    /** Relay data for this transfer (incoming side). */
    abstract void onData(byte[] data);

    /** The server's close for this transfer: error text or null; cancel when the peer cancelled. */
    abstract void onClose(String error, boolean cancelled);
}
