package com.privalia.srimaxutility;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivaliaStringUtils {

    /**
     * The server's flag form: "1" for true, "0" for false.
     */
    public static String boolToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * "1" and "true" (any case) are true; anything else, null included, is false.
     */
    public static boolean stringToBool(String value) {
        if (value == null)
            return false;
        String v = value.trim();
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /**
     * A remote server id is valid when it is not null or empty; the empty id means the main server.
     */
    public static boolean isRemoteServerIdValid(String remoteServerId) {
        return remoteServerId != null && !remoteServerId.isEmpty();
    }

    public static String removeLastCharacter(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, text.length() - 1);
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Drops &lt;style&gt; blocks and inline style attributes, so mail HTML shows in the app's own
     * look.
     */
    public static String removeCSS(String html) {
        if (html == null)
            return "";
        return html.replaceAll("(?is)<style[^>]*>.*?</style>", "")
                .replaceAll("(?i)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
    }

    /**
     * Line breaks become spaces and a name longer than maxLength is cut to maxLength characters,
     * the last three of them "...". Example with 10: "quarterly report.pdf" gives "quarter...".
     */
    public static String createValidName(String name, int maxLength) {
        if (name == null)
            return "";
        String valid = name.replaceAll("[\\r\\n]+", " ").trim();
        if (valid.length() > maxLength && maxLength > 3)
            valid = valid.substring(0, maxLength - 3) + "...";
        return valid;
    }
}
