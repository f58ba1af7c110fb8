/*
 * Lets a transfer report download progress and status changes.
 */
package manager;

import chats.FileStatus;

public interface DownloadCallback {
    void downloadProgress(int progress);
    void downloadStatus(Object o, FileStatus status);
}
