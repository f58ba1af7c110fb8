package com.privalia.outputdesklib.util;

/**
 * Desk server settings that come with the desk plug-in (set by the messenger when the plug-in list
 * arrives), plus the fixed download path of attachments.
 */
public class DeskApi {
    /**
     * Contacts may sign in without credentials (the "not an operator" login).
     */
    public static boolean API_INTERNALTICKETINGSYSTEM = false;
    /**
     * Path, after the attachment URL, to upload email reply files to; the message id follows.
     */
    public static String API_UPLOAD_ATTACHMENT = "";
    /**
     * Path, after the attachment URL, to upload chat files to; the ticket id follows.
     */
    public static String API_CHAT_UPLOAD_ATTACHMENT = "";
    /**
     * Code the desk server checks before any sign-in (VALAPP).
     */
    public static String API_DESK_APP_CODE = "";
    /**
     * Path, after the attachment URL, of stored files: <entity id>/<MM-YYYY>/<file> follows.
     */
    public static String API_ATTACHMENT = "/attachments/";
}
