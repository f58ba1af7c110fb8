package com.privalia.outputdesklib.listeners;

import client.TcpClient;

import com.privalia.outputdesklib.DeskLogin;
import com.privalia.outputdesklib.OutputDesk;

import org.json.JSONObject;

/**
 * Collects the reply of a full ticket list request (GTL after a reload) and stores it. The queues
 * then count as loaded.
 */
public class TicketListener extends TicketGTLMoreListener {
    private final String type;

    public TicketListener(TcpClient tcpClient, String type) {
        super(tcpClient);
        this.type = type;
    }

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return type.equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        saveTickets(jsonObject);
        OutputDesk outputDesk = OutputDesk.getInstance();
        outputDesk.setDeskStatus(DeskLogin.Status.TicketsLoaded);
        outputDesk.sendBroadCast("desk_refresh_tikcetlist");
        outputDesk.sendBroadCast("desk_ticket_gtldone");
        outputDesk.updateDeskTabUnreadIndicator();
    }
}
