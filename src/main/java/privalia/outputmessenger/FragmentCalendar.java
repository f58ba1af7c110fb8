/*
 * Shows a calendar with two ViewPagers, one paged by day and one by week; only one is visible at a
 * time, and the last choice is saved in a preference and restored in onActivityCreated. The
 * toolbar menu can start a new event, jump to today, switch views, toggle tasks, and open leave
 * approval or leave origination. Tapping the toolbar loads room names on a background task and
 * lets the user pick the name shown as the subtitle. Drawer check boxes save filters straight to
 * preferences, and one refresh broadcast is sent when the drawer closes. A broadcast receiver
 * moves the visible pager on request.
 */
package privalia.outputmessenger;

import adapters.CalendarPagerAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.outputtaskkotlinlib.Activity_TaskEdit;
import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingAlertView;

import database.DataBaseAdapter;

import dataprovider.DataProvider;

import general.BroadCastUtil;
import general.CalendarViewType;
import general.EventValidation;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import leave.LeaveSettingsHandler;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

import viewholder.DrawerHeaderHolder;

/**
 * Implements FragmentCallback so the hosting activity can pass key presses through fragmentKeyDown
 * before it does its own handling.
 */
public class FragmentCalendar extends Fragment implements FragmentCallback
{
    private MyApplication myApplication = null;
    private Activity myActivity = null;
    private LayoutInflater inflater = null;
    private Resources myResources = null;
    private CoordinatorLayout coordinatorLayout = null;
    private Toolbar toolbar = null;
    private ViewPager viewPagerDay;
    private ViewPager viewPagerWeek = null;
    private CalendarPagerAdapter calendarPagerAdapter = null;
    private DataBaseAdapter dbAdapter = null;
    /**
     * Tracks which pager is visible. It is set only by showDayCalendar and showWeekCalendar, and
     * showToday reads it to choose the pager.
     */
    private CalendarView calendarView = CalendarView.Day;
    /**
     * Filled on a background thread by AsyncLoadProject; roomNames is then read on the main thread
     * by the project picker dialog.
     */
    private Map<String, String> mapRooms = null;
    private String selectedName;
    private String[] roomNames;
    /**
     * Set by every filter change and cleared when the drawer closes. Several changes made while
     * the drawer is open therefore produce a single refresh broadcast.
     */
    private boolean filterModified = false;
    private DrawerLayout drawerLayout = null;
    private MenuItem menuItemTask = null;
    private TextView txtViewDrawerHeader = null;
    private CheckBox checkBoxTask = null;
    private CheckBox checkBoxMeeting = null;
    private CheckBox checkBoxReminder = null;
    private CheckBox checkBoxLeave = null;
    private CheckBox checkBoxHoliday = null;
    private TextView txtViewHeaderOther = null;
    private TextView txtViewDepartments = null;
    private TextView txtViewHolidays = null;
    /**
     * Stays false until AsyncApproval finishes. A tap on the approval item before then goes
     * through the origination branch instead of straight to approvals.
     */
    private boolean pendingApprovalFound = false;

    /**
     * Its ordinal is saved under the same preference key that onActivityCreated reads back as a
     * CalendarViewType ordinal. Day must be 0 in both enums, or a saved day view restores as
     * another view.
     */
    private enum CalendarView
    {
        Day,
        Week
    }


