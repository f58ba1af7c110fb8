package chats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message pinned in a room. It travels as a JSON body (cmd 142) and is kept in the room's
 * pinMessage column; an empty body means nothing is pinned.
 */
public class PinMessage {
    private static final String KEY_MESSAGE = "Message";
    private static final String KEY_MESSAGE_ID = "MessageId";
    private static final String KEY_NAME = "Name";
    private static final String KEY_MESSAGE_DATE = "MessageDate";

    public String message = "";
    public String messageId = "";
    public String name = "";
    /** yyyy-MM-dd HH:mm:ss */
    public String messageDate = "";

    public void bind(String json) {
        try {
            JSONObject object = new JSONObject(json);
            message = object.optString(KEY_MESSAGE, "");
            messageId = object.optString(KEY_MESSAGE_ID, "");
            name = object.optString(KEY_NAME, "");
            messageDate = object.optString(KEY_MESSAGE_DATE, "");
        } catch (JSONException e) {
            // Not JSON: the body itself is the pinned text.
            message = json;
        }
    }

    /**
     * "" for an empty PinMessage, which unpins.
     */
    public String toJsonString() {
        if (messageId == null || messageId.isEmpty()) {
            return "";
        }
        try {
            JSONObject object = new JSONObject();
            object.put(KEY_MESSAGE, message == null ? "" : message);
            object.put(KEY_MESSAGE_ID, messageId);
            object.put(KEY_NAME, name == null ? "" : name);
            object.put(KEY_MESSAGE_DATE, messageDate == null ? "" : messageDate);
            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
