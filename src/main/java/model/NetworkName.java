/*
 * Holds one process-wide JSON object that maps network ids to display names; bind fills it from a
 * JSON string and getNetworkname looks names up, falling back to the id itself.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkName {
    private static NetworkName sharedInstance = new NetworkName ();
    private JSONObject jsonObject = null;

    public static NetworkName getSharedInstance () {
        return sharedInstance;
    }

    /**
     * If the string fails to parse, the exception is swallowed and the previously bound object, or
     * null, stays in place.
     */
    public void bind (String networkName) {
        try {
            this.jsonObject = new JSONObject (networkName);
        } catch (JSONException e) {
        }
    }

    /**
     * The broad catch covers both a null object (nothing bound yet) and a missing key, so either
     * case returns the id unchanged.
     */
    public String getNetworkname (String id) {
        try {
            return this.jsonObject.getString (id);
        } catch (Exception e) {
            return id;
        }
    }
}
