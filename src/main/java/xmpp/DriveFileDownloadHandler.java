/*
 * Downloads drive files over XMPP through one shared registry. Each request becomes an inner
 * DownloadDriveFile, which is stored in a map under its key and run on its own thread. The worker
 * may first ask the server for the current version key and reuse the local copy when it matches;
 * otherwise it sends a download request message. When the server's incoming transfer arrives,
 * setTransferObject matches it to the pending entry and makes that entry the transfer's callback.
 * Transfer status then drives copying the cached file into storage and broadcasting a success or
 * error intent, and each of those broadcasts removes the entry from the map. initialize must run
 * before getInstance returns anything but null.
 */
package xmpp;

import android.content.Context;
import android.content.Intent;

import chats.FileStatus;

import com.privalia.outputdrive.general.Role;
import com.privalia.outputdrive.model.DriveFile;
import com.privalia.srimaxutility.FileUtil;

import general.BroadCastUtil;
import general.Result;

import java.io.File;
import java.util.HashMap;

import manager.DownloadCallback;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import privalia.outputmessenger.MyApplication;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class DriveFileDownloadHandler {
    /**
     * As a regular expression this two-character string matches one literal backslash, the
     * separator inside drive paths.
     */
    private final static String FOLDER_SEPARATOR = "\\\\";

    private static DriveFileDownloadHandler sharedInstance;
    /**
     * Joins a file key and a version file name into the map key of a version download.
     */
    private String KEY_SEPARATOR = "^";

    private MyApplication myApplication;
    /**
     * Twenty seconds, in milliseconds, spent waiting for the reply to a version key request.
     */
    private final long TIMEOUT = 20 * 1000;
    /**
     * Pending downloads keyed by getKey(). It is touched both from worker threads and from
     * transfer callbacks, so every access synchronizes on the map itself.
     */
    private HashMap<String, DownloadDriveFile> mapCollection = null;


    private DriveFileDownloadHandler(MyApplication myApplication) {
        this.myApplication = myApplication;
        mapCollection = new HashMap<>();
    }

    /**
     * The context must be the MyApplication instance, or the cast throws ClassCastException.
     * Calling it again replaces the shared instance and discards its pending map.
     */
    public static void initialize(Context context) {
        sharedInstance = new DriveFileDownloadHandler((MyApplication) context);
    }

    // Drive paths have the form user\fileKey\fileName.
    public static String getFileName(String drivePath) {
        // Example: "7\k1\a.txt" splits into three parts and returns "a.txt". Any other number of
        // parts, such as a bare "a.txt", returns the input unchanged, as the two methods below
        // also do.
        String[] list = drivePath.split(FOLDER_SEPARATOR);
        if (list.length == 3) {
            return list[2];
        }
        return drivePath;
    }


    /**
     * Returns the middle part of a three-part path, so "7\k1\a.txt" gives "k1".
     */
    public static String getFileKey(String drivePath) {
        String[] list = drivePath.split(FOLDER_SEPARATOR);
        if (list.length == 3) {
            return list[1];
        }
        return drivePath;
    }

    public static String getUser(String drivePath) {
        String[] list = drivePath.split(FOLDER_SEPARATOR);
        if (list.length == 3) {
            return list[0];
        }
        return drivePath;
    }


    /**
     * Null until initialize has been called.
     */
    public static DriveFileDownloadHandler getInstance() {
        return sharedInstance;
    }

    /**
     * Keeps only the last path component, so the file is created directly inside the chosen
     * directory.
     */
    private static String localFileName(String fileName) {
        return new File(fileName).getName();
    }


    public void download(DriveFile driveFile) {
        download(driveFile, false);
    }


    /**
     * With fromChat set, version and creator details come from the local copy or from the transfer
     * request instead of the passed object.
     */
    public void download(DriveFile driveFile, boolean fromChat) {
        DownloadDriveFile downloadDriveFile = new DownloadDriveFile(driveFile);
        downloadDriveFile.fromChat = fromChat;
        // The entry is registered before its thread starts, so setTransferObject can find it
        // however quickly the server answers. A second download under the same key replaces the
        // first entry, and later transfers then match the newer one.
        addToCollection(downloadDriveFile.getKey(), downloadDriveFile);
        downloadDriveFile.download();
    }

    /**
     * Version downloads are keyed by file key plus version file name and skip the version check in
     * execute.
     */
    public void download(DriveFile driveFile, DriveFile.Version version) {
        DownloadDriveFile downloadDriveFile = new DownloadDriveFile(driveFile);
        downloadDriveFile.version = version;
        addToCollection(downloadDriveFile.getKey(), downloadDriveFile);
        downloadDriveFile.download();
    }


    /**
     * Trash downloads send trashPath as the file name and reuse an existing local copy instead of
     * asking for a version key.
     */
    public void download(DriveFile driveFile, String trashPath, boolean isTrash) {
        DownloadDriveFile downloadDriveFile = new DownloadDriveFile(driveFile);
        downloadDriveFile.trash = isTrash;
        downloadDriveFile.driveFilePath = trashPath;
        addToCollection(downloadDriveFile.getKey(), downloadDriveFile);
        downloadDriveFile.download();
    }

    private void addToCollection(String key, DownloadDriveFile downloadDriveFile) {
        synchronized (mapCollection) {
            mapCollection.put(key, downloadDriveFile);
        }
    }

    private void removeFromCollection(String key) {
        synchronized (mapCollection) {
            mapCollection.remove(key);
        }
    }


    /**
     * First tries fileKey alone and then the combined version key, so fileKey "k1" with key
     * "v2.txt" looks up "k1^v2.txt". A transfer that matches neither gets no callback.
     */
    public void setTransferObject(String fileKey, IncomingFileTransferMonitor fileTransfer, String key) {
        synchronized (mapCollection) {
            DownloadDriveFile ddf = mapCollection.get(fileKey);
            if (ddf == null) {
                // version downloads are stored under fileKey^versionFileName
                key = fileKey + KEY_SEPARATOR + key;
                ddf = mapCollection.get(key);
            }
            if (ddf != null) {
                ddf.setTransferObject(fileTransfer);
            }
        }
    }

    /**
     * The key comes from the middle part of filePath, so only entries stored under a plain file
     * key are reached here.
     */
    public void fileNotFound(String error, String filePath) {
        String fileKey = getFileKey(filePath);
        synchronized (mapCollection) {
            DownloadDriveFile downloadDriveFile = mapCollection.get(fileKey);
            if (downloadDriveFile != null) {
                downloadDriveFile.fileNotFound(error);
            }
        }
    }


    /**
     * One pending download. Which overload created it sets the mode flags, and version takes
     * precedence over trash in the key, the request attributes and the broadcast action.
     */
    private class DownloadDriveFile implements DownloadCallback {
        private DriveFile driveFile;
        private IncomingFileTransferMonitor ifm;
        private boolean fromChat = false;
        private DriveFile.Version version = null;
        private boolean trash = false;
        private String driveFilePath = null;

        DownloadDriveFile(DriveFile driveFile) {
            this.driveFile = driveFile;
        }

        private boolean isVersionFile() {
            return version != null;
        }

        /**
         * Example: file key "k1" with version file "v2.txt" gives "k1^v2.txt". Without a version
         * it gives just "k1".
         */
        private String getKey() {
            if (isVersionFile()) {
                return driveFile.getFileKey() + KEY_SEPARATOR + version.getFileName();
            } else {
                return driveFile.getFileKey();
            }
        }

        private void download() {
            // execute can block for up to TIMEOUT waiting for a reply, so it runs on a new thread
            // rather than the caller's.
            new Thread(() -> execute()).start();
        }

        /**
         * Version downloads always request the file. Trash downloads finish at once if a local
         * copy exists. Normal downloads ask for the server's version key and finish without
         * downloading only when the local file exists and that key equals the local one. A
         * mismatch, a timeout or a failed request all fall through to a fresh download.
         */
        private void execute() {
            if (!isVersionFile()) {
                if (trash) {
                    if (driveFile.isFileExits()) {
                        fileDownloaded();
                        return;
                    }
                } else {
                    Result result = sendVersionKeyRequest();
                    if (driveFile.isFileExits()) {
                        if (result.isSuccess()) {
                            // The Success data is true when the server's version key equals
                            // localVersionKey().
                            if ((boolean) result.getData()) {
                                if (fromChat) {
                                    // These fields are set before fileDownloaded so its broadcast
                                    // carries the local copy's version key, creator id and creator
                                    // name.
                                    driveFile.setVersionKey(driveFile.localVersionKey());
                                    driveFile.setCreatedBy(driveFile.localCreatedBy());
                                    driveFile.setCreatedName(driveFile.localCreatedName());
                                }
                                fileDownloaded();
                                return;
                            }
                        }
                    } else {
                        // With no local copy, the new version key is set from versionKey(),
                        // replacing any key sendVersionKeyRequest stored.
                        driveFile.setFileNewVersionKey(driveFile.versionKey());
                    }
                }
            }

            // Success here only means the request was sent. The file itself arrives later through
            // setTransferObject and downloadStatus.
            Result result = sendDownloadRequest(driveFile);
            if (!result.isSuccess()) {
                // The data of an Error result is the caught exception.
                notifyError(((Exception) result.getData()).getLocalizedMessage());
            }

        }

        /**
         * The transfer is written into the app cache directory under the last component of the
         * requested name, and this entry receives its status. For chat downloads the drive
         * metadata is taken from the transfer request. Integer.parseInt throws
         * NumberFormatException if the created-by value is not an integer.
         */
        private void setTransferObject(IncomingFileTransferMonitor fileTransfer) {
            this.ifm = fileTransfer;
            File file = new File(myApplication.getCacheDir(), localFileName(this.ifm.getFileTransferRequest().getFileName()));
            this.ifm.setFile(file);
            this.ifm.setCallback(this);
            if (fromChat) {
                FileTransferRequest ftr = this.ifm.getFileTransferRequest();
                driveFile.setVersionKey(ftr.getDriveVersionKey());
                driveFile.setFileNewVersionKey(ftr.getDriveVersionKey());
                driveFile.setCreatedBy(Integer.parseInt(ftr.getDriveCreatedBy()));
                driveFile.setLongFileSize(ftr.getFileSize());
                driveFile.setCreatedName(ftr.getDriveCreatedByName());
            }
        }

        /**
         * The packet ID is the file key, and the collector filters on that ID to catch the reply.
         * The reply body becomes the new version key, and for chat downloads its role is applied.
         * The result is Success(true or false) from comparing that key with the local key, or
         * Error on timeout or any exception. A reply with no body makes equals throw, which the
         * catch turns into an Error.
         */
        private Result sendVersionKeyRequest() {
            Message message = new Message();
            message.setPacketID(driveFile.getFileKey());
            message.setType(Message.Type.custom);
            message.setFrom(myApplication.client.getUser());
            // Own and shared files are addressed to the owner's full JID, and other files to the
            // room key.
            if (driveFile.isMyFile() || driveFile.isSharedFile()) {
                message.setTo(XmppClient.makeFullJabberid(driveFile.getUserid() + ""));
            } else {
                message.setTo(driveFile.roomKey());
            }
            message.setMt("5");
            message.setCmd("131");
            message.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
            HashMap<String, String> att = new HashMap<>();
            att.put("vkey", driveFile.versionKey());
            att.put("fname", driveFile.path());
            if (myApplication.isRemoteServerIdValid(driveFile.getRemoteServerId())) {
                att.put("rsid", driveFile.getRemoteServerId());
            }

            message.setAttribute(att);
            PacketCollector collector = null;
            try {
                // The collector is created before sending so a fast reply cannot arrive
                // unobserved.
                collector = myApplication.client.getConnection().createPacketCollector(new PacketIDFilter(message.getPacketID()));
                myApplication.client.sendPacket(message);
                Packet packet = collector.nextResult(TIMEOUT);
                Result result;
                if (packet != null) {
                    message = (Message) packet;
                    String vkey = message.getBody();
                    driveFile.setFileNewVersionKey(vkey);
                    if (fromChat) {
                        driveFile.setRole(Role.Companion.roleFromString(message.getRole()));
                    }
                    result = new Result.Success<>(vkey.equals(driveFile.localVersionKey()));
                } else {
                    result = new Result.Error(new Exception("Response Time Out"));
                }
                return result;
            } catch (Exception e) {
                return new Result.Error(e);
            } finally {
                // Runs on every path, including timeout and exceptions, so the collector stops
                // gathering packets once this request is done.
                if (collector != null) {
                    collector.cancel();
                }
            }

        }

        /**
         * The message is addressed to the current user, with the file key as packet ID. The
         * filename attribute is the version path, the trash path or the normal path, depending on
         * the mode.
         */
        private Result sendDownloadRequest(DriveFile driveFile) {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setPacketID(driveFile.getFileKey());
            message.setTo(myApplication.client.getUser());
            message.setMt("5");
            message.setCmd("66");
            message.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("drivefile", "1");
            if (myApplication.isRemoteServerIdValid(driveFile.getRemoteServerId())) {
                attributes.put("rsid", driveFile.getRemoteServerId());
            }
            if (isVersionFile()) {
                attributes.put("version", "1");
                attributes.put("filename", driveFile.versionPath(version.getFileName()));
            } else {
                if (trash) {
                    attributes.put("trash", "1");
                    attributes.put("filename", driveFilePath);
                    attributes.put("yearmonth", driveFile.modifiedDateYearMonth());
                    // The folder attribute is left out when the server directory path is empty.
                    if (!driveFile.directoryPathInServer().isEmpty()) {
                        attributes.put("folder", driveFile.directoryPathInServer());
                    }
                } else {
                    attributes.put("filename", driveFile.path());
                }
            }
            message.setAttribute(attributes);
            try {
                myApplication.client.sendPacket(message);
            } catch (Exception e) {
                return new Result.Error(e);
            }
            return new Result.Success<>(true);
        }

        @Override
        public void downloadProgress(int progress) {
            //nothing to do
        }

        @Override
        public void downloadStatus(Object sender, FileStatus status) {
            switch (status) {
                case Successful: {
                    if (isVersionFile()) {
                        FileUtil.copyFile(ifm.getFile().getAbsolutePath(), version.getFileName(), driveFile.storageFile().getParent());
                        ifm.getFile().delete();
                        fileDownloaded();
                    } else {
                        if (trash) {
                            FileUtil.copyFile(ifm.getFile().getAbsolutePath(), driveFile.storageFileName(), driveFile.storageFile().getParent());
                            ifm.getFile().delete();
                            fileDownloaded();
                        } else {
                            FileUtil.copyFile(ifm.getFile().getAbsolutePath(), driveFile.storageFileName(), driveFile.storageFile().getParent());
                            ifm.getFile().delete();
                            fileDownloaded();
                            // Only normal downloads save the drive file record, and only after the
                            // success broadcast has been sent.
                            driveFile.saveToLocal();
                        }
                    }
                    break;
                }
                case Canceled:
                case Error: {
                    removeFromCollection(getKey());
                    notifyError("Failed to download. Please try again");
                    break;
                }
            }
        }


        /**
         * Normal downloads broadcast the full metadata, including path, creator, version key,
         * role, remote server id and creator name. Version and trash broadcasts carry only the
         * keys needed to identify the file.
         */
        private void fileDownloaded() {
            Intent intent = new Intent();
            if (isVersionFile()) {
                intent.setAction("drive_version_file_received");
                intent.putExtra("com.privalia.outputdrive.driveFileKey", driveFile.getFileKey());
                intent.putExtra("com.privalia.outputdrive.versionFileName", version.getFileName());
            } else if (trash) {
                intent.setAction("drive_trash_file_received");
                intent.putExtra("com.privalia.outputdrive.driveFileKey", driveFile.getFileKey());
            } else {
                intent.setAction("drive_file_received");
                intent.putExtra("com.privalia.outputdrive.driveFileKey", driveFile.getFileKey());
                intent.putExtra("com.privalia.outputdrive.drivePath", driveFile.path());
                intent.putExtra("com.privalia.outputdrive.driveCreatedBy", driveFile.getCreatedBy());
                intent.putExtra("com.privalia.outputdrive.driveVersionKey", driveFile.getVersionKey());
                intent.putExtra("com.privalia.outputdrive.driveFileRole", driveFile.getRole().typeValue());
                intent.putExtra("com.privalia.outputdrive.driveFileRemoteServerId", driveFile.getRemoteServerId());
                intent.putExtra("com.privalia.outputdrive.driveFileCreatedName", driveFile.getCreatedName());
            }

            BroadCastUtil.getInstance().sendBroadCast(intent);
            removeFromCollection(getKey());
        }

        /**
         * The error broadcast always carries the file key and message, and for version downloads
         * also the version file name. It removes the entry, so a later transfer for the same key
         * finds nothing.
         */
        private void notifyError(String error) {

            Intent intent = new Intent();
            if (isVersionFile()) {
                intent.setAction("drive_version_file_error");
                intent.putExtra("com.privalia.outputdrive.versionFileName", version.getFileName());
            } else {
                if (trash) {
                    intent.setAction("drive_trash_file_error");
                } else {
                    intent.setAction("drive_file_error");
                }
            }
            intent.putExtra("com.privalia.outputdrive.driveFileKey", driveFile.getFileKey());
            intent.putExtra("com.privalia.outputdrive.message", error);
            BroadCastUtil.getInstance().sendBroadCast(intent);

            removeFromCollection(getKey());
        }

        private void fileNotFound(String message) {
            notifyError(message);
        }

    }
}
