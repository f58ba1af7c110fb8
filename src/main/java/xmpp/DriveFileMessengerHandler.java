/*
 * Requests drive files for chat and reports their progress as broadcasts. download sends a request
 * message, broadcasts the started code, and only if sending succeeded registers the entry under
 * its file key and attaches that key to the result. When the incoming transfer arrives,
 * setTransferObject matches it by file key, points it at a file in the received-files directory
 * and makes the entry its callback. The transfer's final status is then broadcast as completed,
 * with the local path, or as error. initialize must run before getSharedInstance returns anything
 * but null.
 */
package xmpp;

import android.content.Context;
import android.content.Intent;

import chats.FileStatus;

import com.privalia.srimaxutility.FileUtil;

import general.Result;

import java.io.File;
import java.util.HashMap;

import manager.DownloadCallback;

import org.jivesoftware.smack.packet.Message;

import privalia.outputmessenger.MyApplication;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class DriveFileMessengerHandler {
    private final static String FOLDER_SEPARATOR = "\\\\";
    public final static String FOLDER_SEPARATOR_SINGLE = "\\";

    private static DriveFileMessengerHandler sharedInstance;

    private MyApplication myApplication;
    /**
     * Pending chat downloads keyed by the middle part of their drive path.
     */
    private HashMap<String, DownloadDriveFile> mapFiles = null;


    private DriveFileMessengerHandler(MyApplication myApplication) {
        this.myApplication = myApplication;
        mapFiles = new HashMap<>();
    }

    public static void initialize(Context context) {
        sharedInstance = new DriveFileMessengerHandler((MyApplication) context);
    }

    public static DriveFileMessengerHandler getSharedInstance() {
        return sharedInstance;
    }

    private static String localFileName(String fileName) {
        return new File(fileName).getName();
    }

    // Drive paths have the form user\fileKey\fileName.
    public static String getFileName(String drivePath) {
        String[] list = drivePath.split(FOLDER_SEPARATOR);
        if (list.length == 3) {
            return list[2];
        }
        return drivePath;
    }

    public Result<Boolean> download(String drivePath) {
        DownloadDriveFile downloadDriveFile = new DownloadDriveFile(drivePath);
        Result<Boolean> result = downloadDriveFile.download();
        if (result.isSuccess()) {
            // The file key is attached so the caller can match later broadcasts, which carry the
            // same key.
            result.setAdditionalData(downloadDriveFile.fileKey);
            addToCollection(downloadDriveFile);
        }
        return result;
    }

    private void addToCollection(DownloadDriveFile downloadDriveFile) {
        mapFiles.put(downloadDriveFile.fileKey, downloadDriveFile);
    }

    public void setTransferObject(String fileKey, IncomingFileTransferMonitor ifm) {
        DownloadDriveFile downloadDriveFile = mapFiles.get(fileKey);
        if (downloadDriveFile != null) {
            downloadDriveFile.setFileTransfer(ifm);
        }
    }

    private class DownloadDriveFile implements DownloadCallback {
        private String drivePath;
        private String fileKey;
        private IncomingFileTransferMonitor fileTransfer = null;
        private File file = null;

        DownloadDriveFile(String drivePath) {
            this.drivePath = drivePath;
            // The path needs at least one backslash, or indexing part one throws
            // ArrayIndexOutOfBoundsException. For example, "7\k1\a.txt" gives the key "k1".
            fileKey = drivePath.split(FOLDER_SEPARATOR)[1];
        }

        /**
         * Returns Success as soon as the message is sent. If sending throws, no started broadcast
         * goes out and an Error wraps the exception.
         */
        public Result<Boolean> download() {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setPacketID(fileKey);
            message.setTo(myApplication.client.getUser());
            message.setMt("5");
            message.setCmd("66");
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("filename", drivePath);
            attrs.put("drivefile", "1");
            message.setAttribute(attrs);
            try {
                myApplication.client.sendPacket(message);
                // "3" = started, "1" = completed, "2" = error
                notifyToUser("3");
                return new Result.Success<>(true);
            } catch (Exception e) {
                return new Result.Error(e);
            }

        }

        public void setFileTransfer(IncomingFileTransferMonitor ifm) {
            this.fileTransfer = ifm;
            // The file goes into the received-files directory under the last component of the
            // requested name.
            file = FileUtil.getFile(myApplication.getReceivedFilePath(), localFileName(ifm.getFileTransferRequest().getFileName()));
            this.fileTransfer.setFile(file);
            this.fileTransfer.setCallback(this);
        }

        @Override
        public void downloadProgress(int progress) {
        }

        @Override
        public void downloadStatus(Object sender, FileStatus status) {
            // Statuses other than these three send nothing.
            switch (status) {
                case Successful: {
                    notifyToUser("1");
                    break;
                }
                case Canceled:
                case Error: {
                    notifyToUser("2");
                    break;
                }
            }
        }

        private Intent getIntent() {
            Intent intent = new Intent("chatDownloadDriveFile");
            intent.putExtra("privalia.outputmessenger.driveFileKey", fileKey);
            return intent;
        }

        /**
         * The file path is added only with the completed code. That code comes from
         * downloadStatus, which only runs after setFileTransfer has set file, so file is not null
         * there.
         */
        private void notifyToUser(String code) {
            Intent intent = getIntent();
            intent.putExtra("privalia.outputmessenger.driveCode", code);
            if (code == "1") {
                intent.putExtra("privalia.outputmessenger.driveFilePath", file.getAbsolutePath());
            }
            myApplication.sendBroadcast(intent);
        }

    }
}
