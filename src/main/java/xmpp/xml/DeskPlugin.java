package xmpp.xml;

import org.json.JSONObject;

/**
 * The desk plug-in settings as PluginListener stores them (a JSON object under these keys) and
 * StatusApplication.bindDesk reads them back.
 */
public class DeskPlugin {

    public static final String KEY_HOST = "Host";
    public static final String KEY_PORT = "Port";
    public static final String KEY_WEBPORT = "WebPort";
    public static final String KEY_BASE_ATTACHMENT_URL = "BaseAttachmentUrl";
    public static final String KEY_EMAILATTACHMENTUPLOADURL = "EmailAttachmentUploadUrl";
    public static final String KEY_CHATATTACHMENTUPLOADURL = "ChatAttachmentUploadUrl";
    public static final String KEY_DESKAPP_CODE = "DeskAppCode";
    /** Stored as an int: 1 = the internal ticketing system is on. */
    public static final String KEY_INTERNAL_TICKETINGSYSTEM = "InternalTicketingSystem";

    public String host = "";
    public int port;
    public int webport;
    public String baseAttachmentUrl = "";
    public String emailAttachmentUploadUrl = "";
    public String chatAttachmentUrl = "";
    public String deskappcode = "";
    public boolean internalTicktingSystemEnabled;

    /**
     * Reads the stored settings. Host and port must be there (JSONException otherwise); the
     * attachment fields, the app code and the ticketing flag are optional (older stored values
     * lack the last two).
     */
    public void bind(JSONObject json) throws org.json.JSONException {
        host = json.getString(KEY_HOST);
        port = json.getInt(KEY_PORT);
        webport = json.optInt(KEY_WEBPORT, webport);
        baseAttachmentUrl = json.optString(KEY_BASE_ATTACHMENT_URL, "");
        emailAttachmentUploadUrl = json.optString(KEY_EMAILATTACHMENTUPLOADURL, "");
        chatAttachmentUrl = json.optString(KEY_CHATATTACHMENTUPLOADURL, "");
        deskappcode = json.optString(KEY_DESKAPP_CODE, "");
        internalTicktingSystemEnabled = json.optInt(KEY_INTERNAL_TICKETINGSYSTEM, 0) == 1;
    }
}
