// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;

/** Creates outgoing transfers and hands file offers to its listeners. */
public class FileTransferManager {
    private final FileTransferNegotiator negotiator;
    final List<FileTransferListener> listeners = new CopyOnWriteArrayList<>();

    public FileTransferManager(Connection connection) {
        this.negotiator = FileTransferNegotiator.getInstanceFor(connection);
        negotiator.addManager(this);
    }

    /** A transfer to a user JID, a room JID or the own JID (drive); its stream id is fixed now. */
    public OutgoingFileTransfer createOutgoingFileTransfer(String userID) {
        if (userID == null) throw new IllegalArgumentException("Peer is null");
        return new OutgoingFileTransfer(negotiator, userID, FileTransferNegotiator.getNextStreamID());
    }

    public void addFileTransferListener(FileTransferListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeFileTransferListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    /** Stops getting offers (the manager is being replaced after a reconnect). */
    public void deInitializeListener() {
        negotiator.removeManager(this);
    }
}
