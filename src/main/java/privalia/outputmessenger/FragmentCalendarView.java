/*
 * Abstract base for calendar fragments. onCreate caches the activity, resources, database adapter,
 * text and header colours (darker greys in night mode) and decoded event icons for subclasses to
 * draw with. Pager positions are offset by 5000, so position 5000 is today or the current week,
 * and getPosition, getDate and getWeekCalendar convert between positions and dates. Subclasses
 * implement dateHeaderClicked, which header views from createHeaderTextView call, and use the
 * helpers to open task, reminder, leave and new-event screens or broadcast a scroll request. Every
 * helper relies on onCreate having set myActivity and myResources.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputtaskkotlinlib.Activity_TaskEdit;
import com.privalia.outputtaskkotlinlib.database.model.Leave;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.srimaxutility.PrivaliaDateUtils;

import database.DataBaseAdapter;

import general.EventValidation;

import java.util.Calendar;
import java.util.Date;

public abstract class FragmentCalendarView extends ParentFragment
{
    public static final String KEY_POSITION = "com.privalia.outputmessenger.calendarPosition";

    /**
     * Maps a day offset from today to a pager position: 0 gives 5000 and -3 gives 4997; getDate
     * undoes it.
     */
    protected int getPosition(int position)
    { return(position + 5000); }


    //Palette
    protected int defaultHeaderTxtColor;
    protected int todayHeaderTxtColor;
    protected int holidayHeaderTxtColor;
    protected int nonWorkingDayHeaderTxtColor;
    protected int pastDayHeaderTxtColor;
    protected int nonWorkingDayDescriptionTxtColor;

    /**
     * Called by every header view made in createHeaderTextView when it is tapped.
     */
    protected abstract void dateHeaderClicked();

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // getActivity is read once here and the helpers below use myActivity, so none of them may
        // run before onCreate.
        myActivity = getActivity();
        myResources = getResources();

        myApplication = (MyApplication) myActivity.getApplication();
        dbAdapter = myApplication.getDataBaseAdapter();

        inflater = LayoutInflater.from(myActivity);

        // Night mode gets a darker disabled colour and a lighter dim text colour.
        if(myApplication.isNightMode(myResources))
        {
            COLOR_DISABLED = Color.parseColor("#555657");
            dimTxtColor = Color.parseColor("#b0b0b0");
        }
        else
        {
            COLOR_DISABLED = Color.parseColor("#cfcfcf");
            dimTxtColor = Color.parseColor("#808080");
        }
        defaultTxtColor = ContextCompat.getColor(myActivity, R.color.util_textReadableColor);

        MSG_REBOOT = "Reboot Computer";
        MSG_SHUTDOWN = "Shutdown Computer";
        MSG_LOGOFF = "LogOff Computer";

        // Icons are decoded once per fragment creation and kept in fields for subclasses to reuse.
        bmpReminder = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_reminder_filled);
        bmpRemindUser = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_reminderuser_filled);
        bmpLogOff = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_logoff_filled);
        bmpReboot = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_reboot_filled);
        bmpShutDown = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_shutdown_filled);
        bmpWebsite = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_web_filled);
        bmpRunApplication = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_runapplication_filled);

        defaultHeaderTxtColor = ContextCompat.getColor(myActivity, R.color.colorUtilAccent);
        todayHeaderTxtColor = ContextCompat.getColor(myActivity, R.color.date_header_today);
        holidayHeaderTxtColor = ContextCompat.getColor(myActivity, R.color.date_header_holiday);
        nonWorkingDayHeaderTxtColor = Color.GRAY;
        pastDayHeaderTxtColor = ContextCompat.getColor(myActivity, R.color.date_header_past_day);
        nonWorkingDayDescriptionTxtColor = Color.GRAY;

        bmpLeaveApproved = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_leave_approved_filled);
        bmpLeaveDeclined = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_leave_declined_filled);
        bmpLeaveCancelled = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_leave_cancelled_filled);
        bmpLeave = BitmapFactory.decodeResource(myResources, R.drawable.icon_calendar_leave_filled);
    }

    protected Date getDate(int dayPosition)
    {
        // Starts from today at midnight in the default time zone, then adds dayPosition - 5000
        // days: 5003 gives 00:00 three days from now, and 4999 gives yesterday's midnight.
        Date dateValue = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateValue);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.add(Calendar.DAY_OF_MONTH, dayPosition - 5000);

        return(calendar.getTime());
    }

    protected Calendar getWeekCalendar(int pagerPosition)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // In a GregorianCalendar, adding to DAY_OF_WEEK_IN_MONTH moves by whole weeks. So 5001 is
        // the same weekday next week at midnight, and 4998 is two weeks back.
        calendar.add(Calendar.DAY_OF_WEEK_IN_MONTH, pagerPosition - 5000);

        return(calendar);
    }

    protected Date getWeekDayOfPagerMiddle()
    {
        Calendar calendar = getWeekCalendar(5000);
        // Which Sunday this picks depends on the locale's first day of week; the calendar then
        // goes through PrivaliaDateUtils.getStart before its time is returned.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        PrivaliaDateUtils.getStart(calendar);

        return(calendar.getTime());
    }

    protected TextView createHeaderTextView()
    {
        TextView headerView;
        headerView = new TextView(myActivity);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerView.setTextColor(ContextCompat.getColor(myActivity, R.color.colorUtilAccent));
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setGravity(Gravity.CENTER);
        int padding = (int) myResources.getDimension(R.dimen.value_util_5);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            { dateHeaderClicked(); }
        });

        return(headerView);
    }

    protected void showDatePickerDialog(DatePickerDialog.OnDateSetListener dateSetListener, Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, as DatePickerDialog expects, so month passes through
        // unchanged; March is 2.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(myActivity, dateSetListener, year, month, day);
        datePickerDialog.show();

        //Tint the dialog buttons with the accent color
        int TEXT_COLOR = ContextCompat.getColor(myActivity, R.color.colorUtilAccent);
        // getButton returns the buttons only once the dialog has been shown, so the tinting has to
        // follow show().
        Button btnPositive = datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(TEXT_COLOR);
        Button btnNegative = datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(TEXT_COLOR);
    }

    /**
     * Set in onCreate and null until then.
     */
    protected Bitmap bmpWebsite, bmpLogOff, bmpShutDown, bmpReboot, bmpReminder, bmpRemindUser, bmpRunApplication, bmpLeaveApproved, bmpLeaveDeclined, bmpLeaveCancelled, bmpLeave;

    //region Member Variable Declaration

    protected MyApplication myApplication = null;
    protected Activity myActivity = null;
    protected LayoutInflater inflater = null;
    protected Resources myResources = null;
    protected RelativeLayout parentLayout = null;
    protected RelativeLayout.LayoutParams params = null;
    protected DataBaseAdapter dbAdapter = null;

    protected long selectedProjectId = 0L;

    protected String MSG_REBOOT = null;
    protected String MSG_SHUTDOWN = null;
    protected String MSG_LOGOFF = null;

    /**
     * Never assigned here; newEvent dereferences it, so a subclass must set it before calling
     * newEvent.
     */
    protected EventValidation eventValidation = null;

    //endregion

    //region Constant Declaration
    protected final String txtHoliday = "Holiday";
    protected final String txtNonWorkingDay = "Non Working Day";
    protected final String LEAVE = "Leave";

    protected int COLOR_DISABLED, dimTxtColor, defaultTxtColor;
    //endregion

    protected void scrollToPosition(int position)
    {
        // The position travels in the KEY_POSITION extra of a "CalendarScrollTo" broadcast;
        // whatever receives that broadcast does the scrolling.
        Intent moveTo = new Intent("CalendarScrollTo");
        moveTo.putExtra(KEY_POSITION, position);
        myActivity.sendBroadcast(moveTo);
    }

    protected void openMeeting(Task task)
    {
        // Opens the shared task editor with this task's ids and source, passing false where
        // openLeave passes the leave's isPublic.
        Activity_TaskEdit.Common.INSTANCE.editTask(myActivity, task.getTask_id(), task.getSource(), true, task.getLocal_task_id(), false, task.getRemoteServerId());
    }

    protected void openReminder(String id)
    {
        ActivityReminder.start(myActivity, id);
    }

    protected void openLeave(Task task)
    {
        boolean isPublic = false;
        // Only model Leave tasks carry getRequestFromServer; any other Task type opens with
        // isPublic false.
        if(task instanceof Leave)
        {
            isPublic = ((Leave) task).getRequestFromServer();
        }
        Activity_TaskEdit.Common.INSTANCE.editTask(myActivity, task.getTask_id(), task.getSource(), true, task.getLocal_task_id(), isPublic, task.getRemoteServerId());
    }

    protected void newEvent(Date date)
    {
        ActivityCalendarEvent.start(myActivity, date, eventValidation.getProjectName(), eventValidation.getRoomKey(), eventValidation.getTaskProjectId(), eventValidation.getMeetingProjectId());
    }

    protected Bitmap leaveStatusBitmap(notes.Leave leave)
    {
        // Statuses are checked in the order approved, declined, cancelled, and the first true one
        // picks the icon; a task with none of them gets the plain leave icon.
        Task task = leave.getTask();
        if(task.isLeaveApproved())
        {
            return(bmpLeaveApproved);
        }
        else if(task.isLeaveDeclined())
        {
            return(bmpLeaveDeclined);
        }
        else if(task.isLeaveCancelled())
        {
            return(bmpLeaveCancelled);
        }
        return(bmpLeave);
    }
}
