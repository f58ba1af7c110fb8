package com.privalia.outputdesklib.model.contact;

import java.util.HashMap;

/**
 * Paging of a contact's own ticket lists (GCONTL), per status: the next page to ask for and
 * whether the last page has come.
 */
public class TicketStatus {
    private static final HashMap<String, TicketStatus> map = new HashMap<>();

    private short pageNo = 1;
    private boolean completed = false;

    private static TicketStatus get(String status) {
        TicketStatus ticketStatus = map.get(status);
        if (ticketStatus == null) {
            ticketStatus = new TicketStatus();
            map.put(status, ticketStatus);
        }
        return ticketStatus;
    }

    public static synchronized short getPageNo(String status) {
        return get(status).pageNo;
    }

    public static synchronized boolean isCompleted(String status) {
        return get(status).completed;
    }

    /**
     * Records the page that arrived: the next request asks for the page after it.
     */
    public static synchronized void pageReceived(String status, short pageNo, boolean completed) {
        TicketStatus ticketStatus = get(status);
        ticketStatus.pageNo = (short) (pageNo + 1);
        ticketStatus.completed = completed;
    }

    public static synchronized void resetAll() {
        map.clear();
    }
}
