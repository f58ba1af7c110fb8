package com.privalia.outputdesklib.database.models;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.srimaxutility.AttachmentType;
import com.privalia.srimaxutility.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a message's attachment list ({"file": name, ...}). Its kind comes from the file
 * extension.
 */
public class Attachment {
    private static final String JSONKEY_FILE = "file";

    public String filename = "";
    private String extension = "";

    public void bind(JSONObject object) throws JSONException {
        filename = object.getString(JSONKEY_FILE);
        extension = Util.getExtension(filename);
    }

    public boolean isPhoto() {
        return AttachmentType.isPhoto(extension) || "gif".equals(extension);
    }

    public boolean isPdf() {
        return AttachmentType.isPdf(extension);
    }

    public boolean isDoc() {
        return AttachmentType.isDoc(extension);
    }

    public boolean isSheet() {
        return AttachmentType.isSheet(extension);
    }

    public boolean isZip() {
        return AttachmentType.isZip(extension);
    }

    /**
     * Files are kept per ticket entity and per month of the message, e.g. postedon
     * "2024-03-05T10:00:00.000Z" gives ".../<entityid>/03-2024/<file>".
     */
    public String attachmentUrl(String entityid, String postedon) {
        String[] date = postedon.split("T")[0].split("-");
        String monthYear = date.length > 1 ? date[1] + "-" + date[0] : "";
        return OutputDesk.getInstance().getAttachmentUrl() + DeskApi.API_ATTACHMENT + entityid + "/" + monthYear + "/" + filename;
    }
}
