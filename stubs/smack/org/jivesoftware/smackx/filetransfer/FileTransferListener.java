// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.filetransfer;

/** Told of every file offered to this user. */
public interface FileTransferListener {
    void fileTransferRequest(FileTransferRequest request);
}
