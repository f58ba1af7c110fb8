package com.privalia.outputtaskkotlinlib.classmodel;

import java.io.File;

/**
 * A file attached to a task or meeting. It lives at path, inside the task's attachment folder
 * (Task.attachmentPath, named after the task's group chat key); the server knows it by file name
 * and group chat key. fileUpload marks a file the user picked that still has to be uploaded.
 *
 * Plain Java bean: the module's Kotlin code uses both attachment.remoteServerId = ... and
 * attachment.setRemoteServerId(...), and the host's Java handlers read it through the getters.
 */
public class Attachment {

    private final File file;
    private final String groupChatKey;
    private String remoteServerId = "";
    private boolean fileUpload = false;

    public Attachment(String path, String groupChatKey) {
        this.file = new File(path);
        this.groupChatKey = groupChatKey;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file.getName();
    }

    public String getGroupChatKey() {
        return groupChatKey;
    }

    public String getRemoteServerId() {
        return remoteServerId;
    }

    public void setRemoteServerId(String remoteServerId) {
        this.remoteServerId = remoteServerId;
    }

    public boolean getFileUpload() {
        return fileUpload;
    }

    public void setFileUpload(boolean fileUpload) {
        this.fileUpload = fileUpload;
    }

    /**
     * True once the file is present on the device (downloaded or picked).
     */
    public boolean isAvailable() {
        return file.exists();
    }

    /**
     * Same task (group chat key), same server and same file name give the same id.
     */
    public String uniqueId() {
        return groupChatKey + "|" + remoteServerId + "|" + getFilename();
    }

    /**
     * Removes the local copy.
     */
    public boolean delete() {
        return file.delete();
    }
}
