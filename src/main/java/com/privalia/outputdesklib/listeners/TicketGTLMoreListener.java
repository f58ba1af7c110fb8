package com.privalia.outputdesklib.listeners;

import client.TcpClient;
import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.database.models.Ticket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the further GTL pages (older tickets of a queue) that arrive while it is attached to the
 * connection. Reply: {"type":"GTL","status_id":..,"tickets":[ticket...]}.
 */
public class TicketGTLMoreListener implements OnMessageFilter, OnMessageListener {
    protected final TcpClient tcpClient;

    public TicketGTLMoreListener(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    public void addListener() {
        tcpClient.addMessageListener(this, this);
    }

    public void removeListener() {
        tcpClient.removeMessageListener(this);
    }

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return "GTL".equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        saveTickets(jsonObject);
        OutputDesk outputDesk = OutputDesk.getInstance();
        outputDesk.sendBroadCast("desk_refresh_tikcetlist");
        outputDesk.sendBroadCast("desk_ticket_loadcompleted");
        outputDesk.updateDeskTabUnreadIndicator();
    }

    /**
     * Stores every ticket of the reply's "tickets" array in the queues; a ticket that cannot be
     * read is skipped. Returns the number stored.
     */
    public static int saveTickets(JSONObject jsonObject) {
        JSONArray tickets = jsonObject.optJSONArray("tickets");
        if (tickets == null)
            return 0;
        int saved = 0;
        for (int i = 0; i < tickets.length(); i++) {
            try {
                Ticket ticket = new Ticket();
                ticket.bind(tickets.getJSONObject(i));
                ticket.save();
                saved++;
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return saved;
    }
}
