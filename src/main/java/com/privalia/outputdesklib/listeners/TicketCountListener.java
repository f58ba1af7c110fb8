package com.privalia.outputdesklib.listeners;

import client.callbacks.OnMessageListener;

import com.privalia.outputdesklib.OutputDesk;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores the ticket count of each status. Reply: {"type":"GTC","counts":{"O":3,"P":1,...}}.
 */
public class TicketCountListener implements OnMessageListener {

    @Override
    public void messageReceived(JSONObject jsonObject) {
        JSONObject counts = jsonObject.optJSONObject("counts");
        if (counts == null)
            return;
        OutputDesk outputDesk = OutputDesk.getInstance();
        Iterator<String> keys = counts.keys();
        while (keys.hasNext()) {
            String status = keys.next();
            outputDesk.updateStatusCount(status, counts.optInt(status));
        }
        outputDesk.sendBroadCast("desk_ticket_count");
    }
}
