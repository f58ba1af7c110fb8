/*
 * Stand-in for com.androidnetworking.interfaces.JSONObjectRequestListener of the android-networking
 * library (not served by any registry reachable here). Written from this app's callers.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import org.json.JSONObject;

/** Receives the outcome of ANRequest.getAsJSONObject. */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
