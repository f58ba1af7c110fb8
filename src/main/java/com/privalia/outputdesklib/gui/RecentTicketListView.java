/*
 * Drives the recent-ticket list inside a ViewSwitcher that flips between a list with a "No Ticket"
 * label and a loading view. loadRecentTickets either reuses the tickets already stored under
 * TicketLocalCategory.Recent when the last load was at most 10 seconds ago, or clears them and
 * requests page 1 through OutputDeskHandler. The request returns nothing here; updateResult is the
 * entry point that stamps the load time and rereads the database into the adapter. Reaching the
 * end of the list asks for the next page, and tapping a row opens the ticket detail screen through
 * ActivityCallback. The class is not a View; callers add the result of getLayout.
 */
package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import com.privalia.outputdesklib.common.TicketLocalCategory;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.Util;

public class RecentTicketListView
implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener
{
    private Context myContext = null;
    private ViewSwitcher viewSwitcher = null;
    private LoadingView loadingView = null;
    private FrameLayout frameLayout = null;
    private TextView txtViewNoResult = null;
    private LoadMoreListView loadMoreListView = null;
    private TicketListAdapter ticketListAdapter = null;

    /**
     * The page last requested; it starts at 1 and is reset to 1 on each fresh load.
     */
    private int pageNo = 1;
    /**
     * Zero means no load has finished yet, which forces a request in loadRecentTickets.
     */
    private long lastLoadedTime = 0;
    /**
     * Set only when page 1 was requested, so only that result stamps lastLoadedTime.
     */
    private boolean firstRequest = false;

    private ActivityCallback activityCallback = null;

    public RecentTicketListView(Context ctx) {
        myContext = ctx;
        activityCallback = (ActivityCallback)myContext;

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
        txtViewNoResult = new TextView(ctx);
        txtViewNoResult.setLayoutParams(params);
        txtViewNoResult.setText("No Ticket");
        txtViewNoResult.setTextColor(Color.GRAY);
        frameLayout.addView(txtViewNoResult);

        // frameLayout is child 0 and loadingView child 1, so showNext toggles between exactly
        // these two.
        viewSwitcher.addView(frameLayout, -1, -1);
        loadingView = new LoadingView(ctx);
        viewSwitcher.addView(loadingView, -1, -1);
    }

    public View getLayout(){
        return viewSwitcher;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row tag must be the adapter's TicketViewHolder; its ticket id goes into the intent
        // as an extra.
        TicketListAdapter.TicketViewHolder viewHolder = (TicketListAdapter.TicketViewHolder)view.getTag();

        Intent in = new Intent(myContext, Activity_TicketDetail.class);
        in.putExtra("com.privalia.outputdesklib.ticketid", viewHolder.ticket.ticket_id);
        activityCallback.deskOpen(in);
    }

    @Override
    public void onLoadMore() {
        requestMoreTickets();
    }

    public void showLoadingView(){
        // showNext runs only when the loading view is not already current, so repeated calls never
        // flip back to the list.
        if(viewSwitcher.getCurrentView() != loadingView)
            viewSwitcher.showNext();
    }

    private void showListView(){
        if(viewSwitcher.getCurrentView() != frameLayout)
            viewSwitcher.showNext();

        refresh();
        // Resets the list's load-more state so the next scroll to the end can request another
        // page.
        loadMoreListView.onLoadMoreComplete();
    }

    private void request() {
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Deleting inside the posted runnable, just before the page-1 request, clears the
                // old recent tickets before new ones are stored.
                delete();
                OutputDeskHandler.getInstance().requestRecentList(pageNo);
            }
        },0);
    }

    private void delete(){
        DatabaseAdapter.getInstance().deleteTicket(TicketLocalCategory.Recent);
    }

    public void loadRecentTickets() {
        long curtime = System.currentTimeMillis();
        // Reuse the cached list if it was loaded within the last 10 seconds
        if(lastLoadedTime != 0 && (curtime - lastLoadedTime) <= 10000L) {
            firstRequest = false;
            showListView();
        }
        else {
            firstRequest = true;
            pageNo = 1;
            showLoadingView();
            request();
        }
    }

    private void refresh() {
        Cursor cursor = DatabaseAdapter.getInstance().getAllTickets(TicketLocalCategory.Recent);
        // The label is shown only when the query returns no rows, on top of the empty list.
        if(cursor.getCount() == 0)
            txtViewNoResult.setVisibility(View.VISIBLE);
        else
            txtViewNoResult.setVisibility(View.GONE);
        ticketListAdapter.changeCursor(cursor);
    }

    private void requestMoreTickets() {
        // The page number rises before the delayed request, so successive load-more calls ask for
        // pages 2, 3 and so on.
        pageNo += 1;
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                OutputDeskHandler.getInstance().requestRecentList(pageNo);
            }
        },1000);
    }

    public void updateResult() {
        if(firstRequest) {
            // Only the page-1 result refreshes the timestamp; later pages leave the 10-second
            // window unchanged.
            lastLoadedTime = System.currentTimeMillis();
            firstRequest = false;
        }
        showListView();
    }

    public void clearList() {
        ticketListAdapter.changeCursor(null);
    }
}
