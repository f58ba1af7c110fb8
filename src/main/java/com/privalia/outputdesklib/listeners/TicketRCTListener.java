package com.privalia.outputdesklib.listeners;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import org.json.JSONObject;

/**
 * Waits for the answer to a RCT request and keeps whether a tag was removed from a ticket's contact.
 * Reply: {"type":"RCT","contactid":..,"tags":[..],"success":true|false}.
 */
public class TicketRCTListener implements OnMessageFilter, OnMessageListener {
    private boolean success = false;

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "RCT".equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        success = jsonObject.optBoolean("success", false);
    }

    public boolean isRemoved() {
        return success;
    }
}
