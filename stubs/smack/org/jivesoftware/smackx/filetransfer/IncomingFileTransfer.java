// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.bytestreams.socks5.packet.Bytestream;

/**
 * Receives an offered file from the server relay (WIRE.md section 6): the accept carries the
 * app's info string, then the data chunks are written to the file until the server's close.
 */
public class IncomingFileTransfer extends FileTransfer {
    private final FileTransferRequest request;
    private OutputStream out;
    private File file;
    private volatile boolean started;

    IncomingFileTransfer(FileTransferNegotiator negotiator, FileTransferRequest request) {
        super(negotiator, request.getRequestor(), request.getStreamID());
        this.request = request;
        this.fileName = request.getFileName();
        this.fileSize = request.getFileSize();
    }

    /** True when the sender's data is encrypted (offer flag "encrypted"). */
    public boolean isEncrypted() {
        return request.isEncrypted();
    }

    /** Accepts the offer with the info string and writes the data into file. */
    public void recieveFile(File file, String info) throws XMPPException {
        start(file, info);
    }

    /** Same after custom_negotiateStream(); the stream given must be the one negotiated for this offer. */
    public void receiveFile(File file, Packet streamInitiation, String info) throws XMPPException {
        if (streamInitiation instanceof Bytestream
                && !streamID.equals(((Bytestream) streamInitiation).getSessionID())) {
            throw new XMPPException("Stream " + ((Bytestream) streamInitiation).getSessionID() + " is not this transfer's");
        }
        start(file, info);
    }

    /** Readies the stream before the user accepts: with the relay, the stream is the session id. */
    public Packet custom_negotiateStream() throws XMPPException {
        if (!negotiator.getConnection().isConnected()) throw new XMPPException("Not connected to server.");
        setStatus(Status.negotiating_stream);
        return new Bytestream(streamID);
    }

    private synchronized void start(File target, String info) throws XMPPException {
        if (started) throw new IllegalStateException("Transfer already started");
        if (target == null) throw new IllegalArgumentException("File is null");
        if (!negotiator.getConnection().isConnected()) throw new XMPPException("Not connected to server.");
        try {
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            out = new FileOutputStream(target);
        } catch (IOException e) {
            throw new XMPPException("Could not create file " + target, e);
        }
        file = target;
        started = true;
        request.markAnswered();
        negotiator.register(this);
        setStatus(Status.negotiated);
        try {
            negotiator.acceptOffer(request, info);
        } catch (RuntimeException e) {
            finish(Status.error, e);
            throw new XMPPException("Could not accept the file", e);
        }
        setStatus(Status.in_progress);
    }

    @Override
    synchronized void onData(byte[] data) {
        if (out == null) return;
        try {
            out.write(data);
            amount += data.length;
            progressed(false);
        } catch (IOException e) {
            negotiator.sendClose(streamID, true);
            finish(Status.error, e);
        }
    }

    @Override
    void onClose(String error, boolean cancelled) {
        if (cancelled) finish(Status.cancelled, null);
        else if (error != null) finish(Status.error, new XMPPException(error));
        else finish(Status.complete, null);
    }

    private void finish(Status status, Exception e) {
        synchronized (this) {
            negotiator.unregister(this);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
        }
        if (status == Status.complete) progressed(true);
        if (!setStatus(status)) return;
        if (status != Status.complete) {
            NegotiationProgress cb = callback();
            if (cb != null) {
                try {
                    cb.deleteFile();
                } catch (RuntimeException ex) {
                    LOG.log(java.util.logging.Level.WARNING, "transfer callback failed", ex);
                }
            }
            if (e != null) failed(e);
        }
    }

    @Override
    public void cancel() {
        if (isDone()) return;
        if (started) negotiator.sendClose(streamID, true);
        finish(Status.cancelled, null);
    }
}
