package com.privalia.outputdesklib.model;

import com.privalia.outputdesklib.database.models.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other tickets of a ticket's contact (GCONT pages), held in memory per ticket id.
 */
public class ContactTicket {
    private static final HashMap<String, ArrayList<ContactTicket>> map = new HashMap<>();

    public String ticket_id = "";
    public int ticket_code;
    public String subject = "";
    public String status = "";
    public String updatedon = "";

    /**
     * Adds a page to the ticket's list, skipping tickets already in it.
     */
    public static synchronized void addAll(String ticketId, JSONArray array) {
        ArrayList<ContactTicket> tickets = map.get(ticketId);
        if (tickets == null) {
            tickets = new ArrayList<>();
            map.put(ticketId, tickets);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            ContactTicket ticket = new ContactTicket();
            ticket.ticket_id = Model.getString(object, Model.jsonkey__id);
            ticket.ticket_code = object.optInt("ticket_code");
            ticket.subject = Model.getString(object, "subject");
            ticket.status = Model.getString(object, "status");
            ticket.updatedon = Model.getString(object, "updatedon");
            boolean found = false;
            for (ContactTicket t : tickets) {
                if (t.ticket_id.equals(ticket.ticket_id)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                tickets.add(ticket);
        }
    }

    /**
     * A copy of the stored list, empty when nothing is stored.
     */
    public static synchronized ArrayList<ContactTicket> getListAsNew(String ticketId) {
        ArrayList<ContactTicket> tickets = map.get(ticketId);
        return tickets == null ? new ArrayList<ContactTicket>() : new ArrayList<>(tickets);
    }

    public static synchronized void clearAll() {
        map.clear();
    }
}
