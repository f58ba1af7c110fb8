/*
 * Keeps recent emoji strings in one private SharedPreferences file as JSON array text under a
 * single key, newest first and capped at 70. initialize builds the static instance and getInstance
 * hands it out, returning null until initialize has run. saveRecentEmoji checks for the value,
 * then rebuilds and commits the array; getAllRecentEmoji returns the raw text.
 */
package com.privalia.srimaxutility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class UtilPreference {
    private String KEY_RECENT_EMOJIS = "util_pref_recent_emojis";

    private String fileName = "UtilOutputPreferences";
    private SharedPreferences sharedPreferences;
    private static UtilPreference sharedInstance;


    public UtilPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        sharedInstance = new UtilPreference(context);
    }

    public static UtilPreference getInstance() {
        return sharedInstance;
    }

    public void removeAll() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // Clears every key in the file, not just the emoji list; commit writes synchronously on
        // the calling thread.
        editor.commit();
    }

    /**
     * The stored entries are compared whole, so a value already stored is neither added
     * again nor moved. New values go to the front. Example: ["a","b"] plus "c" becomes
     * ["a","b","c"], then ["a","a","b"], then ["c","a","b"].
     */
    public void saveRecentEmoji(String value) {
        String existing = sharedPreferences.getString(KEY_RECENT_EMOJIS, "");

        if (isStoredRecentEmoji(existing, value))
            return;

        // If the stored text is not valid JSON, the constructor below throws, the exception is
        // swallowed and nothing is saved.
        try {
            JSONArray jsonArray = null;
            if (existing.isEmpty())
                jsonArray = new JSONArray();
            else
                jsonArray = new JSONArray(existing);

            jsonArray.put(value);

            // Runs from the end so that each slot is copied before it is overwritten; the value
            // appended just above only grows the array by one.
            for (int i = jsonArray.length() - 1; i > 0; i--) {
                jsonArray.put(i, jsonArray.get(i - 1));
            }

            jsonArray.put(0, value);

            while (jsonArray.length() > 70) {
                jsonArray.remove(jsonArray.length() - 1);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_RECENT_EMOJIS, jsonArray.toString());
            editor.commit();

        } catch (JSONException e) {
        }
    }

    public String getAllRecentEmoji() {
        return sharedPreferences.getString(KEY_RECENT_EMOJIS, "");
    }

    private boolean isStoredRecentEmoji(String existing, String value) {
        if (existing.isEmpty())
            return false;
        try {
            JSONArray jsonArray = new JSONArray(existing);
            for (int i = 0; i < jsonArray.length(); i++) {
                if (value.equals(jsonArray.optString(i)))
                    return true;
            }
        } catch (JSONException e) {
        }
        return false;
    }

}
