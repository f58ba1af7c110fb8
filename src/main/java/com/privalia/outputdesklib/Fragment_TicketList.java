/*
 * Shows the locally stored tickets for one status, taken from the fragment arguments. A code-built
 * ViewSwitcher holds two pages: the list and a centered message. refresh queries the database and
 * chooses the list, a "loading" message or a "no ticket" message. It runs at start and when the
 * matching broadcast arrives. Paging goes through OutputDeskHandler after a delay, and the
 * follow-up broadcasts finish the load and refresh the list. Tapping a ticket passes a detail
 * intent to the activity.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privalia.outputdesklib.adapter.TicketListAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.common.TicketLocalCategory;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.gui.LoadMoreListView;
import com.privalia.srimaxutility.Util;

public class Fragment_TicketList extends Fragment implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener
{
    /**
     * These ids are assigned to the two refresh layouts so that showInfo and showlist can tell
     * which page is current by comparing ids.
     */
    private final int id_swiprefreshlayout1 = R.id.util_id_2, id_swiprefreshlayout2 = R.id.util_id_3;
    private Activity activity = null;
    private OutputDesk outputDesk = null;
    private DatabaseAdapter dbAdapter = null;

    private LoadMoreListView listView = null;
    private ActivityCallback activityCallback = null;
    private SwipeRefreshLayout swipeRefreshLayout = null, swipeRefreshLayout2 = null;

    private TicketListAdapter ticketListAdapter = null;
    private ViewSwitcher switcher = null;
    private TextView txtview_info = null;

    private String txtNoTicket = null, txtLoading = null;

    /**
     * Maps three broadcast actions: refresh the list, finish the load-more spinner, and handle a
     * finished ticket-list fetch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals("desk_refresh_tikcetlist")) {
                refresh();
            } else if (action.equals("desk_ticket_loadcompleted")) {
                loadCompleted();
            } else if (action.equals("desk_ticket_gtldone")) {
                getTicketListDone();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dbAdapter = DatabaseAdapter.getInstance();
        // The hosting activity must implement ActivityCallback, or this cast throws
        // ClassCastException.
        activityCallback = (ActivityCallback)activity;
        outputDesk = OutputDesk.getInstance();

        Resources resources = getResources();
        txtNoTicket = resources.getString(R.string.desk_no_ticket);
        txtLoading = resources.getString(R.string.desk_loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list page is added first and the message page second. The show methods rely on
        // showNext toggling between exactly these two children.
        switcher = new ViewSwitcher(activity);

        swipeRefreshLayout = new SwipeRefreshLayout(activity);
        swipeRefreshLayout.setId(id_swiprefreshlayout1);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.WHITE, Color.BLUE);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than held until new data arrives.
                swipeRefreshLayout.setRefreshing(false);
                OutputDeskHandler.getInstance().refresh(false);
            }
        });

        listView = new LoadMoreListView(activity);
        listView.setOnLoadMoreListener(this);
        ticketListAdapter = new TicketListAdapter(activity);
        listView.setAdapter(ticketListAdapter);
        listView.setOnItemClickListener(this);
        swipeRefreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        switcher.addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The message page is also wrapped in a refresh layout, so an empty or loading screen can
        // still be pulled to refresh.
        swipeRefreshLayout2 = new SwipeRefreshLayout(activity);
        swipeRefreshLayout2.setId(id_swiprefreshlayout2);
        swipeRefreshLayout2.setColorSchemeColors(Color.RED, Color.WHITE, Color.BLUE);
        swipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.v("FragmentTicketList","Refresh ");
                swipeRefreshLayout2.setRefreshing(false);
                OutputDeskHandler.getInstance().refresh(false);
            }
        });

        txtview_info = new TextView(activity);
        txtview_info.setTextColor(Color.GRAY);
        txtview_info.setGravity(Gravity.CENTER);
        swipeRefreshLayout2.addView(txtview_info, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        switcher.addView(swipeRefreshLayout2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("desk_refresh_tikcetlist");
        intentFilter.addAction("desk_ticket_loadcompleted");
        intentFilter.addAction("desk_ticket_gtldone");
        Util.registerMyReceiver(activity, receiver, intentFilter);
        return switcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void fillData() {
        refresh();
    }

    /**
     * Asks for more tickets while fewer than 8 rows are loaded. For example, 5 rows triggers
     * onLoadMore and returns true, while 8 rows returns false. It needs the adapter to already
     * hold a cursor.
     */
    private boolean loadMoreIfPossible() {
        if (ticketListAdapter.getCursor().getCount() < 8) {
            Log.v("Fragment_TicketList","Resume status " + getArguments().getString(Ticket.C_STATUS));
            onLoadMore();
            return true;
        }
        return false;
    }

    /**
     * Non-operators viewing status "C" get every ticket whose status is not "O" and whose local
     * category is None. Every other case filters by status alone. When no rows come back, the "no
     * ticket" text appears only once the desk status is TicketsLoaded and getStatusCount reports
     * 0; otherwise "loading" is shown. The method returns the row count.
     */
    private int refresh() {
        String status = getArguments().getString(Ticket.C_STATUS);
        Cursor cursor = null;
        if (!outputDesk.isOperator()) {
            if (status.equals("C")) {
                cursor = dbAdapter.getAllTickets(Ticket.C_STATUS + " != ? and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                        new String[]{"O", "" + TicketLocalCategory.None.ordinal()});
            } else {
                cursor = dbAdapter.getAllTickets(status);
            }
        } else {
            cursor = dbAdapter.getAllTickets(status);
        }
        ticketListAdapter.changeCursor(cursor);
        ticketListAdapter.notifyDataSetChanged();
        if (cursor.getCount() == 0) {
            if (OutputDesk.deskStatus == DeskLogin.Status.TicketsLoaded)
            {
                if (outputDesk.getStatusCount(status) == 0) {
                    showInfo(txtNoTicket);
                } else {
                    showInfo(txtLoading);
                }
            } else {
                showInfo(txtLoading);
            }
        } else {
            showlist();
        }
        return cursor.getCount();
    }

    private void loadCompleted() {
        listView.onLoadMoreComplete();
    }

    /**
     * refresh runs first so that the row count checked in loadMoreIfPossible includes the newly
     * fetched tickets.
     */
    private void getTicketListDone() {
        refresh();
        loadMoreIfPossible();
    }

    private void showInfo(String txt) {
        txtview_info.setText(txt);
        if (id_swiprefreshlayout2 != switcher.getCurrentView().getId()) {
            switcher.showNext();
        }
    }

    private void showlist() {
        if (id_swiprefreshlayout1 != switcher.getCurrentView().getId()) {
            switcher.showNext();
        }
    }

    /**
     * The status is read when the call happens, and the request is posted to run 1000 ms later.
     * Operators ask for more primary tickets; everyone else asks for contact-login tickets.
     */
    @Override
    public void onLoadMore() {
        final String status = getArguments().getString(Ticket.C_STATUS);
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (outputDesk.isOperator())
                    OutputDeskHandler.getInstance().requestMorePrimaryTicket(status);
                else
                    OutputDeskHandler.getInstance().requestContactLoginTickets(status);
            }
        }, 1000);
    }

    /**
     * Depends on each row's tag being the adapter's TicketViewHolder. The activity decides how to
     * open the detail intent that carries the ticket id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TicketListAdapter.TicketViewHolder holder = (TicketListAdapter.TicketViewHolder) view.getTag();
        Intent intent = new Intent(activity, Activity_TicketDetail.class);
        intent.putExtra("com.privalia.outputdesklib.ticketid", holder.ticket.ticket_id);
        activityCallback.deskOpen(intent);
    }
}
