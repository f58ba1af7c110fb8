package client.callbacks;

import org.json.JSONObject;

/**
 * Receives an incoming JSON message that its filter accepted.
 */
public interface OnMessageListener {
    void messageReceived(JSONObject jsonObject);
}
