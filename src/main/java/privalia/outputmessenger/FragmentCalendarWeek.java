/*
 * Shows one week of a paged calendar as a scrolling list. The pager position passed in the
 * arguments picks a Monday-to-Sunday range, and AsyncTimeLine loads that range day by day off the
 * main thread into one flat listEvent. For each day with entries, the list holds a ScheduleHeader,
 * then meetings spanning the day, then all-day leave, then timed leave, meetings and reminders
 * sorted by time. WeeklyEventAdapter maps each entry's type code to a header, reminder, meeting or
 * leave holder. Broadcasts either re-run the load or scroll to today's header, whose index the
 * load records in scrollToToday.
 */
package privalia.outputmessenger;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.general.DayOff;
import com.privalia.outputtaskkotlinlib.ui.calendar.DayType;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.PrivaliaDayUtils;
import com.privalia.srimaxutility.Util;

import general.EventValidation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import leave.LeaveSettings;

import notes.Entry;
import notes.Leave;
import notes.Meeting;
import notes.Reminder;
import notes.ScheduleHeader;

import userinterface.EventHeader;
import userinterface.EventView;

import viewholder.WeeklyEventHeaderHolder;
import viewholder.WeeklyEventHolder;

public class FragmentCalendarWeek extends FragmentCalendarView {

    /**
     * View ids for the week header. ID_DATE_HEADER is the anchor that the list's RelativeLayout
     * BELOW rule points to, so it must be set on the header band.
     */
    private final int ID_DATE_HEADER = R.id.util_id_2;
    private final int ID_DATE_TXTVIEW = R.id.util_id_3;

    private RelativeLayout layoutDateHeader = null;
    private TextView txtDateHeader = null;
    private RecyclerView recyclerView = null;
    private TextView txtViewLoading = null;

    /**
     * Pager position read from the fragment arguments in onViewCreated. pickedDate compares
     * against it so that picking a date inside the shown week does not scroll.
     */
    private int currentPosition;
    /**
     * Bounds of the shown week, both set in onViewCreated. fromDate is the Monday found from
     * getWeekCalendar, and toDate is six days later after PrivaliaDateUtils.getEnd. The refresh
     * filter, the header labels and the day loop all read them, so they must be set before any
     * load runs or any refresh broadcast is handled.
     */
    private Date fromDate = null;
    private Date toDate = null;

    /**
     * Flat list that the adapter indexes directly. onPostExecute replaces it as a whole with each
     * load's result instead of editing it in place.
     */
    private ArrayList<Entry> listEvent = null;
    private WeeklyEventAdapter adapter = null;

    private LinearLayout layoutNoEvent = null;
    /**
     * True only when the current instant falls strictly between fromDate and toDate. It gates both
     * the scroll after a load and the scroll-to-today broadcast.
     */
    private boolean thisWeek = false;
    /**
     * Adapter index of today's ScheduleHeader, recorded while the list is built. It keeps its last
     * value, starting at 0, when today has no header.
     */
    private int scrollToToday = 0;

    /**
     * 12-hour time with an AM/PM marker, used for the reminder and meeting time labels.
     */
    private SimpleDateFormat formatTime;
    /**
     * Captured once in onCreate. Past-row dimming compares against this instant, so which rows
     * count as past does not advance while the fragment lives.
     */
    private Date currentDate = null;
    /**
     * Week bounds in yyyy-MM-dd with an English locale, passed to the request for other users'
     * leave.
     */
    private String leaveStartDate;
    private String leaveEndDate;

    /**
     * Pixel sizes read from dimension resources in onCreate. value1 is the divider height, value30
     * its left indent and value10 the header's vertical padding.
     */
    private int value50;
    private int value30;
    private int value1;
    private int value10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        value50 = (int) myResources.getDimension(R.dimen.value_util_50);
        value1 = (int) myResources.getDimension(R.dimen.value_util_1);
        value10 = (int) myResources.getDimension(R.dimen.value_util_10);
        value30 = (int) myResources.getDimension(R.dimen.value_util_30);
        currentDate = new Date();
        formatTime = new SimpleDateFormat("hh:mm aa");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are rebuilt each time the view is created, so references left from an earlier view
        // are dropped before new ones are made.
        recyclerView = null;
        layoutNoEvent = null;
        parentLayout = new RelativeLayout(myActivity);
        // The header is built first and carries ID_DATE_HEADER for the list to anchor under. The
        // loading text stays centred until the first load removes it.
        initializeDateHeader();
        initializeLoading();

        // A fresh params object is made for every view because the shared params field is
        // reassigned, and each view keeps the instance it was handed.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutNoEvent = new LinearLayout(myActivity);
        layoutNoEvent.setLayoutParams(params);
        layoutNoEvent.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden. showNoEvent reveals it when a load returns no entries, and
        // showRecyclerView hides it again.
        layoutNoEvent.setVisibility(View.INVISIBLE);
        parentLayout.addView(layoutNoEvent);

