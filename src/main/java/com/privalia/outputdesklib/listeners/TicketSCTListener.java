package com.privalia.outputdesklib.listeners;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import org.json.JSONObject;

/**
 * Waits for the answer to a SCT request and keeps whether a tag was added to a ticket's contact.
 * Reply: {"type":"SCT","contactid":..,"tags":[..],"success":true|false}.
 */
public class TicketSCTListener implements OnMessageFilter, OnMessageListener {
    private boolean success = false;

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "SCT".equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        success = jsonObject.optBoolean("success", false);
    }

    public boolean isAdded() {
        return success;
    }
}
