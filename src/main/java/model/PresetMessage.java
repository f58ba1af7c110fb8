/*
 * Holds the text of one preset message, read from a JSON object with bind.
 */
package model;

import database.messengermodel.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetMessage {

    /**
     * Only the message key is read here; a JSONException leaves the text empty.
     */
    interface Keys {
        String message = "Message";
        String instantSent = "InstantSend";
        String shortCut = "Shortcut";
    }

    public String message = "";

    public void bind(JSONObject jsonObject) {

        try {
            message = Model.getString(jsonObject, Keys.message);
        } catch (JSONException ignore) {
        }

    }
}
