// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;

/**
 * The per-connection side of file transfer (WIRE.md section 6): receives the server's offers,
 * sends accepts and refusals, and routes the relay's data and close elements to the transfer
 * they belong to. Every transfer has the server as its other end.
 */
public class FileTransferNegotiator {
    public static final String SI_NS = "http://jabber.org/protocol/si";
    public static final String IBB_NS = "http://jabber.org/protocol/ibb";
    static final int CHUNK = 16 * 1024;
    private static final Map<Connection, FileTransferNegotiator> NEGOTIATORS = new WeakHashMap<>();

    private final Connection connection;
    private final List<FileTransferManager> managers = new CopyOnWriteArrayList<>();
    private final Map<String, FileTransfer> transfers = new ConcurrentHashMap<>();

    private FileTransferNegotiator(Connection connection) {
        this.connection = connection;
        connection.addPacketListener(this::offerReceived, p -> p instanceof IQ && ((IQ) p).getType() == IQ.Type.SET
                && ((IQ) p).getChildElement() != null && ((IQ) p).getChildElement().name.equals("si")
                && SI_NS.equals(((IQ) p).getChildElement().namespace()));
        connection.addPacketListener(this::errorReceived, p -> p instanceof IQ && ((IQ) p).getType() == IQ.Type.ERROR
                && p.getPacketID() != null && transfers.containsKey(p.getPacketID()));
        connection.setElementHandler("data", this::dataReceived);
        connection.setElementHandler("close", this::closeReceived);
        connection.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                failAll("Connection closed");
            }

            public void connectionClosedOnError(Exception e) {
                failAll("Connection lost");
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        });
    }

    public static synchronized FileTransferNegotiator getInstanceFor(Connection connection) {
        return NEGOTIATORS.computeIfAbsent(connection, FileTransferNegotiator::new);
    }

    /** A new stream id. */
    public static String getNextStreamID() {
        return "jsi_" + StringUtils.randomString(12);
    }

    /**
     * An iq with the stream id as packet id, e.g. the error that tells the other side a transfer
     * was cancelled.
     */
    public static IQ createIQ(String streamID, String to, String from, IQ.Type type) {
        IQ iq = new IQ();
        iq.setPacketID(streamID);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        return iq;
    }

    Connection getConnection() {
        return connection;
    }

    void addManager(FileTransferManager m) {
        if (!managers.contains(m)) managers.add(m);
    }

    void removeManager(FileTransferManager m) {
        managers.remove(m);
    }

    void register(FileTransfer t) {
        transfers.put(t.getStreamID(), t);
    }

    void unregister(FileTransfer t) {
        transfers.remove(t.getStreamID(), t);
    }

    void sendElement(XmlNode n) {
        connection.sendElement(n);
    }

    void sendClose(String sid, boolean cancel) {
        XmlNode n = new XmlNode("close").attr("xmlns", IBB_NS).attr("sid", sid);
        if (cancel) n.attr("cancel", "1");
        if (connection.isConnected()) connection.sendElement(n);
    }

    // ------------------------------------------------------------------ incoming offers

    private void offerReceived(Packet packet) {
        FileTransferRequest request = new FileTransferRequest(this, (IQ) packet);
        List<FileTransferListener> all = new ArrayList<>();
        for (FileTransferManager m : managers) all.addAll(m.listeners);
        if (all.isEmpty()) {
            request.reject();
            return;
        }
        for (FileTransferListener l : all) {
            try {
                l.fileTransferRequest(request);
            } catch (RuntimeException e) {
                FileTransfer.LOG.log(Level.WARNING, "file transfer listener failed", e);
            }
        }
    }

    void rejectOffer(FileTransferRequest request) {
        IQ offer = request.getOffer();
        IQ error = createIQ(offer.getPacketID(), offer.getFrom(), null, IQ.Type.ERROR);
        error.setError(new XMPPError(XMPPError.Condition.forbidden, "Offer declined"));
        if (connection.isConnected()) connection.sendPacket(error);
    }

    void acceptOffer(FileTransferRequest request, String info) {
        IQ offer = request.getOffer();
        XmlNode si = new XmlNode("si").attr("xmlns", SI_NS).attr("id", request.getStreamID()).attr("info", info);
        IQ result = createIQ(offer.getPacketID(), offer.getFrom(), null, IQ.Type.RESULT);
        result.setChildElement(si);
        connection.sendPacket(result);
    }

    // ------------------------------------------------------------------ relay elements

    private void dataReceived(XmlNode n) {
        FileTransfer t = transfers.get(String.valueOf(n.attr("sid")));
        if (t == null) return;
        byte[] bytes;
        try {
            bytes = StringUtils.decodeBase64(n.getText());
        } catch (IllegalArgumentException e) {
            t.onClose("Bad data", false);
            return;
        }
        t.onData(bytes);
    }

    private void closeReceived(XmlNode n) {
        FileTransfer t = transfers.get(String.valueOf(n.attr("sid")));
        if (t == null) return;
        t.onClose(n.attr("error"), "1".equals(n.attr("cancel")));
    }

    private void errorReceived(Packet packet) {
        FileTransfer t = transfers.get(packet.getPacketID());
        if (t != null) t.onClose(null, true);
    }

    private void failAll(String why) {
        for (FileTransfer t : new ArrayList<>(transfers.values())) t.onClose(why, false);
    }
}
