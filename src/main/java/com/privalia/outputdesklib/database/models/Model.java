package com.privalia.outputdesklib.database.models;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the desk table models: binding from the server's JSON and from a table row, and the
 * JSON keys shared by tickets, operators and messages.
 */
public abstract class Model {
    /**
     * Row id column of every desk table; CursorAdapter needs this name.
     */
    public static final String ROW_ID = "_id";

    /**
     * Server id of a ticket, operator, message or department.
     */
    public static final String jsonkey__id = "_id";
    /**
     * Sender object of a ticket or message, with its id, email and name.
     */
    public static final String jsonkey_from = "from";
    public static final String jsonkey_from_id = "id";
    public static final String jsonkey_from_email = "email";
    public static final String jsonkey_from_name = "name";
    /**
     * Read time in an entry of a message's seen list.
     */
    public static final String jsonkey_readon = "readon";

    public abstract void bind(JSONObject object) throws JSONException;

    public abstract void bind(Cursor cursor);

    public abstract void save();

    public abstract void update();

    public abstract void delete();

    /**
     * An absent key or a JSON null gives ""; numbers and booleans give their text.
     */
    public static String getString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key))
            return "";
        return object.optString(key, "");
    }

    /**
     * An absent key, or a value that is not an array, gives an empty array.
     */
    public static JSONArray getJsonArray(JSONObject object, String key) {
        JSONArray array = object == null ? null : object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Returns null when the key is absent or does not hold an object.
     */
    public static JSONObject getJsonObject(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }
}
