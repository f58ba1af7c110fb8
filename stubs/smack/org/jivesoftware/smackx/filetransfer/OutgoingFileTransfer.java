// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.DriveCallback;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;

/**
 * Sends a file to the server relay (WIRE.md section 6): offer with every flag, optional drive
 * conflict round (DriveCallback), then base64 chunks and close; complete when the server has
 * stored it. Runs on its own thread; the status goes to the callback.
 */
public class OutgoingFileTransfer extends FileTransfer {
    /** The server's refusal text (e.g. "Remote Server not connected"), null otherwise. */
    public String serverErrorMsg;

    private static final long ANSWER_TIMEOUT = 10 * 60 * 1000L;
    private static final long STORE_TIMEOUT = 2 * 60 * 1000L;

    private final Map<String, String> flags = new LinkedHashMap<>();
    private DriveCallback driveCallback;
    private volatile boolean cancelled;
    private volatile Thread worker;
    private final LinkedBlockingQueue<String> closeAnswer = new LinkedBlockingQueue<>();

    OutgoingFileTransfer(FileTransferNegotiator negotiator, String peer, String streamID) {
        super(negotiator, peer, streamID);
    }

    private void flag(String name, boolean on) {
        if (on) flags.put(name, "1");
        else flags.remove(name);
    }

    private void value(String name, String v) {
        if (v == null) flags.remove(name);
        else flags.put(name, v);
    }

    public void setDriveCallBack(DriveCallback callback) { driveCallback = callback; }
    public void setOrghash(String hash) { value("orghash", hash); }
    public void setSid(String sid) { value("sid", sid); }
    public void setDownloadresponse(boolean on) { flag("downloadresponse", on); }
    public void setChatRoomKey(String key) { value("chatroomkey", key); }
    public void setRetryFile(boolean on) { flag("retryfile", on); }
    public void enableChatRoom() { flag("chatroom", true); }
    public void disableChatRoom() { flag("chatroom", false); }
    public void setOTR(boolean on) { flag("otr", on); }
    public void setSilent(boolean on) { flag("silent", on); }
    public void setFdescription(String description) { value("fdescription", description); }
    public void setUploadroomprofile(boolean on) { flag("uploadroomprofile", on); }
    public void setServerfirst(boolean on) { flag("serverfirst", on); }

    /** Extra offer attributes (dt, remoteserver, drivefile, pluginid, folder, drivevkey, rsid ...). */
    public void setAttributes(Map<String, String> attributes) {
        if (attributes == null) return;
        for (Map.Entry<String, String> e : attributes.entrySet()) value(e.getKey(), e.getValue());
    }

    /** Starts sending the file; the work runs on a new thread. */
    public synchronized void sendFile(final File file, final String description) throws XMPPException {
        if (file == null) throw new IllegalArgumentException("File is null");
        if (!file.isFile() || !file.canRead()) throw new XMPPException("Could not read file " + file);
        if (worker != null) throw new IllegalStateException("The file transfer was already started");
        if (!negotiator.getConnection().isConnected()) throw new XMPPException("Not connected to server.");
        fileName = file.getName();
        fileSize = file.length();
        worker = new Thread(() -> transfer(file), "File Transfer " + streamID);
        worker.setDaemon(true);
        worker.start();
    }

    /** Re-sends a file the server asked for again, under the server's new hash (cmd 57). */
    public void custom_sendFile(File file, String newHash) {
        value("newhash", newHash);
        try {
            sendFile(file, "");
        } catch (XMPPException | RuntimeException e) {
            setStatus(Status.error);
            failed(e);
        }
    }

