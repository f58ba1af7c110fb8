package client.callbacks;

import org.json.JSONObject;

/**
 * Decides whether an incoming JSON message belongs to a collector or a listener.
 */
public interface OnMessageFilter {
    boolean messageAccept(JSONObject jsonObject);
}
