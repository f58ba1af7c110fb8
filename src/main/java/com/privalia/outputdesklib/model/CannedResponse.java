package com.privalia.outputdesklib.model;

import com.privalia.outputdesklib.database.models.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canned responses of the desk, held in memory. The list (GCRL) carries id and title; the text
 * (GCRD) is fetched when a response is picked.
 */
public class CannedResponse {
    private static final ArrayList<CannedResponse> list = new ArrayList<>();

    public String id = "";
    public String title = "";
    public String resonse_description = "";

    public static synchronized void setAll(JSONArray array) {
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            CannedResponse response = new CannedResponse();
            response.id = Model.getString(object, Model.jsonkey__id);
            response.title = Model.getString(object, "title");
            response.resonse_description = Model.getString(object, "description");
            list.add(response);
        }
    }

    public static synchronized ArrayList<CannedResponse> getAll() {
        return new ArrayList<>(list);
    }

    /**
     * Returns null for an unknown id.
     */
    public static synchronized CannedResponse getCannedResponse(String id) {
        for (CannedResponse response : list) {
            if (response.id.equals(id))
                return response;
        }
        return null;
    }

    public static synchronized void setDescription(String id, String description) {
        CannedResponse response = getCannedResponse(id);
        if (response != null)
            response.resonse_description = description;
    }

    public static synchronized void removeAll() {
        list.clear();
    }
}
