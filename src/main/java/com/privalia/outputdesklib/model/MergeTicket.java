package com.privalia.outputdesklib.model;

import com.privalia.outputdesklib.database.models.Model;

import org.json.JSONObject;

/**
 * A ticket of the same contact that the open ticket can be merged with (one entry of a GMTL
 * reply).
 */
public class MergeTicket {
    public String mergeTicketid = "";
    public int ticketCode;
    public String subject = "";
    public String status = "";

    public MergeTicket(JSONObject object) {
        mergeTicketid = Model.getString(object, Model.jsonkey__id);
        ticketCode = object.optInt("ticket_code");
        subject = Model.getString(object, "subject");
        status = Model.getString(object, "status");
    }
}
