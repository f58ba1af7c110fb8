/*
 * Builds a side panel that lists the other tickets from the same contact and pages them in from
 * the server. fillData binds a ticket and looks up its paging state in a static map keyed by
 * ticket id, so every instance shares that state. toggleDrawer and onLoadMore either show local
 * rows or start a request. The broadcast receiver reacts to the reply, reloads the list and
 * updates the paging state. Call fillData before toggleDrawer or onLoadMore, and call deInitialize
 * to unregister the receiver.
 */
package com.privalia.outputdesklib.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.adapter.ContactTicketListAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.model.ContactTicket;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactTicketList implements LoadMoreListView.OnLoadMoreListener {
    /**
     * Keyed by ticket id, so reopening the same ticket resumes from its saved page number and
     * completed flag; being static, it outlives each panel instance.
     */
    private static HashMap<String,ContactTicketInfo> contactInfoHashMap = new HashMap<>();

    private Context myContext = null;
    private ContactTicketInfo contactTicketInfo = null;
    private short layoutwidth = 0;
    private Handler handler = null;
    private LinearLayout linearLayout = null;
    private LinearLayout.LayoutParams params = null;
    private TextView  txtview_name = null;
    private TextView txtview_detail = null;
    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView= null;
    private FrameLayout contentview = null;
    private TextView txtview_nocontent = null;
    private LoadMoreListView listView = null;
    private ContactTicketListAdapter adapter = null;

    private Ticket ticket = null;

    /**
     * Registered in the constructor for the single action "desk_contactticketlist_received"; only
     * replies whose ticket id extra matches the bound ticket are handled, so replies for other
     * tickets are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "desk_contactticketlist_received": {
                    String tid = intent.getStringExtra("com.privalia.outputdesklib.ticketid");
                    if(tid != null && tid.equals(ticket.ticket_id)) {
                        // The list is reloaded before completed() runs, so the adapter count that
                        // completed() compares against 20 already includes the rows just received.
                        refreshList();
                        completed(intent.getBooleanExtra("com.privalia.outputdesklib.gui.contactticket", false));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Drops the paging state of every ticket at once; panels bound later start again from page 1
     * with completed false.
     */
    public static void clearContactInfo(){
        contactInfoHashMap.clear();
    }

    /**
     * Inflates the side view, wires the load-more list to a fresh adapter and registers the
     * receiver; the receiver stays registered until deInitialize is called.
     */
    public ContactTicketList(Context context) {
        myContext = context;

        Resources resources = context.getResources();
        layoutwidth = (short) resources.getDimension(R.dimen.desk_sideview_width);
        handler = new Handler();
        LayoutInflater inflater = LayoutInflater.from(context);
        linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_desk_detail_sideview, null);
        txtview_name = linearLayout.findViewById(R.id.layout_desk_detail_sideview_txtname);
        txtview_detail = linearLayout.findViewById(R.id.layout_desk_detail_sideview_txtdetail);
        viewSwitcher = linearLayout.findViewById(R.id.layout_desk_detail_sideview_switcher);
        loadingView = linearLayout.findViewById(R.id.layout_desk_detail_sideview_loadingview);
        contentview = linearLayout.findViewById(R.id.layout_desk_detail_sideview_contentview);
        listView = linearLayout.findViewById(R.id.layout_desk_detail_sideview_listview);
        listView.setOnLoadMoreListener(this);
        txtview_nocontent = linearLayout.findViewById(R.id.layout_desk_detail_sideview_nocontent);
        txtview_nocontent.setText("No Content");
        adapter = new ContactTicketListAdapter(context);
        listView.setAdapter(adapter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("desk_contactticketlist_received");
        Util.registerMyReceiver(myContext, receiver, intentFilter);
    }

    /**
     * Exceptions are swallowed so a second call, or a call when registration did not happen, does
     * nothing instead of throwing.
     */
    public void deInitialize(){
        try {
            myContext.unregisterReceiver(receiver);
        } catch (Exception e){}
    }

    public View getLayout() {
        return linearLayout;
    }

    /**
     * When the server has already signalled the end, only the local rows are shown. Otherwise
     * local rows are shown if any exist, and the loading view plus a request are used only when
     * there are none.
     */
    public void toggleDrawer() {
        if(contactTicketInfo.completed) {
            refreshList();
        } else {
            ArrayList<ContactTicket> list = ContactTicket.getListAsNew(ticket.ticket_id);
            if(list.size() != 0) {
                refreshList();
            } else {
                showLoadingView();
                request();
            }
        }
    }

    /**
     * Must run before toggleDrawer, onLoadMore or any broadcast, since they all dereference ticket
     * and contactTicketInfo.
     */
    public void fillData(Ticket ticket) {
        this.ticket = ticket;
        txtview_name.setText(this.ticket.from_name);
        txtview_detail.setText(this.ticket.from_email);
        contactTicketInfo = contactInfoHashMap.get(this.ticket.ticket_id);
        if(contactTicketInfo == null) {
            contactTicketInfo = new ContactTicketInfo();
            contactInfoHashMap.put(this.ticket.ticket_id, contactTicketInfo);
        }
    }

    /**
     * The switcher flips between its two children with showNext, so the current-view check keeps a
     * second call from flipping back to the loading view.
     */
    private void showContentView(){
        if(viewSwitcher.getCurrentView() != contentview){
            viewSwitcher.showNext();
        }
    }

    private void showLoadingView() {
        if(viewSwitcher.getCurrentView() != loadingView) {
            viewSwitcher.showNext();
        }
    }

    /**
     * Always reloads the whole list from ContactTicket.getListAsNew rather than appending, and
     * swaps in the no-content text when that list is empty.
     */
    private void refreshList(){
        showContentView();
        ArrayList<ContactTicket> list = ContactTicket.getListAsNew(ticket.ticket_id);
        adapter.setCollections(list);
        if(list.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            txtview_nocontent.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            txtview_nocontent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        // Nothing more to fetch, but the list still waits for onLoadMoreComplete; posting it 200
        // ms later lets the load-more footer appear and then close.
        if(contactTicketInfo.completed){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    listView.onLoadMoreComplete();
                }
            };
            handler.postDelayed(runnable, 200);
        } else {
            request();
        }
    }

    /**
     * A response that is not final advances the page and, while fewer than 20 rows are loaded,
     * asks for the next page right away. For example, page 1 yields 8 rows, so pageno becomes 2
     * and, because 8 < 20, page 2 is requested.
     */
    private void completed(boolean completed){
        contactTicketInfo.completed = completed;
        if(!completed){
            contactTicketInfo.pageno += 1;
            if(adapter.getCount() < 20){
                request();
            }
        }
        listView.onLoadMoreComplete();
    }

    private void request() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // pageno is read when the runnable runs, not when it is posted, so an increment
                // made in between is picked up.
                OutputDeskHandler.getInstance().requestContactTicketList(ticket.ticket_id, ticket.from_id, contactTicketInfo.pageno);
            }
        };
        Util.postRunnable(runnable, 200);
    }

    /**
     * Per-ticket paging state: pageno starts at 1 and grows by one per non-final response, and
     * completed holds the last flag carried by the broadcast.
     */
    private class ContactTicketInfo {
        private long lastRequestTime;
        private int pageno = 1;
        private boolean completed;
    }

}
