package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.privalia.outputdesklib.adapter.ViewPagerAdapter;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.outputdesklib.callback.ViewPagerCallback;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.gui.MyDrawerLayout;
import com.privalia.outputdesklib.gui.NetworkStatusView;
import com.privalia.outputdesklib.gui.RecentTicketListView;
import com.privalia.outputdesklib.gui.SecondaryTicketListView;
import com.privalia.outputdesklib.gui.SecondaryView;
import com.privalia.outputdesklib.model.Department;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;

import viewpager.PagerSlidingTabStrip;

/**
 * The ticket area of the desk: the queues in a pager (Open / Progress / Pending for operators,
 * Open / Closed for contacts) with their counts, and a drawer with the other lists (recent,
 * closed, spam, trash), settings and sign-out. The toolbar offers search, the department filter
 * and refresh.
 */
public class Fragment_Desk extends Fragment implements FragmentCallback, ViewPagerCallback, Toolbar.OnMenuItemClickListener,
        AdapterView.OnItemClickListener {
    private static final String[] OPERATOR_TITLES = {"Open", "Progress", "Pending"};
    private static final String[] OPERATOR_STATUS = {Ticket.TicketStatus.OPEN, Ticket.TicketStatus.PROGRESS, Ticket.TicketStatus.PENDING};
    private static final String[] CONTACT_TITLES = {"Open", "Closed"};

    private static final String ENTRY_TICKETS = "Tickets";
    private static final String ENTRY_RECENT = "Recent";
    private static final String ENTRY_CLOSED = "Closed";
    private static final String ENTRY_SPAM = "Spam";
    private static final String ENTRY_TRASH = "Trash";
    private static final String ENTRY_SETTINGS = "Settings";
    private static final String ENTRY_SIGNOUT = "Sign out";

    private Activity activity = null;
    private OutputDesk outputDesk = null;
    private ActivityCallback activityCallback = null;
    private boolean operator = true;

    private MyDrawerLayout drawerLayout = null;
    private ListView drawerList = null;
    private Toolbar toolbar = null;
    private MenuItem item_search = null, item_filter = null, item_refresh = null, item_drawer = null;
    private NetworkStatusView networkStatusView = null;
    private PagerSlidingTabStrip tabStrip = null;
    private ViewPager viewPager = null;
    private ViewPagerAdapter viewPagerAdapter = null;

    private LinearLayout secondaryLayout = null;
    private TextView txtview_secondarytitle = null;
    private EditText editText_search = null;
    private FrameLayout secondaryContent = null;
    private SecondaryTicketListView secondaryTicketListView = null;
    private RecentTicketListView recentTicketListView = null;
    private SecondaryView searchView = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "desk_ticket_count":
                    tabStrip.notifyDataSetChanged();
                    break;
                case "desk_broadcast_networkstatus":
                    outputDesk.updateNetworkState(networkStatusView);
                    // A contact sign-in has other queues than the operator's.
                    if (operator != outputDesk.isOperator())
                        setupPager();
                    break;
                case "desk_broadcast_search_result":
                    if (searchView != null)
                        searchView.updateResult(intent.getBooleanExtra("com.privalia.outputdesklib.resultfound", false));
                    break;
                case "desk_broadcast_recent_tickets":
                    if (recentTicketListView != null)
                        recentTicketListView.updateResult();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        outputDesk = OutputDesk.getInstance();
        activityCallback = (ActivityCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerLayout = new MyDrawerLayout(activity);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar = (Toolbar) inflater.inflate(R.layout.layout_toolbar, content, false);
        toolbar.setTitle(outputDesk.getTitle_text());
        item_drawer = toolbar.getMenu().add("Menu");
        item_search = toolbar.getMenu().add("Search");
        item_filter = toolbar.getMenu().add("Department");
        item_refresh = toolbar.getMenu().add("Refresh");
        toolbar.setOnMenuItemClickListener(this);
        content.addView(toolbar);

        networkStatusView = new NetworkStatusView(activity);
        content.addView(networkStatusView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout body = new FrameLayout(activity);
        content.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout pagerLayout = new LinearLayout(activity);
        pagerLayout.setOrientation(LinearLayout.VERTICAL);
        tabStrip = new PagerSlidingTabStrip(activity);
        tabStrip.setShouldExpand(true);
        pagerLayout.addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.value_util_45));
        viewPager = new ViewPager(activity);
        viewPager.setId(Util.getViewId());
        pagerLayout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(pagerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initializeSecondaryLayout();
        body.addView(secondaryLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        drawerList = new ListView(activity);
        drawerList.setBackgroundColor(ContextCompat.getColor(activity, R.color.desk_color_dialogbg));
        drawerList.setOnItemClickListener(this);
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams((int) getResources().getDimension(R.dimen.desk_sideview_width),
                ViewGroup.LayoutParams.MATCH_PARENT);
        drawerParams.gravity = Gravity.START;
        drawerLayout.addView(drawerList, drawerParams);

        setupPager();

        IntentFilter filter = new IntentFilter();
        filter.addAction("desk_ticket_count");
        filter.addAction("desk_broadcast_networkstatus");
        filter.addAction("desk_broadcast_search_result");
        filter.addAction("desk_broadcast_recent_tickets");
        Util.registerMyReceiver(activity, receiver, filter);
        return drawerLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        outputDesk.updateNetworkState(networkStatusView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (secondaryTicketListView != null)
            secondaryTicketListView.deInitialize();
    }

    private void initializeSecondaryLayout() {
        int padding = (int) getResources().getDimension(R.dimen.value_util_8);
        secondaryLayout = new LinearLayout(activity);
        secondaryLayout.setOrientation(LinearLayout.VERTICAL);
        secondaryLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.desk_color_ticketdetail));
        secondaryLayout.setVisibility(View.GONE);
        // Keeps taps from reaching the pager underneath.
        secondaryLayout.setClickable(true);

        txtview_secondarytitle = new TextView(activity);
        txtview_secondarytitle.setPadding(padding, padding, padding, padding);
        txtview_secondarytitle.setTextColor(ContextCompat.getColor(activity, R.color.util_textReadableColor));
        secondaryLayout.addView(txtview_secondarytitle);

        editText_search = new EditText(activity);
        editText_search.setHint("Search tickets");
        editText_search.setSingleLine(true);
        editText_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString().trim());
                return true;
            }
        });
        secondaryLayout.addView(editText_search);

        secondaryContent = new FrameLayout(activity);
        secondaryLayout.addView(secondaryContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Builds the queues and the drawer for the current kind of sign-in.
     */
    private void setupPager() {
        operator = outputDesk.isOperator();
        if (viewPagerAdapter != null) {
            // The queue pages of the other kind of sign-in must not be reused: they are removed
            // and the pager gets a new id, which the page tags contain.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : getChildFragmentManager().getFragments())
                transaction.remove(fragment);
            transaction.commitNowAllowingStateLoss();
            viewPager.setId(Util.getViewId());
        }
        viewPagerAdapter = new ViewPagerAdapter(activity, getChildFragmentManager(), operator);
        viewPagerAdapter.setViewPagerCallback(this);
        viewPager.setAdapter(viewPagerAdapter);
        tabStrip.setViewPager(viewPager);

        ArrayList<String> entries = new ArrayList<>();
        entries.add(ENTRY_TICKETS);
        if (operator) {
            entries.add(ENTRY_RECENT);
            entries.add(ENTRY_CLOSED);
            entries.add(ENTRY_SPAM);
            entries.add(ENTRY_TRASH);
        }
        entries.add(ENTRY_SETTINGS);
        entries.add(ENTRY_SIGNOUT);
        drawerList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, entries));
        item_filter.setVisible(operator);
        item_search.setVisible(operator);
    }

    @Override
    public String getTitle(int position) {
        if (!operator)
            return CONTACT_TITLES[position];
        int count = outputDesk.getStatusCount(OPERATOR_STATUS[position]);
        return count > 0 ? OPERATOR_TITLES[position] + " (" + count + ")" : OPERATOR_TITLES[position];
    }

    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
            return false;
        }
        if (secondaryLayout.getVisibility() == View.VISIBLE) {
            hideSecondary();
            return false;
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item == item_drawer) {
            if (drawerLayout.isDrawerOpen(drawerList))
                drawerLayout.closeDrawer(drawerList);
            else
                drawerLayout.openDrawer(drawerList);
        } else if (item == item_search) {
            showSearch();
        } else if (item == item_filter) {
            showDepartmentFilter();
        } else if (item == item_refresh) {
            OutputDeskHandler.getInstance().refresh(true);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawer(drawerList);
        String entry = (String) parent.getItemAtPosition(position);
        switch (entry) {
            case ENTRY_TICKETS:
                hideSecondary();
                break;
            case ENTRY_RECENT:
                showRecent();
                break;
            case ENTRY_CLOSED:
                showStatus(Ticket.TicketStatus.CLOSED);
                break;
            case ENTRY_SPAM:
                showStatus(Ticket.TicketStatus.SPAM);
                break;
            case ENTRY_TRASH:
                showStatus(Ticket.TicketStatus.TRASH);
                break;
            case ENTRY_SETTINGS:
                activityCallback.deskOpen(new Intent(activity, Activity_Desk_Settings.class));
                break;
            case ENTRY_SIGNOUT:
                ActivityUtil.showConfirmationDialog(activity, "Sign out of the desk?", null, "Sign out", "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideSecondary();
                                outputDesk.shutdownDesk(true);
                                outputDesk.sendBroadCast("desk_broadcast_showlogin");
                            }
                        });
                break;
        }
    }

    /**
     * Puts one list over the queues. search shows the search field above it.
     */
    private void showSecondary(String title, View layout, boolean search) {
        hideSecondary();
        txtview_secondarytitle.setText(title);
        editText_search.setVisibility(search ? View.VISIBLE : View.GONE);
        secondaryContent.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        secondaryLayout.setVisibility(View.VISIBLE);
    }

    private void hideSecondary() {
        secondaryLayout.setVisibility(View.GONE);
        secondaryContent.removeAllViews();
        if (secondaryTicketListView != null) {
            secondaryTicketListView.deInitialize();
            secondaryTicketListView = null;
        }
        recentTicketListView = null;
        searchView = null;
        ActivityUtil.hideKeyboard(activity);
    }

    private void showStatus(String status) {
        SecondaryTicketListView view = new SecondaryTicketListView(activity);
        showSecondary(Ticket.getStatusString(status), view.getLayout(), false);
        secondaryTicketListView = view;
        view.setStatus(status);
    }

    private void showRecent() {
        RecentTicketListView view = new RecentTicketListView(activity);
        showSecondary(ENTRY_RECENT, view.getLayout(), false);
        recentTicketListView = view;
        view.loadRecentTickets();
    }

    private void showSearch() {
        SecondaryView view = new SecondaryView(activity);
        showSecondary("Search", view.getLayout(), true);
        searchView = view;
        editText_search.setText("");
        editText_search.requestFocus();
    }

    private void search(String text) {
        if (searchView == null || text.isEmpty())
            return;
        ActivityUtil.hideKeyboard(activity);
        searchView.setSearch(text);
        searchView.showLoadingView();
        searchView.requestSearch();
    }

    /**
     * The chosen department narrows the queues and counts, which are then loaded again.
     */
    private void showDepartmentFilter() {
        final ArrayList<String> names = Department.getAllDepartmentName();
        String current = outputDesk.getFilter();
        int checked = current.isEmpty() ? 0 : names.indexOf(current);
        String[] items = names.toArray(new String[0]);
        // The first entry means no filter here.
        items[0] = "All Departments";
        new AlertDialog.Builder(ActivityUtil.getDialogThemeWrapper(activity))
                .setTitle("Department")
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        outputDesk.saveFilter(which == 0 ? "" : names.get(which));
                        OutputDeskHandler.getInstance().refresh(true);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
