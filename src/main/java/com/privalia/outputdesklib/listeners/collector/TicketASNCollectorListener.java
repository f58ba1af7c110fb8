package com.privalia.outputdesklib.listeners.collector;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import org.json.JSONObject;

/**
 * Waits for the answer to assigning one ticket (STD with an assignee) and keeps whether it worked.
 * Reply: {"type":"STD","ticketid":..,"assignee":..,"success":true|false}.
 */
public class TicketASNCollectorListener implements OnMessageFilter, OnMessageListener {
    private final String ticketid;
    private boolean success = false;

    public TicketASNCollectorListener(String ticketid) {
        this.ticketid = ticketid;
    }

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "STD".equals(jsonObject.optString("type")) && jsonObject.has("assignee")
                && ticketid.equals(jsonObject.optString("ticketid"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        success = jsonObject.optBoolean("success", false);
    }

    public boolean isSuccess() {
        return success;
    }
}
