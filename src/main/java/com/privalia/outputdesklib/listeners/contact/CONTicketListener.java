package com.privalia.outputdesklib.listeners.contact;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.listeners.TicketGTLMoreListener;
import com.privalia.outputdesklib.model.contact.TicketStatus;

import org.json.JSONObject;

/**
 * Collects one page of a contact's own tickets of a status and stores it.
 * Reply: {"type":"GCONTL","status":"O","pageno":1,"tickets":[ticket...],"completed":bool}.
 */
public class CONTicketListener implements OnMessageFilter, OnMessageListener {
    private final String status;
    private final short pageNo;

    public CONTicketListener(String status, short pageNo) {
        this.status = status;
        this.pageNo = pageNo;
    }

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "GCONTL".equals(jsonObject.optString("type")) && status.equals(jsonObject.optString("status"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        int saved = TicketGTLMoreListener.saveTickets(jsonObject);
        // A page with no ticket also ends the list when the server does not say so.
        TicketStatus.pageReceived(status, pageNo, jsonObject.optBoolean("completed", saved == 0));
        OutputDesk outputDesk = OutputDesk.getInstance();
        outputDesk.sendBroadCast("desk_refresh_tikcetlist");
        outputDesk.sendBroadCast("desk_ticket_loadcompleted");
    }
}
