/*
 * Shows the tickets of one status at a time. setStatus picks the status and either reuses the
 * stored list or clears it and requests page 0 through OutputDeskHandler. Results arrive as a
 * "desk_broadcast_more_tickets" broadcast, and the receiver passes them to updateResult only when
 * its status matches the current one. updateResult stamps the load time on a first request,
 * redraws from the database and advances the page number unless the broadcast flags no more
 * tickets. Load times and page numbers are static per status, so all instances share them;
 * deInitialize must be called to drop the receiver registered in the constructor.
 */
package com.privalia.outputdesklib.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privalia.outputdesklib.Activity_TicketDetail;
import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.adapter.TicketListAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.Util;

import java.util.HashMap;

public class SecondaryTicketListView
implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener
{
    /**
     * Load time per status string and page number per status int value, seeded with zero for three
     * statuses. setStatus unboxes the stored Long, so it expects one of the statuses seeded here.
     */
    private static HashMap<String, Long> statuslastTime = new HashMap<>();
    private static SparseIntArray arrayPagno = new SparseIntArray();

    static {
        statuslastTime.put("C", Long.valueOf(0));
        statuslastTime.put("S", Long.valueOf(0));
        statuslastTime.put("T", Long.valueOf(0));

        arrayPagno.put((int)'C', 0);
        arrayPagno.put((int)'S', 0);
        arrayPagno.put((int)'T', 0);
    }

    private Context myContext = null;
    private ActivityCallback activityCallback = null;

    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView = null;
    private FrameLayout frameLayout = null;
    private TextView txtview_noresult = null;
    private LoadMoreListView loadMoreListView = null;
    private TicketListAdapter ticketListAdapter = null;
    private Handler handler = null;

    private String status =  null;
    private boolean firstRequest = false;
    /**
     * True after a broadcast said no more tickets; onLoadMore then only closes the load-more
     * indicator instead of requesting.
     */
    private boolean completed = false;

    /**
     * Mirrors the arrayPagno entry for the current status; setPageno keeps the two in step.
     */
    private int pageno = 0;

    public SecondaryTicketListView(Context ctx) {
        myContext = ctx;
        activityCallback = (ActivityCallback)myContext;
        // Bound to the Looper of the constructing thread and used only for the delayed load-more
        // completion.
        handler = new Handler();

        viewSwitcher = new ViewSwitcher(myContext);

        frameLayout = new FrameLayout(ctx);
        loadMoreListView = new LoadMoreListView(ctx);
        loadMoreListView.setOnItemClickListener(this);
        loadMoreListView.setOnLoadMoreListener(this);
        ticketListAdapter = new TicketListAdapter(ctx);
        loadMoreListView.setAdapter(ticketListAdapter);

        frameLayout.addView(loadMoreListView, -1, -1);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER;
        txtview_noresult = new TextView(ctx);
        txtview_noresult.setLayoutParams(params);
        txtview_noresult.setText("No Ticket");
        txtview_noresult.setTextColor(Color.GRAY);
        frameLayout.addView(txtview_noresult);

        viewSwitcher.addView(frameLayout, -1, -1);
        loadingView = new LoadingView(ctx);
        viewSwitcher.addView(loadingView, -1, -1);

        //------------------------------------------------------------------
        //Register to receive message about tickets request
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("desk_broadcast_more_tickets");
        // The receiver field is initialised before this constructor body runs, so it is non-null
        // when registered.
        Util.registerMyReceiver(myContext, receiver, intentFilter);
    }

    public void deInitialize() {
        // Any exception from unregistering, such as a second call, is swallowed, so repeated calls
        // have no visible effect.
        try{ myContext.unregisterReceiver(receiver); } catch (Exception e) {}
    }

    public View getLayout(){
        return viewSwitcher;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TicketListAdapter.TicketViewHolder viewHolder = (TicketListAdapter.TicketViewHolder)view.getTag();

        Intent in = new Intent(myContext, Activity_TicketDetail.class);
        in.putExtra("com.privalia.outputdesklib.ticketid", viewHolder.ticket.ticket_id);
        activityCallback.deskOpen(in);
    }