    /**
     * Caches the activity, application, resources, database adapter and inflater that every later
     * callback uses. It also reads the saved project name, which defaults to "All" when none was
     * chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = getActivity();
        myApplication = (MyApplication) myActivity.getApplication();
        myResources = getResources();
        dbAdapter = myApplication.getDataBaseAdapter();
        inflater = LayoutInflater.from(myActivity);
        selectedName = myApplication.valueForKeyFromPreference("pref_event_selected_project_name", "All");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_calendar_main, container, false);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.layout_calendar_coordinatorlayout);
        toolbar = (Toolbar) coordinatorLayout.findViewById(R.id.layout_calendar_toolbar);
        viewPagerDay = (ViewPager) coordinatorLayout.findViewById(R.id.layout_calendar_viewPagerDay);
        // With a limit of 4, up to four pages on each side of the current page stay alive, so each
        // pager can hold nine pages.
        viewPagerDay.setOffscreenPageLimit(4);
        viewPagerWeek = (ViewPager) coordinatorLayout.findViewById(R.id.layout_calendar_viewPagerWeek);
        viewPagerWeek.setOffscreenPageLimit(4);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        // Tapping anywhere on the toolbar, not just a menu item, opens the project picker built by
        // AsyncLoadProject.
        toolbar.setOnClickListener(onClick -> new AsyncLoadProject().execute());
        toolbar.setTitleTextAppearance(myActivity, R.style.ToolbarTitleTheme);
        toolbar.setSubtitleTextAppearance(myActivity, R.style.ToolbarSubtitleTheme);

        toolbar.inflateMenu(R.menu.menu_calendar);
        // Keeps the first item of menu_calendar as the task toggle whose icon
        // updateTaskMenuItemIcon swaps, so that item must stay first in the menu.
        menuItemTask = toolbar.getMenu().getItem(0);
        toolbar.setOnMenuItemClickListener(item -> {
            int menuId = item.getItemId();
            if (menuId == R.id.menu_calendar_add) {
                // Adding an event needs an authenticated client; otherwise only a centred toast is
                // shown.
                if (myApplication.client.isAuthenticated()) {
                    // Builds EventValidation off the main thread behind a loading view.
                    // doInBackground returns null, so onPostExecute ignores its argument and uses
                    // the eventValidation field instead.
                    new CoroutineAsyncTask<String, Integer, Boolean>() {
                        private LoadingAlertView alertView = null;
                        private EventValidation eventValidation = null;
                        @Override
                        public void onPreExecute() {
                            alertView = new LoadingAlertView(myActivity);
                            alertView.show();
                        }

                        @Override
                        public Boolean doInBackground(String... strings) {
                            eventValidation = new EventValidation(myApplication);
                            return null;
                        }

                        @Override
                        public void onPostExecute(Boolean aBoolean) {
                            alertView.dismiss();
                            Calendar calendar = Calendar.getInstance();
                            // The new event defaults to one hour from now; for example, a tap at
                            // 09:30 opens the editor at 10:30.
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            ActivityCalendarEvent.start(myActivity, calendar.getTime(), eventValidation.getProjectName()
                                    , eventValidation.getRoomKey(), eventValidation.getTaskProjectId(), eventValidation.getMeetingProjectId());
                        }
                    }.execute();

                } else {
                    ActivityUtil.showToastMessageAsCenter(myActivity
                            , myActivity.getResources().getString(R.string.not_connected_to_server));
                }
            } else if (menuId == R.id.menu_calendar_today) {
                showToday();
            } else if (menuId == R.id.menu_calendar_view) {
                showCalendarViewOptions();
            } else if (menuId == R.id.menu_calendar_task) {
                // toggleTaskInCalendar returns the new state, which sets the icon; the refresh
                // broadcast then makes the pages redraw with or without tasks.
                updateTaskMenuItemIcon(myApplication.toggleTaskInCalendar());
                BroadCastUtil.getInstance().forceRefreshCalendar();
            }else if(menuId == R.id.menu_calendar_leave_approval){
                // Known pending approvals go straight to the approval list. Otherwise the user
                // originates a leave when that is supported, or the approval list opens anyway.
                if(pendingApprovalFound){
                    openLeaveApproval();
                }
                else {
                    if(myApplication.isOriginateLeaveSupport()){
                        Activity_TaskEdit.Common.INSTANCE.originateLeave(myActivity, myApplication.getDataBaseAdapter().myuserid);
                    }
                    else {
                        openLeaveApproval();
                    }
                }
            }
            return true;
        });


        drawerLayout = (DrawerLayout) view.findViewById(R.id.layout_calendar_main_drawer);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Broadcasts only when a filter changed while the drawer was open, and resets the
                // flag so the next close sends nothing unless another change happens.
                if (filterModified) {
                    myActivity.sendBroadcast(new Intent("CalendarForceRefresh"));
                    filterModified = false;
                }
            }
        });


        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // When isHubCake() is false, the hamburger indicator is hidden and the drawer is locked
        // closed, so the filters cannot be reached by swiping either.
        if(myApplication.isHubCake()){
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        else {
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);
        // syncState makes the indicator match the drawer's current open or closed state before the
        // toggle starts listening.
        actionBarDrawerToggle.syncState();
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        LinearLayout layoutDrawer = (LinearLayout) view.findViewById(R.id.layout_calendar_main_drawer_view);
        txtViewDrawerHeader = (TextView) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_txt_view_filter_header);
        // Every filter row includes the same layout with the same check box id, so the lookup
        // first finds the row by its own id and then the check box inside it.
        checkBoxTask = (CheckBox) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_view_filter_task).findViewById(R.id.layout_calendar_filter_view_checkbox);
        checkBoxTask.setText("  Task");

        checkBoxMeeting = (CheckBox) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_view_filter_meeting).findViewById(R.id.layout_calendar_filter_view_checkbox);
        checkBoxMeeting.setText("  Meeting");

        checkBoxReminder = (CheckBox) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_view_filter_reminder).findViewById(R.id.layout_calendar_filter_view_checkbox);
        checkBoxReminder.setText("  Reminder");

        checkBoxLeave = (CheckBox) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_view_filter_Leave).findViewById(R.id.layout_calendar_filter_view_checkbox);
        checkBoxLeave.setText("  Leave");

        checkBoxHoliday = (CheckBox) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_view_filter_holiday).findViewById(R.id.layout_calendar_filter_view_checkbox);
        checkBoxHoliday.setText("  Holiday");

        txtViewHeaderOther = (TextView) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_txt_view_filter_header_leave);
        txtViewHeaderOther.setText("Others");

        txtViewHolidays = (TextView) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_txt_view_holidays);
        txtViewHolidays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHolidays.open(myActivity);
                closeDrawer();
            }
        });

        txtViewDepartments = (TextView) layoutDrawer.findViewById(R.id.layout_calendar_main_drawer_txt_view_departments);
        txtViewDepartments.setOnClickListener(onclick->  {
           ActivityLeaveDepartments.open(myActivity);
           closeDrawer();
        });

        // These two actions are the only ones the receiver handles; the CalendarForceRefresh
        // broadcast sent from this fragment is not registered here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CalendarScrollTo");
        intentFilter.addAction("CalendarRefreshOtherCalendar");
        myApplication.registerMyReceiver(myActivity, receiver, intentFilter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Menu items are reached by index: item 3 shows today's day-of-month icon, and item 1
        // stays hidden until AsyncApproval decides whether to show it.
        toolbar.getMenu().getItem(3).setIcon(getTodayIcon());
        toolbar.getMenu().getItem(1).setVisible(false);
        if(myApplication.isHubCake()){
            // The approval check runs only when isHubCake() is true, which is also the only case
            // where the drawer is usable.
            new AsyncApproval().execute();
        }
        // Each call passes the preference key and its stored value; the key is kept on the check
        // box so one listener can save any of them.
        setupFilter(checkBoxTask, "pref_calendar_filter_task", myApplication.isCalendarFilterTask(true));
        setupFilter(checkBoxMeeting, "pref_calendar_filter_meeting", myApplication.isCalendarFilterMeeting(true));
        setupFilter(checkBoxReminder, "pref_calendar_filter_reminder", myApplication.isCalendarFilterReminder(true));
        setupFilter(checkBoxLeave, "pref_calendar_filter_leave", myApplication.isCalendarFilterLeave(true));
        setupFilter(checkBoxHoliday, "pref_calendar_filter_holiday", myApplication.isCalendarFilterHoliday(true));
        // Both adapters use the child fragment manager, so the pages they create belong to this
        // fragment rather than to the activity.
        CalendarPagerAdapter calendarPagerAdapter = new CalendarPagerAdapter(getChildFragmentManager(),CalendarViewType.Day);
        viewPagerDay.setAdapter(calendarPagerAdapter);
        CalendarPagerAdapter adapterWeek = new CalendarPagerAdapter(getChildFragmentManager(),CalendarViewType.Week);
        viewPagerWeek.setAdapter(adapterWeek);
        // Defaults to the week view when nothing is saved. The value is used directly as an index
        // into CalendarViewType.values(), so an out-of-range stored number throws.
        int index = myApplication.intValueForKeyFromPreference("pref_last_selected_calendar_view", CalendarViewType.Week.ordinal());
        CalendarViewType viewType = CalendarViewType.values()[index];
        switch (viewType) {
            case Day:
                showDayCalendar();
                break;
            default:
                showWeekCalendar();
                break;
        }
        setToolbarSubTitle(selectedName);
        updateTaskMenuItemIcon(myApplication.showTaskInCalendar());
        txtViewDrawerHeader.setText("Filter");
        refreshOtherCalendar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Any exception from unregistering is ignored, so destroying the view does not fail when the
     * receiver is not registered with this activity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            myActivity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }


    /**
     * Returns false when the key press was used to close the open drawer, and true to let the host
     * apply its default handling.
     */
    @Override
    public boolean fragmentKeyDown(int keyCode, KeyEvent event) {
        boolean defaultKeyProcess = true;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            defaultKeyProcess = false;
            closeDrawer();
        }
        return defaultKeyProcess;
    }


    /**
     * Offers Reminder at index 0 and Meeting at index 1. The chosen screen is started 100 ms after
     * the dialog is dismissed, on the looper of the thread that ran the click.
     */
    private void showAddItemsList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        CharSequence[] items = {myResources.getString(R.string.reminder)
                , myResources.getString(R.string.calendar_meeting)};
        builder.setItems(items, (dialog, which) -> {
            dialog.dismiss();
            new Handler().postDelayed(() -> {
                switch (which) {
                    case 0:
                        ActivityReminder.start(myActivity, null);
                        break;
                    case 1:
                        // A meeting is created as a new task with type "mt" for the current user
                        // id.
                        Activity_TaskEdit.Common.INSTANCE.newTask(myActivity, "", "mt", dbAdapter.myuserid, null, null, 0, "");
                        break;
                }
            }, 100);
        });
        builder.setTitle("Add");
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showDayCalendar()
    {
        // Hides the week pager rather than removing it, so both pagers keep their pages and the
        // switch is instant.
        viewPagerWeek.setVisibility(View.INVISIBLE);
        viewPagerDay.setVisibility(View.VISIBLE);
        toolbar.setTitle(myResources.getString(R.string.daily));
        // Position 5000 is treated as the present day; showToday compares against the same number.
        // Jumping there without animation avoids scrolling through the pages in between.
        viewPagerDay.setCurrentItem(5000, false);
        calendarView = CalendarView.Day;
        myApplication.saveToPreference("pref_last_selected_calendar_view", calendarView.ordinal());
    }

    private void showWeekCalendar()
    {
        viewPagerDay.setVisibility(View.INVISIBLE);
        viewPagerWeek.setVisibility(View.VISIBLE);
        toolbar.setTitle(myResources.getString(R.string.weekly));
        // Same 5000 centre position as the day pager; see showDayCalendar.
        viewPagerWeek.setCurrentItem(5000, false);
        calendarView = CalendarView.Week;
        myApplication.saveToPreference("pref_last_selected_calendar_view", calendarView.ordinal());
    }

    private void setToolbarSubTitle(String name) {
        toolbar.setSubtitle(name);
    }

    /**
     * If the visible pager is already at 5000, the broadcast asks the current page to scroll to
     * today. Otherwise the pager jumps back to 5000 without animation.
     */
    private void showToday() {
        if (calendarView == CalendarView.Day) {
            if (viewPagerDay.getCurrentItem() == 5000) {
                myActivity.sendBroadcast(new Intent("CalendarScrollToToday"));
            } else {
                viewPagerDay.setCurrentItem(5000, false);
            }
        } else {
            if (viewPagerWeek.getCurrentItem() == 5000) {
                myActivity.sendBroadcast(new Intent("CalendarScrollToToday"));
            } else {
                viewPagerWeek.setCurrentItem(5000, false);
            }
        }
    }


    private void showCalendarViewOptions() {
        // Index 0 selects the daily view and index 1 the weekly view, matching the order of the
        // labels in the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.getMyDialogTheme(myActivity));
        CharSequence[] list = {myResources.getString(R.string.daily), myResources.getString(R.string.weekly)};
        builder.setItems(list, (dialog, which) -> {
            switch (which) {
                case 0:
                    showDayCalendar();
                    break;
                case 1:
                    showWeekCalendar();
                    break;
            }
            dialog.dismiss();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void openLeaveApproval(){
        ActivityLeaveApproval.open(myActivity);
    }

    /**
     * Chooses the pager by its visibility rather than by calendarView, so the position always goes
     * to the pager the user sees.
     */
    private void setActiveViewPagerPosition(int pos){
        if(viewPagerDay.getVisibility() == View.VISIBLE){
            viewPagerDay.setCurrentItem(pos, false);
        }
        else {
            viewPagerWeek.setCurrentItem(pos, false);
        }

    }

    private void updateTaskMenuItemIcon(boolean show)
    {
        if(show){
            menuItemTask.setIcon(R.drawable.icon_calendar_menu_task);
        }
        else {
            menuItemTask.setIcon(R.drawable.icon_calendar_menu_task_off);
        }
    }

    /**
     * Maps today's day of the month to a dated icon; for example, the 14th gives
     * icon_calendar_date_fourteen. Day 31 falls to the default branch.
     */
    private int getTodayIcon() {
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_MONTH)) {
            case 1:
                return R.drawable.icon_calendar_date_one;
            case 2:
                return R.drawable.icon_calendar_date_two;
            case 3:
                return R.drawable.icon_calendar_date_three;
            case 4:
                return R.drawable.icon_calendar_date_four;
            case 5:
                return R.drawable.icon_calendar_date_five;
            case 6:
                return R.drawable.icon_calendar_date_six;
            case 7:
                return R.drawable.icon_calendar_date_seven;
            case 8:
                return R.drawable.icon_calendar_date_eight;
            case 9:
                return R.drawable.icon_calendar_date_nine;
            case 10:
                return R.drawable.icon_calendar_date_ten;
            case 11:
                return R.drawable.icon_calendar_date_eleven;
            case 12:
                return R.drawable.icon_calendar_date_twelve;
            case 13:
                return R.drawable.icon_calendar_date_thirteen;
            case 14:
                return R.drawable.icon_calendar_date_fourteen;
            case 15:
                return R.drawable.icon_calendar_date_fifteen;
            case 16:
                return R.drawable.icon_calendar_date_sixteen;
            case 17:
                return R.drawable.icon_calendar_date_seventeen;
            case 18:
                return R.drawable.icon_calendar_date_eighteen;
            case 19:
                return R.drawable.icon_calendar_date_nineteen;
            case 20:
                return R.drawable.icon_calendar_date_twenty;
            case 21:
                return R.drawable.icon_calendar_date_twenty_one;
            case 22:
                return R.drawable.icon_calendar_date_twenty_two;
            case 23:
                return R.drawable.icon_calendar_date_twenty_three;
            case 24:
                return R.drawable.icon_calendar_date_twenty_four;
            case 25:
                return R.drawable.icon_calendar_date_twenty_five;
            case 26:
                return R.drawable.icon_calendar_date_twenty_six;
            case 27:
                return R.drawable.icon_calendar_date_twenty_seven;
            case 28:
                return R.drawable.icon_calendar_date_twenty_eight;
            case 29:
                return R.drawable.icon_calendar_date_twenty_nine;
            case 30:
                return R.drawable.icon_calendar_date_thirty;
            default:
                return R.drawable.icon_calendar_date_thirty_one;
        }
    }


    /**
     * Flips the check box held in the menu item's action view and returns the new state; a box
     * that was unchecked returns true.
     */
    private boolean isFilterOn(MenuItem item) {
        CheckBox checkBox = (CheckBox) item.getActionView();
        boolean checked = !checkBox.isChecked();
        checkBox.setChecked(checked);
        return checked;
    }

    private void setupFilter(CheckBox checkBox, String key, boolean checked) {
        // The checked state is set before the listener is attached, so restoring a saved value
        // does not save it again or mark the filter as modified.
        checkBox.setChecked(checked);
        checkBox.setTag(key);
        checkBox.setOnCheckedChangeListener((compoundButton, value) -> {
            saveFilter(compoundButton.getTag().toString(), value);
        });
    }

    /**
     * Saves the filter immediately but only flags the refresh; the broadcast waits until the
     * drawer closes.
     */
    private void saveFilter(String key, boolean value) {
        myApplication.saveToPreference(key, value);
        filterModified = true;
    }

    private void closeDrawer()
    {
        // Waits 200 ms on the main looper before closing the drawer, which lets the activity that
        // was just launched begin its transition first.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                drawerLayout.closeDrawer(GravityCompat.START), 200);

    }

    private void refreshOtherCalendar()
    {
    }

    /**
     * Builds the project picker. "My" and "All" always sit at positions 0 and 1, ahead of the room
     * names; for example, rooms A and B give [My, All, A, B], with the rooms in the map's key
     * order.
     */
    private class AsyncLoadProject extends CoroutineAsyncTask<String, Integer, Boolean> {
        private LoadingAlertView alertView = null;
        private ArrayList<String> listNames = null;


        @Override
        public void onPreExecute() {
            alertView = new LoadingAlertView(myActivity);
            alertView.show();
        }

        @Override
        public Boolean doInBackground(String... strings) {
            DataProvider dataProvider = new DataProvider();
            mapRooms = dataProvider.getAllRoomNameAndKey();
            listNames = new ArrayList<>(mapRooms.keySet());
            listNames.add(0, "My");
            listNames.add(1, "All");
            roomNames = listNames.toArray(new String[listNames.size()]);
            // Adds a fixed 200 ms pause in the background, so the loading view stays up at least
            // that long; an interrupted sleep is ignored.
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            alertView.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.getMyDialogTheme(myActivity));
            // The chosen name is saved, shown as the subtitle and broadcast as a refresh, so it is
            // also the default the next time onCreate runs.
            builder.setItems(roomNames, (dialog, which) -> {
                selectedName = roomNames[which];
                myApplication.saveToPreference("pref_event_selected_project_name", selectedName);
                setToolbarSubTitle(selectedName);
                BroadCastUtil.getInstance().forceRefreshCalendar();
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    /**
     * Handles the two actions registered in onCreateView. CalendarScrollTo moves the visible pager
     * to the position in the intent extra, which defaults to 0 when the extra is missing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "CalendarScrollTo":
                    int position = intent.getIntExtra("privalia.outputmessenger.calendarPosition", 0);
                    setActiveViewPagerPosition(position);
                    break;
                case "CalendarRefreshOtherCalendar":
                    refreshOtherCalendar();
                    break;
            }
        }
    };

    /**
     * Describes a four-row drawer list: position 0 uses the header layout and positions 1 to 3 use
     * the filter layout.
     */
    private class DrawerRecyclerAdapter extends RecyclerView.Adapter<DrawerRecyclerAdapter.ViewHolder>
    {
        private final int VIEW_TYPE_HEADER = 0;
        private final int VIEW_TYPE_FILTER = 1;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType != VIEW_TYPE_HEADER){
                return new FilterViewHolder(inflater.inflate(R.layout.layout_calendar_filter_view, parent, false));
            }
            else {
                return new HeaderViewHolder(inflater.inflate(R.layout.layout_calendar_header, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DrawerRecyclerAdapter.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            if(position != 0){
                return VIEW_TYPE_FILTER;
            }
            else {
                return VIEW_TYPE_HEADER;
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder{

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            protected void bind(int pos){

            }

        }

        private class HeaderViewHolder extends ViewHolder{

            private DrawerHeaderHolder holder = null;
            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                holder = new DrawerHeaderHolder(itemView);
            }

            @Override
            protected void bind(int pos) {
                super.bind(pos);
            }
        }

        private class FilterViewHolder extends ViewHolder{

            public FilterViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Opens basic.ics from the app's private files and parses it with ical4j. It logs each
     * component name followed by every property name and value at verbose level; any failure, such
     * as a missing file, is silently ignored.
     */
    private class AsyncLoadIcs extends CoroutineAsyncTask<String, Integer, Boolean>
    {
        @Override
        public Boolean doInBackground(String... strings) {
            try{
                FileInputStream in = myActivity.openFileInput("basic.ics");
                CalendarBuilder calendarBuilder = new CalendarBuilder();
                net.fortuna.ical4j.model.Calendar calendar = calendarBuilder.build(in);
                Iterator itr = calendar.getComponents().iterator();
                while (itr.hasNext()){
                    Component component = (Component) itr.next();
                    Log.v("FragmentCalendar", "Cal ics ****[\"" + component.getName() + "\"]\"");
                    Iterator <Property> itrProperty = component.getProperties().iterator();
                    while (itrProperty.hasNext()){
                        Property property = itrProperty.next();
                        Log.v("FragmentCalendar", "Cal ics [\"" + property.getName() +"\", \"" + property.getValue() + "\"]");
                    }
                }
            }
            catch (Exception ex){}
            return null;
        }
    }

    /**
     * Checks in order: pending leave approvals for the local user id, then pending approvals from
     * the remote server by display name, then whether the user is an approver by local leave
     * settings, by user id or by display name. Only the first two checks set pendingApproval; the
     * result is true if any check passes.
     */
    private class AsyncApproval extends CoroutineAsyncTask<String, Integer, Boolean>
    {
        private boolean pendingApproval = false;
        @Override
        public Boolean doInBackground(String... strings) {
            OutputTask outputTask = OutputTask.Companion.getInstance();
            pendingApproval = outputTask.pendingApprovalLeave(dbAdapter.myuserid).size() != 0;
            if(pendingApproval){
                return pendingApproval;
            }
            else {
                pendingApproval = outputTask.pendingApprovalLeaveFromRemoteServer(myApplication.getMyDisplayName()).size() != 0;
                if(pendingApproval){
                    return pendingApproval;
                }
                else {
                    return (LeaveSettingsHandler.getInstance().getLocalServerLeaveSettings().isApprover(dbAdapter.myuserid)
                            || outputTask.isUserIdApprover(dbAdapter.myuserid) || outputTask.isNameApprover(myApplication.getMyDisplayName()));
                }
            }
        }

        @Override
        public void onPostExecute(Boolean approval) {
            super.onPostExecute(approval);
            // The approval item is shown for any positive check. Only real pending approvals also
            // open the approval screen and set pendingApprovalFound. For example, an approver with
            // nothing pending sees the item, but the screen does not open.
            toolbar.getMenu().getItem(1).setVisible(approval);
            pendingApprovalFound = pendingApproval;
            if(pendingApproval){
                openLeaveApproval();
            }
        }
    }
}