        ImageView imgViewNoEvent = new ImageView(myActivity);
        layoutNoEvent.addView(imgViewNoEvent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtViewNoEvent = new TextView(myActivity);
        txtViewNoEvent.setText(myResources.getString(R.string.no_event));
        layoutNoEvent.addView(txtViewNoEvent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_DATE_HEADER);
        recyclerView = new RecyclerView(myActivity);
        recyclerView.setLayoutParams(params);
        recyclerView.setHasFixedSize(true);
        // Vertical, not reversed, so adapter index 0 is Monday's first row at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity, LinearLayoutManager.VERTICAL, false));
        // Hidden until showRecyclerView. The BELOW rule makes it fill the space under the date
        // header.
        recyclerView.setVisibility(View.INVISIBLE);
        parentLayout.addView(recyclerView);

        // The three actions handled by receiver. This registration is paired with the unregister
        // call in onDestroyView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CalendarRefresh");
        intentFilter.addAction("CalendarForceRefresh");
        intentFilter.addAction("CalendarScrollToToday");
        myApplication.registerMyReceiver(myActivity, receiver, intentFilter);

        setRootView(parentLayout);
        return parentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle is required here, with the pager position stored under this key.
        currentPosition = bundle.getInt("com.privalia.outputmessenger.calendarPosition");
        Calendar cal = getWeekCalendar(currentPosition);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        fromDate = cal.getTime();
        // The label and the leave start bound are both taken from the Monday instant before the
        // calendar is moved on to Sunday.
        String strFirstDate = PrivaliaDateUtils.formatDate(cal.getTime(), "dd MMM yyyy");
        leaveStartDate = PrivaliaDateUtils.formatDate(cal.getTime(), "yyyy-MM-dd", Locale.ENGLISH);
        cal.add(Calendar.DAY_OF_MONTH, 6); //6 days added to reach the last day of the week
        // getEnd is applied to the Sunday so that toDate carries its result. The refresh filter
        // treats toDate as an inclusive end.
        PrivaliaDateUtils.getEnd(cal);
        toDate = cal.getTime();
        String strSecondDate = PrivaliaDateUtils.formatDate(cal.getTime(), "dd MMM yyyy");
        leaveEndDate = PrivaliaDateUtils.formatDate(cal.getTime(), "yyyy-MM-dd", Locale.ENGLISH);

        String headerTxt = strFirstDate + " - " + strSecondDate;
        int headerTxtColor = defaultHeaderTxtColor;
        // A fresh local instant, separate from the currentDate field, decides which label and
        // colour the header gets.
        Date currentDate = new Date();
        // Both comparisons are strict. Example: with now on a Wednesday inside the shown week,
        // fromDate is before now and toDate after it, so the label gains (This Week), the today
        // colour is used and thisWeek turns true.
        if (fromDate.before(currentDate) && toDate.after(currentDate)) {
            //This Week
            headerTxt += "\n(This Week)";
            headerTxtColor = todayHeaderTxtColor;
            thisWeek = true;
        } else {
            // First tests the instant seven days before now against the shown week; a hit means
            // this is last week. Otherwise the instant seven days after now is tested for next
            // week. Weeks further away get no suffix.
            Calendar calendar = Calendar.getInstance();
            //Last Week
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            // A week that is not this week but whose Monday is already behind now gets the past
            // colour. Future weeks keep the default colour.
            if (fromDate.before(currentDate)) {
                headerTxtColor = pastDayHeaderTxtColor;
            }

            if (isBetweenFromAndToDate(calendar.getTime())) {
                headerTxt += "\n(Last Week)";
            } else {
                //Next Week
                calendar.setTime(currentDate);
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                if (isBetweenFromAndToDate(calendar.getTime())) {
                    headerTxt += "\n(Next Week)";
                }
            }
        }
        txtDateHeader.setTextColor(headerTxtColor);
        txtDateHeader.setText(headerTxt);
        // First load of the week. Passing false tells onPostExecute to remove the loading text.
        AsyncTimeLine async = new AsyncTimeLine(false);
        async.execute();
    }

