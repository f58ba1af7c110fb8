package com.privalia.outputdesklib.gui;

import android.content.Context;

import com.privalia.outputdesklib.OutputDeskHandler;

import org.json.JSONArray;

/**
 * The tags of a ticket, with adding and removing (STT / RTT). The list is refreshed by
 * setListItems when the server confirms.
 */
public class TagsView extends EditableListView {
    private final String ticketid;

    public TagsView(Context context, String ticketid) {
        super(context, "Tags", "New tag");
        this.ticketid = ticketid;
    }

    public void setJsonString(String json) {
        setItems(json);
    }

    public void setListItems(String json) {
        changeDone(json);
    }

    @Override
    protected void add(String tag) {
        JSONArray tags = new JSONArray();
        tags.put(tag);
        OutputDeskHandler.getInstance().sendTicketTag(ticketid, tags);
    }

    @Override
    protected void remove(String tag) {
        JSONArray tags = new JSONArray();
        tags.put(tag);
        OutputDeskHandler.getInstance().sendRemoveTicketTag(ticketid, tags);
    }
}
