package com.privalia.outputdesklib.gui;

import android.content.Context;

import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.database.models.Ticket;

/**
 * The tags of a ticket's contact (SCT / RCT). The requests wait for the server's answer, so they
 * run on a thread of their own; the ticket holds the result.
 */
public class ContactTagsView extends EditableListView {
    private final Ticket ticket;

    public ContactTagsView(Context context, Ticket ticket) {
        super(context, "Contact Tags", "New tag");
        this.ticket = ticket;
    }

    public void setContent(String json) {
        setItems(json);
    }

    @Override
    protected void add(final String tag) {
        new Thread() {
            @Override
            public void run() {
                OutputDeskHandler.getInstance().sendSaveContactTag(ticket, tag);
                showResult();
            }
        }.start();
    }

    @Override
    protected void remove(final String tag) {
        new Thread() {
            @Override
            public void run() {
                OutputDeskHandler.getInstance().sendRemoveContactTag(ticket, tag);
                showResult();
            }
        }.start();
    }

    private void showResult() {
        post(new Runnable() {
            @Override
            public void run() {
                changeDone(ticket.contacttags);
            }
        });
    }
}