    /**
     * Strict on both ends, the same test as the this-week check, so an instant exactly on a bound
     * is not inside.
     */
    private boolean isBetweenFromAndToDate(Date date) {
        if (fromDate.before(date) && toDate.after(date))
            return true;
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering is ignored, for example the IllegalArgumentException
        // thrown for a receiver that is not registered with this context.
        try {
            myActivity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    //region 'Initialize ui'
    private void initializeDateHeader() {
        // Builds the full-width header band with a centred label. The label's text and colour are
        // filled in later by onViewCreated.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutDateHeader = new RelativeLayout(myActivity);
        layoutDateHeader.setLayoutParams(params);
        layoutDateHeader.setId(ID_DATE_HEADER);
        layoutDateHeader.setPadding(0, value10, 0, value10);
        parentLayout.addView(layoutDateHeader);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtDateHeader = createHeaderTextView();
        txtDateHeader.setLayoutParams(params);
        txtDateHeader.setId(ID_DATE_TXTVIEW);
        txtDateHeader.setGravity(Gravity.CENTER);
        layoutDateHeader.addView(txtDateHeader);
    }

    private void initializeLoading() {
        // Loading text centred in parentLayout. removeLoading takes it out after the first load
        // finishes.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txtViewLoading = new TextView(myActivity);
        txtViewLoading.setLayoutParams(params);
        txtViewLoading.setText(myResources.getString(R.string.desk_loading));
        parentLayout.addView(txtViewLoading);
    }

    /**
     * A new adapter is created on every show, so the list rebinds from listEvent in full after
     * each refresh. The jump to today's header happens only for the current week.
     */
    private void showRecyclerView() {
        layoutNoEvent.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter = new WeeklyEventAdapter();
        recyclerView.setAdapter(adapter);
        if (thisWeek) {
            recyclerView.getLayoutManager().scrollToPosition(scrollToToday);
        }
    }

    private void showNoEvent() {
        layoutNoEvent.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Detaches the view and nulls the field, so repeated calls do nothing.
     */
    private void removeNoEventView() {
        if (layoutNoEvent != null) {
            parentLayout.removeView(layoutNoEvent);
            layoutNoEvent = null;
        }
    }

    /**
     * Same pattern as removeNoEventView: detach, then null, so a second call is a no-op.
     */
    private void removeRecyclerView() {
        if (recyclerView != null) {
            parentLayout.removeView(recyclerView);
            recyclerView = null;
        }
    }

    private void removeLoading() {
        parentLayout.removeView(txtViewLoading);
    }
    //endregion

    @Override
    protected void dateHeaderClicked() {
        // Opens a date picker that starts at fromDate. getStart moves the chosen day to its start,
        // and pickedDate turns it into a pager jump.
        showDatePickerDialog(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                PrivaliaDateUtils.getStart(cal);
                pickedDate(cal.getTime());
            }
        }, fromDate);
    }

    /**
     * Reloads the same week. Passing true keeps onPostExecute away from the loading view, which
     * the first load already removed.
     */
    private void refresh() {
        AsyncTimeLine async = new AsyncTimeLine(true);
        async.execute();
    }

    private void scrollToToday() {
        // Any exception is swallowed, so a scroll request does nothing when recyclerView has been
        // nulled or has no LinearLayoutManager.
        try {
            if (thisWeek) {
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(scrollToToday, 0);
            }
        } catch (Exception e) {//Catch the exception while doing scroll to position
        }
    }

    /**
     * Converts the number of weeks between the picked date and the week in the middle
     * of the pager into a pager position and scrolls there if it differs from the current one
     */
    private void pickedDate(Date futureDate) {
        // diffNo is the number of whole weeks between the dates, truncated toward zero by integer
        // division. Example: 10 days later is 864000000 ms, which divides down to 1 week, while 10
        // days earlier gives -1. getPosition turns that offset into a pager position.
        Date date = getWeekDayOfPagerMiddle();
        long diffMillisecond = futureDate.getTime() - date.getTime();
        int diffNo = (int) ((diffMillisecond / 1000l / 60l / 60l / 24l / 7l));
        int setPosition = getPosition(diffNo);
        if (currentPosition != setPosition) {
            scrollToPosition(setPosition);
        }
    }

    /**
     * Handles the three calendar actions while the view exists. The action field only holds the
     * current intent's action during each call.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            switch (action) {
                case "CalendarRefresh":
                    // To reduce unwanted refreshes, only refresh while the date is within the shown week
                    Date refreshDate = PrivaliaDateUtils.localStringToLocalDate(intent.getStringExtra("privalia.outputmessenger.calendarDate"),
                            "dd MMM yyyy");
                    // Both bounds are inclusive, so a date equal to either week bound also
                    // triggers a refresh.
                    if (!refreshDate.before(fromDate) && !refreshDate.after(toDate))
                        refresh();
                    break;
                // Reloads whatever date the intent carries.
                case "CalendarForceRefresh":
                    refresh();
                    break;
                // Moves the list only when this fragment shows the current week.
                case "CalendarScrollToToday":
                    scrollToToday();
            }
        }
    };

    /**
     * Loads the shown week in the background and hands the flat entry list to the UI thread.
     * refreshList tells the first load apart from later reloads.
     */
    private class AsyncTimeLine extends AsyncTask<String, Integer, ArrayList<Entry>> {
        private boolean refreshList;
        private SimpleDateFormat format = null;

        public AsyncTimeLine(boolean refreshList) {
            this.refreshList = refreshList;
        }

        /**
         * Walks the seven days from fromDate. For each day it gathers leave, events spanning the
         * day, events starting or ending in it, and reminders. Day bounds become GMT strings that
         * are compared as strings with task dates, which orders by time only while both sides
         * share one fixed-width timestamp layout.
         */
        @Override
        protected ArrayList doInBackground(String... params) {
            ArrayList<Entry> listEvent = new ArrayList<>();

            // Per-day buffers, cleared at the start of every day. listDate holds timed entries to
            // sort, listMeeting holds events spanning the day, listAllDayLeave holds all-day
            // leave, and listTempReminder holds the repeating reminders due that day.
            ArrayList<Entry> listTempReminder = new ArrayList<>();
            ArrayList<Entry> listDate = new ArrayList<>();
            ArrayList<Entry> listMeeting = new ArrayList<>();
            ArrayList<Entry> listAllDayLeave = new ArrayList<>();
            // Other users' leave is fetched once for the whole week, then filtered for each day
            // against the same bounds as the local leave queries.
            ArrayList<Task> listOtherUsersLeave = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            cal.setTime(fromDate);
            format = new SimpleDateFormat("hh:mm aa");
            String strFormat = "yyyy-MM-dd'T'HH:mm:ss";
            String strGmtFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            eventValidation = new EventValidation(myApplication);
            OutputTask task = OutputTask.Companion.getInstance();
            myApplication.showTaskInCalendar();
            boolean isShowReminder = eventValidation.isShowReminder();
            LeaveSettings leaveSettings = LeaveSettings.getInstance();
            // Calendar filter switches. A false value leaves that kind of entry out of every day
            // of the week.
            boolean filterLeave = myApplication.isCalendarFilterLeave(true);
            boolean filterTask = myApplication.isCalendarFilterTask(true);
            boolean filterMeeting = myApplication.isCalendarFilterMeeting(true);
            boolean filterReminder = myApplication.isCalendarFilterReminder(true);


            // Requested only when both checks pass. Otherwise the list stays empty and adds
            // nothing to the leave passes.
            if (eventValidation.isShowOtherUserLeave() && myApplication.isHubCake())
                listOtherUsersLeave = myApplication.client.requestUserLeave(leaveStartDate, leaveEndDate);

            // Iterate over the 7 days of the week
            for (int daysToAdd = 1; daysToAdd <= 7; daysToAdd++) {
                listTempReminder.clear();
                listDate.clear();
                listMeeting.clear();
                listAllDayLeave.clear();

                //Don't add days for first loop, already calendar is in the start
                if (daysToAdd != 1)
                    cal.add(Calendar.DAY_OF_MONTH, 1);

                // The code relies on getEnd adjusting cal in place, so cal.getTime() below is the
                // day's end. The next iteration adds one day starting from that end.
                Date startDate = PrivaliaDateUtils.getStart(cal);
                PrivaliaDateUtils.getEnd(cal);
                // The day type decides whether leave is loaded at all, and is stored on each entry
                // for header and description colours.
                DayType dayType = leaveSettings.dayTypeForDate(startDate);
                String startDateStr = Util.LocalToGmt(startDate, strGmtFormat, Locale.ENGLISH);
                String endDateStr = Util.LocalToGmt(cal.getTime(), strGmtFormat, Locale.ENGLISH);

                // region Leave code here
                if (filterLeave && myApplication.isHubCake() &&
                        (dayType == DayType.WorkingDay || dayType == DayType.NonWorkingDay)) {
                    // First pass: leave whose start falls inside the day, with both bounds
                    // inclusive for other users' leave. All-day leave goes to listAllDayLeave
                    // labelled Leave. Partial leave becomes a timed entry at its start time.
                    ArrayList<Task> tempLeave = task.getTaskStartDateBetweenDays("le", startDateStr, endDateStr);
                    //Add other user leave to this query, if needed
                    for (Task eachTask : listOtherUsersLeave) {
                        if (eachTask.getStart_date().compareTo(startDateStr) >= 0 &&
                                eachTask.getStart_date().compareTo(endDateStr) <= 0) {
                            tempLeave.add(eachTask);
                        }
                    }
                    for (Task eachTask : tempLeave) {
                        if (!eventValidation.isValidLeave(eachTask)) continue;
                        Leave leave = new Leave(eachTask);
                        leave.dayType = dayType;
                        leave.setupDayOffForStartDate();
                        leave.activeDate = leave.getStartDate();
                        if (leave.dayOff.isAllDay()) {
                            leave.timeDescription = "Leave";//Allday so not need to add the time
                            listAllDayLeave.add(leave);
                        } else {
                            leave.timeDescription = format.format(leave.activeDate);
                            listDate.add(leave);
                        }
                    }

                    //For leave type permission don't need to show finish time
                    //do only for leave id day
                    tempLeave = task.getTaskEndDateBetweenDays("le", startDateStr, endDateStr);
                    // Other users' leave with identical start and finish strings is left out here,
                    // because the start pass has already taken it for that day.
                    for (Task ltask : listOtherUsersLeave) {
                        if (!ltask.getStart_date().equals(ltask.getFinish_date())) {
                            if (ltask.getFinish_date().compareTo(startDateStr) >= 0 &&
                                    ltask.getFinish_date().compareTo(endDateStr) <= 0) {
                                tempLeave.add(ltask);
                            }
                        }
                    }
                    // Permission and day leave are skipped here, so they show only on their start.
                    // All-day leave is added again only when isOneDay() is false. Partial leave
                    // becomes a timed entry at its end time.
                    for (Task temp : tempLeave) {
                        if (temp.isPermission() || temp.isDay()) continue;
                        if (!eventValidation.isValidLeave(temp)) continue;
                        Leave leave = new Leave(temp);
                        leave.dayType = dayType;
                        leave.setupDayOffForFinishDate();
                        if (leave.dayOff.isAllDay()) {
                            if (!leave.isOneDay()) {
                                leave.timeDescription = "Leave";//Allday so not need to add the time
                                leave.activeDate = leave.getEndDate();
                                listAllDayLeave.add(leave);
                            }
                        } else {
                            leave.activeDate = leave.getEndDate();
                            leave.timeDescription = format.format(leave.activeDate);
                            listDate.add(leave);
                        }
                    }

                    //Leave cross-the date will be only full day
                    tempLeave = task.getTaskCrossThisDate("le", startDateStr, endDateStr);
                    // Third pass: leave that begins before the day and ends after it, strictly on
                    // both sides. It is shown as all-day, with activeDate at the day's start.
                    for (Task t : listOtherUsersLeave) {
                        if (!t.getStart_date().isEmpty() && !t.getFinish_date().isEmpty()) {
                            if (t.getStart_date().compareTo(startDateStr) < 0 &&
                                    t.getFinish_date().compareTo(endDateStr) > 0) {
                                tempLeave.add(t);
                            }
                        }
                    }
                    for (Task temp : tempLeave) {
                        if (!eventValidation.isValidLeave(temp)) continue;
                        Leave leave = new Leave(temp);
                        leave.dayType = dayType;
                        leave.dayOff = DayOff.AllDay;
                        leave.timeDescription = "Leave";//Allday so not need to add the time
                        leave.activeDate = startDate;
                        listAllDayLeave.add(leave);
                    }
                }
                //endregion

                //region events not within this date
                ArrayList<Task> tempTask = new ArrayList<>();
                // Events spanning the whole day; the query is chosen by the task and meeting
                // filters, and with both off tempTask stays empty. Each becomes an All meeting
                // dated to this day and goes to listMeeting, which is later placed ahead of the
                // sorted entries.
                if (filterTask && filterMeeting) {
                    tempTask = task.getAllEventNotWithInThisDate(startDateStr, endDateStr);
                } else if (filterMeeting) {
                    tempTask = task.getMeetingNotWithInThisDate(startDateStr, endDateStr);
                } else if (filterTask) {
                    tempTask = task.getTaskNotWithInThisDate(startDateStr, endDateStr);
                }

                for (Task temp : tempTask) {
                    if (!eventValidation.validTask(temp)) continue;
                    Meeting meeting = new Meeting(temp, Meeting.MeetingType.All, startDate);
                    meeting.dayType = dayType;
                    setupMeeting(meeting);
                    listMeeting.add(meeting);
                }
                //endregion

                //region meeting starts now
                tempTask = new ArrayList<>();
                // Events with activity inside the day go into listDate to be sorted by time.
                if (filterMeeting && filterTask) {
                    tempTask = task.getAllEventBetweenDays(startDateStr, endDateStr);
                } else if (filterMeeting) {
                    tempTask = task.getMeetingBetweenDays(startDateStr, endDateStr);
                } else if (filterTask) {
                    tempTask = task.getTaskBetweenDays(startDateStr, endDateStr);
                }
                for (Task temp : tempTask) {
                    if (!eventValidation.validTask(temp)) continue;
                    Meeting meeting;
                    // An event whose start and finish both lie before this day but which has a
                    // repeat rule is shown as an occurrence on this day. It is dropped when
                    // getRepeatDate gives null.
                    if (temp.getStart_date().compareTo(startDateStr) < 0 &&
                            temp.getFinish_date().compareTo(startDateStr) < 0 && !temp.getRepeat().isEmpty()) {
                        meeting = new Meeting(temp, Meeting.MeetingType.None, startDate, true);
                        meeting.dayType = dayType;
                        if (meeting.getRepeatDate() == null) continue;
                    } else {
                        // compareStart < 1 means the event starts at or after the day's start;
                        // compareEnd < 1 means it finishes at or before the day's end. Non-empty
                        // dates with both true give Both. Otherwise an event starting today is
                        // Start, and any other is End.
                        int compareStart = startDateStr.compareTo(temp.getStart_date());
                        int compareEnd = temp.getFinish_date().compareTo(endDateStr);
                        if (!temp.getStart_date().isEmpty() && !temp.getFinish_date().isEmpty() &&
                                compareStart < 1 && compareEnd < 1) {
                            meeting = new Meeting(temp, Meeting.MeetingType.Both);
                        } else if (compareStart < 1) {
                            meeting = new Meeting(temp, Meeting.MeetingType.Start);
                        } else {
                            meeting = new Meeting(temp, Meeting.MeetingType.End);
                        }
                        meeting.dayType = dayType;
                    }
                    setupMeeting(meeting);
                    listDate.add(meeting); //add to date not to meeting
                }
                //endregion

                startDateStr = Util.LocalToGmt(startDate, strFormat);
                // Reminder queries use the shorter timestamp layout, without milliseconds or the Z
                // suffix, unlike the task queries above.
                endDateStr = Util.LocalToGmt(cal.getTime(), strFormat);
                if (isShowReminder && filterReminder) {
                    // Repeating reminders: each row is kept only when getRepeatDate(startDate) is
                    // non-null. setupReminder runs for every row before that check.
                    Cursor cursor = dbAdapter.getRepeatReminderExcludeDate(startDateStr);
                    if (cursor.moveToFirst()) {
                        do {
                            Reminder reminder = new WeekReminder(myApplication, cursor);
                            reminder.dayType = dayType;
                            Date repeatDate = reminder.getRepeatDate(startDate);
                            setupReminder((WeekReminder) reminder);
                            if (repeatDate != null) {
                                listTempReminder.add(reminder);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // Reminders dated inside the day go straight into listDate. The repeating ones
                    // collected above are appended in both branches, so they still appear when the
                    // range query finds nothing.
                    cursor = dbAdapter.getReminderRange(startDateStr, endDateStr);
                    if (cursor.moveToFirst()) {
                        Reminder reminder;
                        do {
                            reminder = new WeekReminder(myApplication, cursor);
                            reminder.dayType = dayType;
                            setupReminder((WeekReminder) reminder);
                            listDate.add(reminder);
                        } while (cursor.moveToNext());
                        // Clears lastEntry on the final range reminder. The day's real last row is
                        // marked after sorting.
                        reminder.lastEntry = false;
                        if (listTempReminder.size() != 0)
                            listDate.addAll(listTempReminder);
                    } else if (listTempReminder.size() != 0) {
                        listDate.addAll(listTempReminder);
                    }
                    cursor.close();
                }
                // Sorts timed entries by instant. Collections.sort is stable, so entries with
                // equal times keep their insertion order. The comparator's fields are scratch
                // slots reused on every call.
                Collections.sort(listDate, new Comparator<Entry>() {
                    private long milli1;
                    private long milli2;
                    private Leave leave = null;
                    private Meeting meeting = null;
                    private Reminder reminder = null;

                    @Override
                    public int compare(Entry o1, Entry o2) {
                        milli1 = getTime(o1);
                        milli2 = getTime(o2);
                        return Long.compare(milli1, milli2);
                    }

                    //Only date need to return, not any extra
                    private long getTime(Entry obj) {
                        long time;
                        if (obj.isReminder()) {
                            reminder = obj.castToReminder();
                            // A repeating reminder sorts by this day's occurrence rather than by
                            // its stored date.
                            time = reminder.isRepeat() ? reminder.getRepeatDate(startDate).getTime() : reminder.getReminderDateInMillis();
                        } else if (obj.isMeeting()) {
                            meeting = obj.castToMeeting();
                            time = meeting.getDate().getTime();
                        } else {
                            leave = obj.castToLeave();
                            time = leave.activeDate.getTime();
                        }
                        return time;
                    }
                });

                // Inserting at index 0 twice orders the day as spanning meetings, then all-day
                // leave, then the sorted timed entries.
                listDate.addAll(0, listAllDayLeave);
                listDate.addAll(0, listMeeting);
                // Days without entries get no header. The header goes into listEvent before the
                // day's entries, and the last entry is flagged so its divider is drawn full width.
                if (listDate.size() != 0) {
                    addDateHeaderToCollection(startDate, listEvent, dayType);
                    listDate.get(listDate.size() - 1).lastEntry = true;
                }
                listEvent.addAll(listDate);
            }
            return listEvent;
        }

        @Override
        protected void onPostExecute(ArrayList<Entry> result) {
            super.onPostExecute(result);
            listEvent = result;
            if (!refreshList)
                removeLoading();
            if (listEvent.size() == 0) {
                showNoEvent();
            } else {
                showRecyclerView();
            }
        }

        /**
         * Builds the time label as small HTML text. Only the hour and minute of the stored
         * reminder time appear.
         */
        private void setupReminder(WeekReminder reminder) {
            long reminderDateInMillis = reminder.getReminderDateInMillis();
            String timeStr = formatTime.format(reminderDateInMillis);
            String strDate = "<small>" + timeStr + "</small>";
            reminder.spnTimeDescription = Util.htmlText(strDate);
        }

        /**
         * Start and End drop the time when the matching date has no time part, padding the word
         * with spaces. Both shows the start and end times on two lines, or nothing when neither
         * has a time. All shows the word All.
         */
        private void setupMeeting(Meeting meeting) {
            String timeStr = "";
            switch (meeting.getType()) {
                case Start:
                    Date startDate = meeting.getDate();
                    if (meeting.isStartDateWithOutTime())
                        timeStr = "    Start";
                    else
                        timeStr = "Start<br/>" + formatTime.format(startDate);
                    break;
                case End:
                    Date endDate = meeting.getDate();
                    if (meeting.isEndDateWithOutTime())
                        timeStr = "    End";
                    else
                        timeStr = "End<br/>" + formatTime.format(endDate);
                    break;
                case Both:
                    if (meeting.isStartDateWithOutTime() && meeting.isEndDateWithOutTime())
                        timeStr = "";
                    else {
                        timeStr = formatTime.format(meeting.getStartDate()) +
                                "<br/>" + formatTime.format(meeting.getEndDate());
                    }
                    break;
                case All:
                    timeStr = "All";
                    break;
            }
            meeting.timeDescription = timeStr;
        }

        /**
         * Adds one ScheduleHeader for the day. Today's header records its index before it is
         * added, so scrollToToday points at the header itself. For example, if Monday added a
         * header and three entries, Tuesday's header sits at index 4. Day types other than the
         * three listed add no suffix.
         */
        private void addDateHeaderToCollection(Date date, ArrayList<Entry> collection, DayType dayType) {
            ScheduleHeader scheduleHeader = new ScheduleHeader(date);
            scheduleHeader.dayType = dayType;
            String headerDate = PrivaliaDateUtils.formatDate(date, "MMM yyyy, EEEE");
            String additionalTxt = "";
            if (PrivaliaDateUtils.isToday(date.getTime())) {
                additionalTxt += " (" + myResources.getString(R.string.today) + ")";
                scheduleHeader.dayUtil = PrivaliaDayUtils.Today;
                scrollToToday = collection.size();
            } else if (PrivaliaDateUtils.isTomorrow(date.getTime())) {
                additionalTxt += " (" + myResources.getString(R.string.tomorrow) + ")";
                scheduleHeader.dayUtil = PrivaliaDayUtils.Tomorrow;
            } else if (currentDate.after(date)) {
                scheduleHeader.dayUtil = PrivaliaDayUtils.PastDay;
            }

            switch (dayType) {
                case Holiday:
                    additionalTxt += ", Holiday";
                    break;
                case NonWorkingHoliDay:
                    additionalTxt += ", Holiday, Non Working Day";
                    break;
                case NonWorkingDay:
                    additionalTxt += ", Non Working Day";
                    break;
            }

            scheduleHeader.stringDate = PrivaliaDateUtils.formatDate(date, "dd");
            scheduleHeader.headerDescription = headerDate + additionalTxt;
            collection.add(scheduleHeader);
        }
    }

    /**
     * {@link ScheduleHeader} hold the data need to be shown
     * {@link WeeklyEventHeaderHolder} holder for referencing the child view
     */
    private class HeaderHolder extends WeeklyRecyclerViewHolder {
        private View view;
        private WeeklyEventHeaderHolder holder = null;
        private ScheduleHeader sHeader = null;
        private int defaultBgColor;

        protected HeaderHolder(EventHeader v) {
            super(v);
            view = v;
            holder = new WeeklyEventHeaderHolder(v);
            // Default header background, replaced by COLOR_DISABLED once the header date is behind
            // currentDate.
            defaultBgColor = ContextCompat.getColor(myActivity, R.color.usergroup_bgcolor);
        }

        @Override
        protected void bind(Entry obj) {
            sHeader = (ScheduleHeader) obj;
            holder.txtViewExtra.setText(sHeader.headerDescription);
            holder.txtViewName.setText(sHeader.stringDate);

            if (sHeader.dayUtil.isToday()) {
                holder.txtViewName.setTextColor(todayHeaderTxtColor);
                holder.txtViewExtra.setTextColor(todayHeaderTxtColor);
            } else if (sHeader.dayType == DayType.Holiday || sHeader.dayType == DayType.NonWorkingHoliDay) {
                holder.txtViewName.setTextColor(holidayHeaderTxtColor);
                holder.txtViewExtra.setTextColor(holidayHeaderTxtColor);
            } else if (sHeader.dayType == DayType.NonWorkingDay) {
                holder.txtViewName.setTextColor(nonWorkingDayHeaderTxtColor);
                holder.txtViewExtra.setTextColor(nonWorkingDayHeaderTxtColor);
            } else if (sHeader.dayUtil.isPastDay()) {
                holder.txtViewName.setTextColor(pastDayHeaderTxtColor);
                holder.txtViewExtra.setTextColor(pastDayHeaderTxtColor);
            } else {
                holder.txtViewName.setTextColor(defaultHeaderTxtColor);
                holder.txtViewExtra.setTextColor(defaultHeaderTxtColor);
            }
        }

        @Override
        protected boolean isTimeCrossed() {
            // Crossed when the header date lies before the instant captured in onCreate.
            return sHeader.dateHeader.before(currentDate) ? true : false;
        }

        @Override
        protected int getBackgroundColor() {
            if (isTimeCrossed()) {
                return COLOR_DISABLED;
            }
            return defaultBgColor;
        }

        @Override
        public void onClick(View v) {
            // Tapping today's header starts a new event one hour from now, and a future day starts
            // one at the header date. Any other header does nothing.
            if (PrivaliaDateUtils.isToday(sHeader.dateHeader.getTime())) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.HOUR_OF_DAY, 1);
                newEvent(c.getTime());
            } else if (PrivaliaDateUtils.isFutureDate(sHeader.dateHeader)) {
                newEvent(sHeader.dateHeader);
            }
        }
    }

    /**
     * Shared base for entry rows. Subclasses set their own fields and then call this bind, so
     * isTimeCrossed and the base background see the new entry.
     */
    protected abstract class EventHolder extends WeeklyRecyclerViewHolder
            implements View.OnClickListener {
        protected WeeklyEventHolder holder = null;
        private LinearLayout.LayoutParams lParams = null;
        private Entry entry = null;

        /**
         * This constructor adds a ripple background and the EventView one does not. Both set this
         * holder as the click listener, as the base constructor already does.
         */
        public EventHolder(View v) {
            super(v);
            holder = new WeeklyEventHolder(v);
            v.setBackgroundResource(R.drawable.ripple_listitem_effect);
            v.setOnClickListener(this);
        }

        public EventHolder(EventView v) {
            super(v);
            holder = new WeeklyEventHolder(v);
            v.setOnClickListener(this);
        }

        @Override
        protected void bind(Entry obj) {
            entry = obj;

            // The divider runs full width under the day's last entry and is indented by value30
            // under the others.
            lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, value1);
            if (!entry.lastEntry)
                lParams.leftMargin = value30;
            holder.viewSeparatorDivider.setLayoutParams(lParams);

            // Past entries are dimmed first; otherwise a non-working day gets its own description
            // colour.
            if (isTimeCrossed()) {
                holder.txtViewDescription.setTextColor(dimTxtColor);
            } else if (entry.dayType == DayType.NonWorkingDay) {
                holder.txtViewDescription.setTextColor(nonWorkingDayDescriptionTxtColor);
            } else {
                holder.txtViewDescription.setTextColor(defaultTxtColor);
            }
            // Called last so that the background is computed from the state just set.
            super.bind(obj);
        }

        @Override
        protected int getBackgroundColor() {
            if (isTimeCrossed()) {
                return COLOR_DISABLED;
            }
            return Color.TRANSPARENT;
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class ReminderHolder extends EventHolder {
        private Reminder reminder = null;
        private String msg;
        private SpannableStringBuilder spnMsg = null;

        public ReminderHolder(EventView v) {
            super(v);
        }

        @Override
        protected void bind(Entry obj) {
            // The icon and text depend on the reminder action. RemindUser and unknown actions show
            // title and description; the others show a single line.
            reminder = (Reminder) obj;
            holder.txtViewTime.setText(((WeekReminder) reminder).spnTimeDescription);
            spnMsg = new SpannableStringBuilder();
            switch (reminder.getReminderAction()) {
                case RemindUser:
                    holder.formatAsSubText(spnMsg, reminder.title, reminder.description);
                    holder.imgViewIcon.setImageBitmap(bmpRemindUser);
                    break;
                case OpenWebSite:
                    holder.imgViewIcon.setImageBitmap(bmpWebsite);
                    msg = reminder.description;
                    spnMsg.append(msg);
                    break;
                case ShutdownComputer:
                    holder.imgViewIcon.setImageBitmap(bmpShutDown);
                    msg = MSG_SHUTDOWN;
                    spnMsg.append(msg);
                    break;
                case RebootComputer:
                    holder.imgViewIcon.setImageBitmap(bmpReboot);
                    msg = MSG_REBOOT;
                    spnMsg.append(msg);
                    break;
                case LogOffComputer:
                    holder.imgViewIcon.setImageBitmap(bmpLogOff);
                    msg = MSG_LOGOFF;
                    spnMsg.append(msg);
                    break;
                case RunApplication:
                    holder.imgViewIcon.setImageBitmap(bmpRunApplication);
                    spnMsg.append(reminder.description);
                    break;
                default:
                    holder.imgViewIcon.setImageBitmap(bmpReminder);
                    holder.formatAsSubText(spnMsg, reminder.title, reminder.description);
                    break;
            }
            holder.txtViewDescription.setText(spnMsg);
            super.bind(obj);
        }

        @Override
        protected boolean isTimeCrossed() {
            // Crossed when getAdjustedDateMillis() is earlier than the currentDate captured in
            // onCreate.
            return reminder.getAdjustedDateMillis() < currentDate.getTime() ? true : false;
        }

        @Override
        public void onClick(View v) {
            openReminder(reminder.messageid);
        }
    }

    /**
     * meeting has object
     * {@link Meeting} contain all information about entry
     * {@link WeeklyEventHolder} for holding event child view
     */
    private class MeetingHolder extends EventHolder {

        private Meeting meeting = null;
        private String timeStr;
        private Date meetingDate = null;
        private SpannableStringBuilder spnMsg = null;

        public MeetingHolder(View v) {
            super(v);
        }

        public MeetingHolder(EventView v) {
            super(v);
        }

        @Override
        protected void bind(Entry obj) {
            // Spanning (All) meetings are dated by the header date and the others by getDate.
            // isTimeCrossed compares that date with currentDate and treats null as not crossed.
            meeting = obj.castToMeeting();
            timeStr = meeting.timeDescription;
            switch (meeting.getType()) {
                case Start:
                case End:
                case Both:
                    meetingDate = meeting.getDate();
                    break;
                case All:
                    meetingDate = meeting.getHeaderDate();
            }

            holder.setTimeDescription(timeStr);
            spnMsg = new SpannableStringBuilder();
            holder.formatAsSubText(spnMsg, obj.title, obj.description);
            holder.txtViewDescription.setText(spnMsg);
            // Tasks and meetings share this holder and differ only by icon.
            if (meeting.isTask()) {
                holder.imgViewIcon.setImageResource(R.drawable.icon_calendar_task_color_filled);
            } else {
                holder.imgViewIcon.setImageResource(R.drawable.icon_calendar_meeting_filled);
            }
            super.bind(obj);
        }

        @Override
        protected boolean isTimeCrossed() {
            return meetingDate == null ? false : meetingDate.before(currentDate) ? true : false;
        }

        @Override
        public void onClick(View v) {
            openMeeting(meeting.getTask());
        }
    }

    /**
     * Leave has object
     * {@link Leave} contain all information about entry
     * {@link WeeklyEventHolder} for holding event child view
     */
    private class LeaveHolder extends EventHolder {
        private Leave leave = null;
        private String timeStr = null;
        private Date leaveDate = null;

        private SpannableStringBuilder spnMsg = null;

        public LeaveHolder(View v) {
            super(v);
        }

        public LeaveHolder(EventView v) {
            super(v);
        }

        @Override
        protected void bind(Entry obj) {
            // The time label comes from dayOff. Permission start and end keep the time formatted
            // during the load, half days name the half, and all-day shows the load's Leave text.
            leave = obj.castToLeave();
            leaveDate = leave.activeDate;
            holder.imgViewIcon.setImageBitmap(leaveStatusBitmap(leave));
            switch (leave.dayOff) {
                case PermissionStart:
                    timeStr = "TimeOff<br/>" + leave.timeDescription;
                    break;
                case PermissionEnd:
                    timeStr = "End<br/>" + leave.timeDescription;
                    break;
                case FirstHalf:
                    timeStr = "Leave<br/>" + "1st Half";
                    break;
                case SecondHalf:
                    timeStr = "Leave<br/>" + "2nd Half";
                    break;
                case AllDay:
                    timeStr = leave.timeDescription;
                    break;
            }

            holder.setTimeDescription(timeStr);
            spnMsg = new SpannableStringBuilder();
            holder.formatAsSubText(spnMsg, obj.title, obj.description);
            holder.txtViewDescription.setText(spnMsg);
            super.bind(obj);
        }

        @Override
        protected boolean isTimeCrossed() {
            // activeDate is set by every leave pass during the load, so past leave is dimmed by
            // the date it is shown on.
            return leaveDate == null ? false : leaveDate.before(currentDate) ? true : false;
        }

        @Override
        public void onClick(View v) {
            openLeave(leave.getTask());
        }
    }

    /**
     * Reminder with an extra pre-built time label. setupReminder fills it during the load and
     * ReminderHolder shows it; ReminderHolder casts to this type, so reminders in the list are
     * created as WeekReminder.
     */
    private class WeekReminder extends Reminder {
        public Spanned spnTimeDescription;

        public WeekReminder(MyApplication application) {
            super(application);
        }

        public WeekReminder(MyApplication application, String reminderText, long millis, String messageId) {
            super(application, reminderText, millis, messageId);
        }

        public WeekReminder(MyApplication application, Cursor cursor) {
            super(application, cursor);
        }
    }

    /**
     * Reads listEvent directly instead of holding its own copy, with one view type per entry kind.
     */
    private class WeeklyEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_HEADER = 0, TYPE_REMINDER = 1, TYPE_MEETING = 2, TYPE_LEAVE = 3;

        private WeeklyEventAdapter() {
        }

        /**
         * H maps to a header, M to a meeting and R to a reminder. Any other type code is shown as
         * leave.
         */
        @Override
        public int getItemViewType(int position) {
            String type = listEvent.get(position).type;
            switch (type) {
                case "H":
                    return TYPE_HEADER;
                case "M":
                    return TYPE_MEETING;
                case "R":
                    return TYPE_REMINDER;
            }
            return TYPE_LEAVE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_HEADER:
                    return new HeaderHolder(new EventHeader(myActivity));
                case TYPE_REMINDER:
                    return new ReminderHolder(new EventView(myActivity));
                case TYPE_MEETING:
                    return new MeetingHolder(new EventView(myActivity));
                case TYPE_LEAVE:
                default:
                    return new LeaveHolder(new EventView(myActivity));
            }
        }

        /**
         * All four holder kinds extend WeeklyRecyclerViewHolder, so this cast holds for every view
         * type the adapter creates.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((WeeklyRecyclerViewHolder) holder).bind(listEvent.get(position));
        }

        @Override
        public int getItemCount() {
            return listEvent.size();
        }
    }

    /**
     * Base holder for the weekly list; sets the row background from {@link #getBackgroundColor()} on bind
     */
    protected abstract class WeeklyRecyclerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Row view kept so bind can paint its background.
         */
        private View parentView;

        public WeeklyRecyclerViewHolder(View v) {
            super(v);
            parentView = v;
            v.setOnClickListener(this);
        }

        public WeeklyRecyclerViewHolder(EventView v) {
            super(v);
            parentView = v;
            v.setOnClickListener(this);
        }

        /**
         * Paints the row with the subclass's colour. Callers set their state before reaching this
         * call.
         */
        protected void bind(Entry em) {
            parentView.setBackgroundColor(getBackgroundColor());
        }

        protected abstract int getBackgroundColor();

        protected abstract boolean isTimeCrossed();

        @Override
        public void onClick(View view) {
        }
    }
}
