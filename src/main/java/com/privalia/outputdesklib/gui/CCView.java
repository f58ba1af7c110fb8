package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.util.Patterns;

import com.privalia.outputdesklib.OutputDeskHandler;

import java.util.ArrayList;

/**
 * The followers (CC addresses) of a ticket. Each change sends the whole new list (SAVFOL); setCCS
 * shows the list the server saved.
 */
public class CCView extends EditableListView {
    private final String ticketid;
    private ArrayList<String> pending;
    private int inFlight;

    public CCView(Context context, String ticketid) {
        super(context, "Followers", "Email address");
        this.ticketid = ticketid;
    }

    public void setCCS(String json) {
        if (inFlight > 0 && --inFlight == 0) pending = null;
        changeDone(json);
    }

    @Override
    protected String validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() ? null : "Not a valid email address";
    }

    @Override
    protected void add(String email) {
        ArrayList<String> followers = pendingItems();
        followers.add(email);
        OutputDeskHandler.getInstance().sendCC(ticketid, toJsonArray(followers));
    }

    @Override
    protected void remove(String email) {
        ArrayList<String> followers = pendingItems();
        followers.remove(email);
        OutputDeskHandler.getInstance().sendCC(ticketid, toJsonArray(followers));
    }

    private ArrayList<String> pendingItems() {
        if (pending == null) pending = new ArrayList<>(getItems());
        inFlight++;
        return pending;
    }
}