    @Override
    public void onLoadMore() {
        if(SecondaryTicketListView.this.completed) {
            // With nothing left to load, the indicator is cleared after a second so the list does
            // not keep asking.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMoreListView.onLoadMoreComplete();
                }
            }, 1000);
        }
        else
            requestMoreTickets();
    }

    public void setStatus(String status) {
        this.status = status;

        long curtime = System.currentTimeMillis();
        // If the last load was at 50000 ms and now is 58000, the gap of 8000 is within 10000 and
        // the stored rows are reused.
        long lasttime = statuslastTime.get(this.status);
        // Restoring the shared page number lets a reused list continue loading more from the page
        // where it stopped.
        pageno = arrayPagno.get(Ticket.getStatusIntValue(this.status));

        // Reuse the cached list if it was loaded within the last 10 seconds
        if(lasttime != 0 && ((curtime - lasttime) <= 10000L)) {
            firstRequest = false;
            // Reset so that a reused list may request further pages even if an earlier load ended
            // with no more tickets.
            completed = false;
            showListView();
        }
        else {
            firstRequest = true;
            // A fresh load restarts at page 0 and records that page for this status.
            setPageno(0);
            request();
        }
    }

    private void setPageno(int n) {
        pageno = n;
        arrayPagno.put(Ticket.getStatusIntValue(status), pageno);
    }

    private void request() {
        showLoadingView();

        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Rows for this status are deleted just before the page-0 request so old tickets
                // do not mix with the new result.
                DatabaseAdapter.getInstance().deleteTicket(status);
                OutputDeskHandler.getInstance().requestMoreTicketWithPageNo(status, pageno);
            }
        },0);
    }

    private void requestMoreTickets() {
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Asks for the current pageno, which updateResult already advanced: page 0 loads
                // first, its result moves pageno to 1, and the next scroll to the end requests
                // page 1.
                OutputDeskHandler.getInstance().requestMoreTicketWithPageNo(status, pageno);
            }
        },1000);
    }

    public void showLoadingView(){
        if(viewSwitcher.getCurrentView() != loadingView)
            viewSwitcher.showNext();
    }

    public void updateResult(boolean completed){
        this.completed = completed;
        // Only a fresh load stamps the time, so loading more pages does not extend the 10-second
        // reuse window.
        if (firstRequest)
            statuslastTime.put(status, Long.valueOf(System.currentTimeMillis()));

        showListView();

        // The inline assignment and setPageno together raise the page by one and store it for this
        // status.
        if(this.completed == false)
            setPageno(pageno = pageno + 1);
    }

    public void clearList() {
        ticketListAdapter.changeCursor(null);
    }

    private void showListView(){
        if(viewSwitcher.getCurrentView() != frameLayout)
            viewSwitcher.showNext();

        refresh();
        loadMoreListView.onLoadMoreComplete();
    }

    private void refresh(){
        Cursor cursor = DatabaseAdapter.getInstance().getAllTickets(status);
        if(cursor.getCount() == 0)
            txtview_noresult.setVisibility(View.VISIBLE);
        else
            txtview_noresult.setVisibility(View.GONE);
        ticketListAdapter.changeCursor(cursor);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Receiver
    //-----------------------------------------------------------------------------------------------------------------
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Holds the action of the latest broadcast; it is read only inside onReceive.
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "desk_broadcast_more_tickets": {
                    final String status = intent.getStringExtra("com.privalia.outputdesklib.ticketstatus");
                    // Broadcasts for any status other than the one currently shown are ignored.
                    if(status != null && status.equals(SecondaryTicketListView.this.status)){
                        // A missing extra counts as more tickets available, so paging continues.
                        boolean completed = intent.getBooleanExtra("com.privalia.outputdesklib.nomoretickets", false);
                        updateResult(completed);
                    }
                    break;
                }
            }
        }
    };
}
