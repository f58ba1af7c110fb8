package chats;

import java.io.File;

/**
 * A file or audio row of a chat, with what a transfer, download request or retry needs.
 */
public class FileInfo extends DataInfo {
    /** Transfer state, a FileStatus ordinal. */
    public short fileStatus = (short) FileStatus.None.ordinal();
    public File file = null;
    /** Message id of the file row (the transfer hash). */
    public String hash = null;
    public String filename = null;
    public String filepath = null;
    /** True when the file comes from the other side and is downloaded here. */
    public boolean download = false;
    public long rowid = 0;
    public String fileSize = null;
    public long date = 0;
    public String rid = null;
    public String fileid = null;
    public String forwardhash = null;
    public String parentkey = null;
    public String fdescription = null;

    @Override
    public DataType getDataType() {
        return DataType.TYPE_FILE;
    }

    @Override
    public String getDataId() {
        return hash;
    }

    @Override
    public long getDataTime() {
        return date;
    }

    public boolean isDenied() {
        return fileStatus == FileStatus.Denied.ordinal();
    }

    /** True when the file carries a description (caption). */
    public boolean isFdescriptionValid() {
        return fdescription != null && !fdescription.trim().isEmpty();
    }

    public void copyTo(FileInfo other) {
        copyBaseTo(other);
        other.fileStatus = fileStatus;
        other.file = file;
        other.hash = hash;
        other.filename = filename;
        other.filepath = filepath;
        other.download = download;
        other.rowid = rowid;
        other.fileSize = fileSize;
        other.date = date;
        other.rid = rid;
        other.fileid = fileid;
        other.forwardhash = forwardhash;
        other.parentkey = parentkey;
        other.fdescription = fdescription;
    }
}