    private void transfer(File file) {
        Connection connection = negotiator.getConnection();
        negotiator.register(this);
        try {
            setStatus(Status.negotiating_transfer);
            IQ offer = new IQ();
            offer.setType(IQ.Type.SET);
            offer.setTo(peer);
            offer.setFrom(connection.getUser());
            XmlNode si = new XmlNode("si").attr("xmlns", FileTransferNegotiator.SI_NS).attr("id", streamID)
                    .attr("name", fileName).attr("size", String.valueOf(fileSize));
            for (Map.Entry<String, String> e : flags.entrySet()) si.attr(e.getKey(), e.getValue());
            offer.setChildElement(si);
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(offer.getPacketID()));
            Packet answer = null;
            try {
                connection.sendPacket(offer);
                if (driveCallback != null && "0".equals(driveCallback.driveResult())) {
                    cancel();
                    return;
                }
                long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
                while (answer == null && !cancelled && connection.isConnected() && System.currentTimeMillis() < end) {
                    answer = collector.nextResult(1000);
                }
            } finally {
                collector.cancel();
            }
            if (cancelled) return;
            if (answer == null) {
                setStatus(Status.error);
                failed(new XMPPException("No response to the file offer"));
                return;
            }
            if (((IQ) answer).getType() == IQ.Type.ERROR) {
                String text = answer.getError() != null ? answer.getError().getMessage() : null;
                serverErrorMsg = text;
                setStatus(text != null ? Status.error : Status.refused);
                failed(new XMPPException(text != null ? text : "The file was refused", answer.getError()));
                return;
            }
            setStatus(Status.negotiating_stream);
            setStatus(Status.negotiated);
            RelayOutputStream out = new RelayOutputStream();
            NegotiationProgress cb = callback();
            if (cb != null) cb.outputStreamEstablished(out);
            setStatus(Status.in_progress);
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[FileTransferNegotiator.CHUNK];
                int n;
                while (!cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    amount += n;
                    progressed(false);
                }
            }
            if (cancelled) return;
            progressed(true);
            out.close();
            String result = closeAnswer.poll(STORE_TIMEOUT, TimeUnit.MILLISECONDS);
            if (cancelled) return;
            if (result == null || !result.isEmpty()) {
                serverErrorMsg = result;
                setStatus(Status.error);
                failed(new XMPPException(result == null ? "The server did not confirm the file" : result));
            } else {
                setStatus(Status.complete);
            }
        } catch (IOException | RuntimeException e) {
            if (!cancelled) {
                setStatus(Status.error);
                failed(e instanceof Exception ? e : new XMPPException(e.toString()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            negotiator.unregister(this);
        }
    }

    /** Writes base64 chunks to the relay; close() sends the close element. */
    private class RelayOutputStream extends OutputStream {
        private int seq;
        private boolean closed;

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("Stream closed");
            if (!negotiator.getConnection().isConnected()) throw new IOException("Connection lost");
            while (len > 0) {
                int n = Math.min(len, FileTransferNegotiator.CHUNK);
                negotiator.sendElement(new XmlNode("data").attr("xmlns", FileTransferNegotiator.IBB_NS)
                        .attr("sid", streamID).attr("seq", String.valueOf(seq++))
                        .setText(StringUtils.encodeBase64(Arrays.copyOfRange(b, off, off + n))));
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            negotiator.sendClose(streamID, false);
        }
    }

    /** Stops the transfer; the server is told unless nothing was sent yet. */
    @Override
    public void cancel() {
        if (isDone()) return;
        cancelled = true;
        negotiator.sendClose(streamID, true);
        negotiator.unregister(this);
        setStatus(Status.cancelled);
    }

    @Override
    void onData(byte[] data) {
        // an outgoing transfer receives no data
    }

    @Override
    void onClose(String error, boolean peerCancelled) {
        if (peerCancelled) {
            cancelled = true;
            negotiator.unregister(this);
            setStatus(Status.cancelled);
            return;
        }
        closeAnswer.offer(error == null ? "" : error);
        if (error != null && getStatus() != Status.in_progress) {
            // the connection dropped before the data phase
            cancelled = true;
            setStatus(Status.error);
            failed(new XMPPException(error));
        }
    }
}
