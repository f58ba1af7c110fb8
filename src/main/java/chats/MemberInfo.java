package chats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a group chat or room: user id and role. Stored in the group's info JSON.
 */
public class MemberInfo {
    private static final String KEY_USERID = "userid";
    private static final String KEY_ROLE = "role";

    public String userid = "";
    public Role role = Role.NONE;

    public MemberInfo() {
    }

    public MemberInfo(JSONObject json) {
        userid = json.optString(KEY_USERID, "");
        try {
            role = Role.valueOf(json.optString(KEY_ROLE, Role.NONE.name()));
        } catch (IllegalArgumentException e) {
            role = Role.NONE;
        }
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_USERID, userid == null ? "" : userid);
            json.put(KEY_ROLE, (role == null ? Role.NONE : role).name());
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number
        }
        return json;
    }
}
