package database.messengermodel;

import android.database.Cursor;

import database.DataBaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the messenger's stored models (rows of the messenger database), plus the JSON readers
 * the messenger uses for server bodies: a missing key or a JSON null gives the default instead of
 * throwing; a present value of the wrong type still throws.
 */
public abstract class Model {

    protected DataBaseAdapter dbAdapter = null;

    public Model() {
    }

    public Model(DataBaseAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public abstract void bind(Cursor c);

    /**
     * Writes the model back. Models that are only read from the database do not support it.
     */
    public void save() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read-only");
    }

    /** The value of a column, or null when the cursor does not carry the column. */
    protected static String columnString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    protected static long columnLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    protected static short columnShort(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getShort(index);
    }

    /** A stored boolean column: true only for 1. */
    protected static boolean columnBoolean(Cursor c, String column) {
        return columnShort(c, column) == 1;
    }

    public static boolean hasKey(JSONObject json, String key) {
        return json.has(key);
    }

    public static boolean isNull(JSONObject json, String key) {
        return !json.has(key) || json.isNull(key);
    }

    public static String getString(JSONObject json, String key) throws JSONException {
        return isNull(json, key) ? "" : json.getString(key);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) throws JSONException {
        return isNull(json, key) ? defaultValue : json.getInt(key);
    }

    public static long getLong(JSONObject json, String key, long defaultValue) throws JSONException {
        return isNull(json, key) ? defaultValue : json.getLong(key);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) throws JSONException {
        return isNull(json, key) ? defaultValue : json.getBoolean(key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
        return isNull(json, key) ? new JSONArray() : json.getJSONArray(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) throws JSONException {
        return isNull(json, key) ? new JSONObject() : json.getJSONObject(key);
    }

    /** The array's elements as strings, in order. */
    public static ArrayList<String> jsonArrayToList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
