/*
 * Shows one calendar day as a header plus a scrolling list of hour slots mixed with reminders,
 * meetings or tasks, and leave entries. fillData turns the page position from the fragment
 * arguments into selectedDate, builds the header text and colour, installs the adapter and starts
 * AsyncTimeLine. That task queries the task store, the leave request client and the reminder
 * database off the UI thread, then hands the finished list to listEvent in onPostExecute.
 * Broadcasts trigger a refresh or a scroll to the current hour. formatDate sets dayType, which the
 * header colour, the background task and the scroll logic all read, and currentTime is captured
 * once in onCreate.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.general.DayOff;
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
import notes.Meeting.MeetingType;
import notes.Reminder;

import userinterface.EventView;

import viewholder.WeeklyEventHolder;

public class FragmentCalendarDay extends FragmentCalendarView
{

	/**
	 * View id given to the header layout so the RecyclerView can be placed below it with the
	 * RelativeLayout BELOW rule.
	 */
	private final int ID_DATE_HEADER=2;
	/**
	 * Time labels shown for rows that have no clock time: an untimed start, an untimed end, or an
	 * event that spans the whole day.
	 */
	private final String ALL="All",START="Start",END="End";
	/**
	 * Page index read from the arguments; pickedDate compares it with the index computed for a
	 * chosen date to decide whether to scroll.
	 */
	private int dayPosition;
	private Date selectedDate;
	/**
	 * Set once in onCreate and never updated, so past and future days and dimmed rows are judged
	 * against the moment this fragment was created.
	 */
	private long currentTime;
	private RecyclerView recyclerView=null;
	/**
	 * Backing list for the adapter; onPostExecute replaces it with a new list, and the background
	 * thread never changes it in place.
	 */
	private ArrayList<TimeEvent> listEvent=new ArrayList<TimeEvent>();
	private EventAdapter eventAdapter=null;
	/**
	 * Stays None until formatDate classifies selectedDate, so it must not be read before fillData
	 * has called formatDate.
	 */
	private PrivaliaDayUtils dayType=PrivaliaDayUtils.None;
	/**
	 * Set by fillData to false when the day is a holiday or a non-working day, and to true
	 * otherwise.
	 */
	private boolean showLeave=true;
	/**
	 * Index of the first row in the next clock hour, computed only when the day is today.
	 */
	private int scrollToCurrentTimePosition=0;
	private RelativeLayout layoutDateHeader=null;
	private TextView txtDateHeader=null;
	
	/**
	 * One list row; a null entry marks a bare hour slot, and date drives sorting, dimming, and the
	 * start time of a new event when the row is clicked.
	 */
	private class TimeEvent
	{
		protected Date date=null;
		protected Entry entry=null;
		protected String timeDescription=null;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentTime=System.currentTimeMillis();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The header is added first, then the RecyclerView is added with a rule placing it below
		// ID_DATE_HEADER.
		parentLayout=new RelativeLayout(myActivity);
		initializeDateHeader();
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW,ID_DATE_HEADER);
		recyclerView=new RecyclerView(myActivity);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutParams(params);
		recyclerView.setLayoutManager(new LinearLayoutManager(myActivity,RecyclerView.VERTICAL,false));
        parentLayout.addView(recyclerView);
        
        // Register receiver
        IntentFilter filter=new IntentFilter();
        // CalendarRefresh reloads only when its date extra names this page's day,
        // CalendarForceRefresh always reloads, and CalendarScrollToToday scrolls to the current
        // hour.
        filter.addAction("CalendarRefresh");
        filter.addAction("CalendarForceRefresh");
        filter.addAction("CalendarScrollToToday");
        myApplication.registerMyReceiver(myActivity,this.receiver, filter);
        
        return parentLayout;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, because fillData writes to txtDateHeader and recyclerView,
		// which are created there.
		fillData();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Any exception from unregistering, such as a receiver that is not registered, is ignored.
		try {
			myActivity.unregisterReceiver(receiver);
		} catch (Exception e) {}
	}
	
	@Override
	protected void dateHeaderClicked() {
		showDatePickerDialog(new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				// Calendar.getInstance keeps the current time of day and only year, month and day
				// are replaced; DatePicker's 0-based month matches Calendar's, so it is passed
				// unchanged.
				Calendar picked = Calendar.getInstance();
        		picked.set(year, month, dayOfMonth);
        		pickedDate(picked.getTime());
			}
		}, selectedDate);
	}
	
	private void initializeDateHeader()
	{
		// The header wraps its content but is never shorter than this dimension, so the list below
		// keeps a stable top.
		int headerHeight=(int) myResources.getDimension(R.dimen.value_util_50);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutDateHeader=new RelativeLayout(myActivity);
		layoutDateHeader.setLayoutParams(params);
		layoutDateHeader.setId(ID_DATE_HEADER);
		layoutDateHeader.setMinimumHeight(headerHeight);
		parentLayout.addView(layoutDateHeader);
		
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		txtDateHeader=createHeaderTextView();
		txtDateHeader.setLayoutParams(params);
		layoutDateHeader.addView(txtDateHeader);
	}
	
	private void refresh()
	{
		// Each call starts a fresh AsyncTimeLine whose result replaces listEvent when it finishes.
		new AsyncTimeLine().execute();
	}
	
	private void fillData()
	{
		// getArguments must hold this key; the page index is turned into the day to show.
		dayPosition=getArguments().getInt("com.privalia.outputmessenger.calendarPosition");
		selectedDate=getDate(dayPosition);
		
		SpannableStringBuilder spnMsg=new SpannableStringBuilder();
		// formatDate also sets dayType as a side effect, so it must run before the colour choice
		// below reads dayType.isToday.
		String date=formatDate();
		spnMsg.append(date);
		// Offset where the optional holiday line begins, so the smaller text size applies only to
		// that appended part.
		int start=date.length();
		
		LeaveSettings leaveSettings=LeaveSettings.getInstance();
		String holidayMsg="";
		// A day that is both produces "Holiday,Non Working Day"; a day that is neither leaves the
		// message empty.
		if(leaveSettings.isHoliday(selectedDate))
			holidayMsg="Holiday";
		if(leaveSettings.isNonWorkingDay(selectedDate)) {
			if(!holidayMsg.isEmpty())
				holidayMsg+=",";
			holidayMsg+="Non Working Day";
		}
		
		// The colour is chosen by precedence: today, then holiday, then non-working day, then past
		// or yesterday, otherwise the default; tomorrow and later days keep the default.
		int headerTextColor=defaultHeaderTxtColor;
		if(dayType.isToday())
			headerTextColor=todayHeaderTxtColor;
		else {
			if(leaveSettings.isHoliday(selectedDate))
				headerTextColor=holidayHeaderTxtColor;
			else {
				if(leaveSettings.isNonWorkingDay(selectedDate))
					headerTextColor=nonWorkingDayHeaderTxtColor;
				else {
					if(dayType.isPastDay() || dayType.isYesterday()) {
						headerTextColor=pastDayHeaderTxtColor;
					}
				}
			}
		}
		
		if(!holidayMsg.isEmpty())
		{
			// The note goes on its own line, and the 0.8 span covers the newline and note text
			// from start to the end.
			holidayMsg="\n"+holidayMsg;
			spnMsg.append(holidayMsg);
			spnMsg.setSpan(new RelativeSizeSpan(0.8f), start, start+holidayMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			showLeave=false;
		}
		else
			showLeave=true;
		
		txtDateHeader.setTextColor(headerTextColor);
		txtDateHeader.setText(spnMsg);
		
		// A new adapter is attached over listEvent, which stays as it is until the background task
		// posts its result.
		eventAdapter=new EventAdapter();
		recyclerView.setAdapter(eventAdapter);
		refresh();
	}
	
	private String formatDate()
	{
		// The named days are checked first, and only the remaining dates are split into past or
		// future by comparing with currentTime.
		if(DateUtils.isToday(selectedDate.getTime())) {
			dayType=PrivaliaDayUtils.Today;
			return myResources.getString(R.string.today);
		}
		if(PrivaliaDateUtils.isYesterday(selectedDate.getTime())) {
			dayType=PrivaliaDayUtils.Yesterday;
			return myResources.getString(R.string.yesterday);
		}
		
		if(PrivaliaDateUtils.isTomorrow(selectedDate.getTime())) {
			dayType=PrivaliaDayUtils.Tomorrow;
			return myResources.getString(R.string.tomorrow);
		}
		
		// For example, a date three days ahead is not today, yesterday or tomorrow and is later
		// than currentTime, so it becomes FutureDay with a label like "12 Mar 2025, Wed".
		if(selectedDate.getTime()<currentTime)
			dayType=PrivaliaDayUtils.PastDay;
		else
			dayType=PrivaliaDayUtils.FutureDay;
		
		return PrivaliaDateUtils.formatDate(selectedDate, "dd MMM yyyy, EEE");
	}
	
	private void pickedDate(Date date)
	{
		long start=new Date().getTime();
		long end=date.getTime();
		long diff=end-start;
		
		// Whole days between now and the picked date, rounded to the nearest day, are passed to
		// getPosition. Scrolling happens only when the result differs from this page.
		long secs=diff/1000;
		long mins=secs/60;
		long hour=mins/60;
		// Because the picked Calendar keeps the current time of day, diff is close to a whole
		// number of days: picking tomorrow gives about 86,400,000 ms, which rounds to 1, and
		// picking today gives 0.
		long days=Math.round(diff/86400000.0);
		
		int newPosition=getPosition((int)days);
		// Choosing the day already shown does nothing.
		if(dayPosition!=newPosition)
			scrollToPosition(newPosition);
	}
	
	private void scrollToCurrentTime()
	{
		try {
			// Only today's page scrolls; scrollToPositionWithOffset with offset 0 puts the row at
			// the top, and any exception here is ignored.
			if(dayType.isToday()) {
				LinearLayoutManager layoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(scrollToCurrentTimePosition, 0);
			}
		} catch (Exception e) {}
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		private String action=null;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			action=intent.getAction();
			
			// Dispatches on the broadcast action; unknown actions are ignored.
			switch (action) {
			case "CalendarRefresh":
				// The sender's date extra must use this same "dd MMM yyyy" text in the default
				// locale, or the comparison fails and no refresh happens.
				String argDate=PrivaliaDateUtils.formatDate(selectedDate, "dd MMM yyyy");
				if(argDate.equals(intent.getStringExtra("privalia.outputmessenger.calendarDate")))
					refresh();
				break;
			case "CalendarForceRefresh":
				refresh();
				break;
			case "CalendarScrollToToday":
				scrollToCurrentTime();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the day's rows in doInBackground: timed leave, timed meetings and repeat reminders
	 * are merged with the hour slots and sorted by date, and all-day leave and meetings are then
	 * placed above them. onPostExecute publishes the result on the UI thread.
	 */
	private class AsyncTimeLine extends AsyncTask<String, Integer, Boolean>
	{
		private ArrayList<TimeEvent> list=null;
		private ArrayList<TimeEvent> listRepeatReminder=null;
		private ArrayList<TimeEvent> listMeeting=null;
		private ArrayList<TimeEvent> listAllDayMeeting=null;
		private ArrayList<TimeEvent> listLeave=null;
		private ArrayList<TimeEvent> listAllDayLeave=null;
		
		@Override
		protected Boolean doInBackground(String... params) {
			// This calendar, after getStart is applied, drives the hour-slot loop further down, so
			// its hour field must begin at the day's first hour.
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(selectedDate);
			PrivaliaDateUtils.getStart(calendar);
			
			// These 12-hour labels are shown in the rows and are also compared as text in
			// removeEmptyEvent, so matching depends on this exact pattern.
			SimpleDateFormat sdf=new SimpleDateFormat("hh:mm aa");
			boolean isSameDay=true;
			OutputTask outputTask=OutputTask.Companion.getInstance();
			// The filter settings are read with true as the fallback.
			boolean filterLeave=myApplication.isCalendarFilterLeave(true);
			boolean filterTask=myApplication.isCalendarFilterTask(true);
			boolean filterMeeting=myApplication.isCalendarFilterMeeting(true);
			boolean filterReminder=myApplication.isCalendarFilterReminder(true);
			ArrayList<Task> listTask=null;
			// The validator is recreated on every run and is used to accept or reject each leave
			// and task below.
			eventValidation=new EventValidation(myApplication);
			
			list=new ArrayList<TimeEvent>();
			listRepeatReminder=new ArrayList<TimeEvent>();
			listMeeting=new ArrayList<TimeEvent>();
			listAllDayMeeting=new ArrayList<TimeEvent>();
			listLeave=new ArrayList<TimeEvent>();
			listAllDayLeave=new ArrayList<TimeEvent>();
			
			Calendar picked=Calendar.getInstance();
			picked.setTime(selectedDate);
			// The day bounds are written as UTC text; task dates are compared to them with
			// compareTo, which matches time order only for values in this same fixed-width
			// pattern.
			String dayStart=Util.LocalToGmt(picked.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
			PrivaliaDateUtils.getEnd(picked);
			String dayEnd=Util.LocalToGmt(picked.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
			
			/* Add Leave */
			if(filterLeave && myApplication.isHubCake())
			{
				ArrayList<Task> listLeaveTask=null;
				
				// Other users' leave for this single day comes from the client only when allowed;
				// otherwise an empty list leaves the three passes below with local store results
				// alone.
				if(eventValidation.isShowOtherUserLeave()) {
					String pickedDate=PrivaliaDateUtils.formatDate(selectedDate, "yyyy-MM-dd", Locale.ENGLISH);
					listLeaveTask=myApplication.client.requestUserLeave(pickedDate, pickedDate);
				} else
					listLeaveTask=new ArrayList<Task>();
				
				// Add Start Date same day
				listTask=outputTask.getTaskStartDateBetweenDays("le", dayStart, dayEnd);
				for(Task task:listLeaveTask) {
					if(task.getStart_date().compareTo(dayStart)>=0 && task.getStart_date().compareTo(dayEnd)<=0)
						listTask.add(task);
				}
				
				for(Task task:listTask)
				{
					if(!eventValidation.isValidLeave(task))
						continue;
					Leave lv=new Leave(task);
					lv.setupDayOffForStartDate();
					TimeEvent timeEvent=new TimeEvent();
					timeEvent.entry=lv;
					timeEvent.date=lv.getStartDate();
					
					// All-day leave goes to the pinned top group labelled "Leave", while part-day
					// leave is placed in time order by its start.
					if(lv.dayOff.isAllDay()) {
						timeEvent.timeDescription="Leave";
						listAllDayLeave.add(timeEvent);
					} else {
						timeEvent.timeDescription=sdf.format(timeEvent.date);
						listLeave.add(timeEvent);
					}
				}
				
				// Add End Date same day
				listTask=outputTask.getTaskEndDateBetweenDays("le", dayStart, dayEnd);
				for(Task task:listLeaveTask) {
					if(!task.getStart_date().equals(task.getFinish_date()))
					{
						if(task.getFinish_date().compareTo(dayStart)>=0 && task.getFinish_date().compareTo(dayEnd)<=0)
							listTask.add(task);
					}
				}
				for(Task task:listTask) {
					// Permission entries are skipped in the end-date pass.
					if(task.isPermission())
						continue;
					
					if(!eventValidation.isValidLeave(task))
						continue;
					Leave lv=new Leave(task);
					lv.setupDayOffForFinishDate();
					TimeEvent timeEvent=new TimeEvent();
					timeEvent.entry=lv;
					timeEvent.date=lv.getEndDate();
					
					if(lv.dayOff.isAllDay()) 
					{
						// A one-day all-day leave is not added again, because its start row
						// already shows it.
						if(!lv.isOneDay()) {
							timeEvent.timeDescription="Leave";
							listAllDayLeave.add(timeEvent);
						}
					} else 
					{
						timeEvent.timeDescription=sdf.format(timeEvent.date);
						listLeave.add(timeEvent);
					}
				}
				
				// Add Cross Over Date same day
				listTask=outputTask.getTaskCrossThisDate("le", dayStart, dayEnd);
				for(Task task:listLeaveTask) {
					if(!task.getStart_date().isEmpty() && !task.getFinish_date().isEmpty())
					{
						if(task.getStart_date().compareTo(dayStart)<0 && task.getFinish_date().compareTo(dayEnd)>0)
							listTask.add(task);
					}
				}
				for(Task task:listTask) {
					if(!eventValidation.isValidLeave(task))
						continue;
					Leave lv=new Leave(task);
					// A spanning leave is forced to AllDay and dated selectedDate, whatever its
					// own times are.
					lv.dayOff=DayOff.AllDay;
					TimeEvent timeEvent=new TimeEvent();
					timeEvent.entry=lv;
					timeEvent.date=selectedDate;
					timeEvent.timeDescription="Leave";
					listAllDayLeave.add(timeEvent);
				}
			}
			
			/* Meeting Start Date and End Date is same day*/
			listTask=new ArrayList<Task>();
			if(filterTask && filterMeeting) {
				listTask=outputTask.getAllEventBetweenDaysToStart(dayStart, dayEnd);
			} else if(filterMeeting) {
				listTask=outputTask.getMeetingBetweenDaysToStart(dayStart, dayEnd);
			} else if(filterTask) {
				listTask=outputTask.getTaskBetweenDaysToStart(dayStart, dayEnd);
			}
			for(Task task:listTask)
			{
				if(!eventValidation.validTask(task))
					continue;
				Meeting meeting=new Meeting(task,MeetingType.Start);
				TimeEvent timeEvent=new TimeEvent();
				timeEvent.entry=meeting;
				timeEvent.date=meeting.getStartDate();
				
				// An untimed start becomes type All and goes to the pinned group labelled Start
				// instead of being placed among the hours.
				if(meeting.isStartDateWithOutTime()) {
					meeting.setType(MeetingType.All);
					timeEvent.timeDescription=START;
					listAllDayMeeting.add(timeEvent);
				} else {
					timeEvent.timeDescription=sdf.format(timeEvent.date);
					listMeeting.add(timeEvent);
				}
			}
			
			
			// Mirrors the start pass for events ending today, using the end date and the End
			// label.
			listTask=new ArrayList<Task>();
			if(filterMeeting && filterTask) {
				listTask=outputTask.getAllEventBetweenDaysToEnd(dayStart, dayEnd);
			} else if(filterMeeting) {
				listTask=outputTask.getMeetingBetweenDaysToEnd(dayStart, dayEnd);
			} else if(filterTask) {
				listTask=outputTask.getTaskBetweenDaysToEnd(dayStart, dayEnd);
			}
			for(Task task:listTask)
			{
				if(!eventValidation.validTask(task))
					continue;
				Meeting meeting=new Meeting(task,MeetingType.End);
				TimeEvent timeEvent=new TimeEvent();
				timeEvent.entry=meeting;
				timeEvent.date=meeting.getEndDate();
				
				if(meeting.isEndDateWithOutTime()) {
					meeting.setType(MeetingType.All);
					timeEvent.timeDescription=END;
					listAllDayMeeting.add(timeEvent);
				} else {
					timeEvent.timeDescription=sdf.format(timeEvent.date);
					listMeeting.add(timeEvent);
				}
			}
			
			
			/* Meeting Start Date and End Date is not same day*/
			listTask=new ArrayList<Task>();
			if(filterMeeting && filterTask) {
				listTask=outputTask.getAllEventNotWithInThisDate(dayStart, dayEnd);
			} else if(filterMeeting) {
				listTask=outputTask.getMeetingNotWithInThisDate(dayStart, dayEnd);
			} else if(filterTask) {
				listTask=outputTask.getTaskNotWithInThisDate(dayStart, dayEnd);
			}
			for(Task task:listTask)
			{
				if(!eventValidation.validTask(task))
					continue;
				Meeting meeting=new Meeting(task,MeetingType.All);
				TimeEvent timeEvent=new TimeEvent();
				timeEvent.entry=meeting;
				timeEvent.date=selectedDate;
				timeEvent.timeDescription=ALL;
				listAllDayMeeting.add(timeEvent);
			}
			
			/* Repeat Meeting */
			if(filterMeeting)
			{
				isSameDay=true;
				// Repeat meetings are checked against selectedDate; a null repeat date means no
				// occurrence on this day.
				listTask=outputTask.getRepeatMeeting(dayStart);
				
				for(Task task:listTask)
				{
					if(!eventValidation.validTask(task))
						continue;
					Meeting meeting=new Meeting(task,MeetingType.None,selectedDate,isSameDay);
					if(meeting.getRepeatDate()==null)
						continue;
					
					// The occurrence type decides the rows: Both adds a start row and an end row,
					// Start or End adds one, and All adds a single pinned row.
					switch (meeting.getType()) {
					case Both:
						Meeting meetingStart=new Meeting(task,MeetingType.Start);
						meetingStart.setEnableRepeat(true);
						if(meetingStart.isStartDateWithOutTime()) {
							meetingStart.setType(MeetingType.All);
							listAllDayMeeting.add(createTimeEvent(meetingStart, meeting.getRepeatDate(), START));
						} else {
							listMeeting.add(createTimeEvent(meetingStart, meeting.getRepeatDate(), sdf.format(meeting.getRepeatDate())));
						}
						
						// The end row is built separately with false for the same-day flag, and
						// setEndAsRepeatDate moves its repeat date to the occurrence's end.
						Meeting meetingEnd=new Meeting(task,MeetingType.End,selectedDate,false);
						meetingEnd.setEndAsRepeatDate();
						if(meetingEnd.isEndDateWithOutTime()) {
							meetingEnd.setType(MeetingType.All);
							listAllDayMeeting.add(createTimeEvent(meetingEnd, meetingEnd.getRepeatDate(), END));
						} else {
							listMeeting.add(createTimeEvent(meetingEnd, meetingEnd.getRepeatDate(), sdf.format(meetingEnd.getRepeatDate())));
						}
						break;
					case Start:
						if(meeting.isStartDateWithOutTime()) {
							meeting.setType(MeetingType.All);
							listAllDayMeeting.add(createTimeEvent(meeting, meeting.getRepeatDate(), START));
						} else {
							listMeeting.add(createTimeEvent(meeting, meeting.getRepeatDate(), sdf.format(meeting.getRepeatDate())));
						}
						break;
					case End:
						if(meeting.isEndDateWithOutTime()) {
							meeting.setType(MeetingType.All);
							listAllDayMeeting.add(createTimeEvent(meeting, meeting.getRepeatDate(), END));
						} else {
							listMeeting.add(createTimeEvent(meeting, meeting.getRepeatDate(), sdf.format(meeting.getRepeatDate())));
						}
						break;
					case All:
						listAllDayMeeting.add(createTimeEvent(meeting, selectedDate, ALL));
						break;
					}
				}
			} // End if meeting
			
			// Reminders appear only when the validator allows them and the reminder filter is on;
			// repeat reminders are collected here and merged after the hour loop.
			boolean showReminder=eventValidation.isShowReminder();
			if(showReminder && filterReminder)
			{
				Cursor cursor;
				Reminder reminder;
				Date date;
				TimeEvent timeEvent;
				cursor=dbAdapter.getRepeatReminderExcludeDate(Util.LocalToGmt(selectedDate, "yyyy-MM-dd'T'HH:mm:ss"));
				if(cursor.moveToFirst()) {
					do {
						reminder=new Reminder(myApplication,cursor);
						if(reminder.isRemindUser())
							reminder.loadSharedUsers();
						// A null date means this repeating reminder has no occurrence on
						// selectedDate.
						date=reminder.getRepeatDate(selectedDate);
						if(date!=null) {
							timeEvent=new TimeEvent();
							timeEvent.date=date;
							timeEvent.timeDescription=sdf.format(date);
							timeEvent.entry=reminder;
							listRepeatReminder.add(timeEvent);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			// To Display 24 Hours (00:00 To 23:00)
			boolean hourChanged=true;
			// Each pass adds one hour slot and advances the calendar one hour; the pass whose hour
			// is 23 ends the loop, so a normal day yields 24 slots from 12:00 AM to 11:00 PM.
			while (hourChanged) {
				Date hourDate=calendar.getTime();
				String startTime=Util.LocalToGmt(hourDate, "yyyy-MM-dd'T'HH:mm:ss");
				if(calendar.get(Calendar.HOUR_OF_DAY)!=23) // Last hour slot - 11:00 PM
					isSameDay=true;
				else
					// Last hour reached, stop adding hours
					isSameDay=false;
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				// endTime is the next hour, so each reminder query covers the range from this
				// slot's hour to the next.
				String endTime=Util.LocalToGmt(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss");
				
				TimeEvent timeEvent=new TimeEvent();
				timeEvent.date=hourDate;
				timeEvent.timeDescription=sdf.format(timeEvent.date);
				list.add(timeEvent);
				
				/* Check if reminder available */
				if(showReminder && filterReminder)
				{
					Cursor cursor;
					Reminder reminder;
					
					cursor=dbAdapter.getReminderRangeExcludeToDate(startTime, endTime);
					if(cursor.moveToFirst())
					{
						boolean reminderIsFirst=true;
						do {
							reminder=new Reminder(myApplication,cursor);
							if(reminder.isRemindUser())
								reminder.loadSharedUsers();
							// A first reminder that falls exactly on the hour takes over the slot
							// row itself. Otherwise the bare slot may be dropped and each reminder
							// gets its own row; for example, a reminder at 10:30 keeps the 10:00
							// AM slot and adds a 10:30 AM row.
							if(reminderIsFirst) {
								if(reminder.getReminderDateInMillis()==hourDate.getTime())
								{
									reminderIsFirst=false;
									timeEvent.entry=reminder;
									continue;
								}
								removeEmptyEvent(timeEvent);
								reminderIsFirst=false;
							}
							TimeEvent reminderEvent=new TimeEvent();
							reminderEvent.entry=reminder;
							reminderEvent.date=new Date(reminder.getReminderDateInMillis());
							reminderEvent.timeDescription=sdf.format(reminderEvent.date);
							list.add(reminderEvent);
						} while (cursor.moveToNext());
					} else // Reminder doesnt exist
						removeEmptyEvent(timeEvent);
					cursor.close();
				}
				hourChanged=isSameDay;
			}
			// Timed rows are merged and sorted by date; the all-day groups are inserted at index 0
			// afterwards, with leave inserted last so it sits above the all-day meetings.
			list.addAll(listRepeatReminder);
			list.addAll(listMeeting);
			list.addAll(listLeave);
			Collections.sort(list,new Comparator<TimeEvent>() {
				@Override
				public int compare(TimeEvent lhs, TimeEvent rhs) {
					return lhs.date.compareTo(rhs.date);
				}
			});
			list.addAll(0,listAllDayMeeting);
			list.addAll(0,listAllDayLeave);
			
			// For today, the target hour is now plus one; for example, at 14:20 the scan finds the
			// first row at 15:00, and if no row has that hour the index ends at the list size.
			if(dayType.isToday()) {
				calendar=Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				int hour=calendar.get(Calendar.HOUR_OF_DAY);
				
				Calendar pickedCalendar=Calendar.getInstance();
				isSameDay=true;
				
				int length=list.size();
				int index=0;
				
				while (isSameDay) {
					if(index>=length)
						break;
					
					TimeEvent ev=list.get(index);
					pickedCalendar.setTime(ev.date);
					if(pickedCalendar.get(Calendar.HOUR_OF_DAY)==hour)
						isSameDay=false;
					else
						index++;
				}
				scrollToCurrentTimePosition=index;
			}
			// The result is not used by onPostExecute.
			return null;
		}
		
		/**
		 * Drops a bare hour slot when a repeat reminder or a timed meeting has the identical
		 * label, so a 9:00 meeting replaces the 09:00 AM slot but a 9:15 one does not; timed leave
		 * is not checked.
		 */
		private void removeEmptyEvent(TimeEvent timeEvent)
		{
			boolean canRemove=false;
			for(TimeEvent ev:listRepeatReminder) {
				if(ev.timeDescription.equals(timeEvent.timeDescription)) {
					canRemove=true;
					break;
				}
			}
			
			if(!canRemove) {
				for(TimeEvent ev:listMeeting) {
					if(ev.timeDescription.equals(timeEvent.timeDescription)) {
						canRemove=true;
						break;
					}
				}
			}
			
			if(canRemove)
				list.remove(timeEvent);
		}
		
		private TimeEvent createTimeEvent(Meeting meeting,Date date,String time)
		{
			TimeEvent timeEvent=new TimeEvent();
			timeEvent.entry=meeting;
			timeEvent.date=date;
			timeEvent.timeDescription=time;
			return timeEvent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so swapping the list and notifying the adapter here keeps the
			// adapter and its data in step.
			listEvent=list;
			eventAdapter.notifyDataSetChanged();
			
			// Today's page scrolls to the index computed in doInBackground.
			if(dayType.isToday())
				recyclerView.getLayoutManager().scrollToPosition(scrollToCurrentTimePosition);
		}
		
	}
	
	/**
	 * Chooses a holder per row from the entry's class; a null entry is a bare hour slot, and any
	 * entry that is neither Reminder nor Meeting is drawn as leave.
	 */
	private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventHolder>
    {
		private final int TYPE_EVENT=0;
		private final int TYPE_REMINDER=1;
		private final int TYPE_MEETING=2;
		private final int TYPE_LEAVE=3;
		
    	@Override
    	public int getItemViewType(int position) 
    	{
    		TimeEvent te=listEvent.get(position);
    		if(te.entry==null)
    			return TYPE_EVENT;
    		else if(te.entry instanceof Reminder)
    			return TYPE_REMINDER;
    		else if(te.entry instanceof Meeting)
    			return TYPE_MEETING;
    		else
    			return TYPE_LEAVE;
    	}
    	
		@Override
		public EventHolder onCreateViewHolder(ViewGroup parent, int type) 
		{
			// Each view type gets its own EventHolder subclass over a new EventView, and bind and
			// onClick are overridden per type.
			switch (type) {
			case TYPE_EVENT:
				return new EventHolder(new EventView(myActivity));
				
			case TYPE_REMINDER:
				return new ReminderHolder(new EventView(myActivity));
				
			case TYPE_MEETING:
				return new MeetingHolder(new EventView(myActivity));
				
			default:
				return new LeaveHolder(new EventView(myActivity));
			}
		}

		@Override
		public void onBindViewHolder(EventHolder holder, int position) {
			holder.bind(listEvent.get(position));
		}

		@Override
		public int getItemCount() {
			return listEvent.size();
		}
		
		protected class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
			protected TimeEvent timeEvent;
			private View parentView;
			protected WeeklyEventHolder holder;
			
			/**
			 * Both constructors do the same work; the description is cleared so a bare slot shows
			 * only its time.
			 */
			public EventHolder(@NonNull View itemView) {
				super(itemView);
				parentView=itemView;
				itemView.setOnClickListener(this);
				holder=new WeeklyEventHolder(itemView);
				holder.txtViewDescription.setText("");
			}

			public EventHolder(@NonNull EventView itemView) {
				super(itemView);
				parentView=itemView;
				itemView.setOnClickListener(this);
				holder=new WeeklyEventHolder(itemView);
				holder.txtViewDescription.setText("");
			}
			
			/**
			 * Subclasses call this first, then override the time label and message for their entry
			 * type.
			 */
			protected void bind(TimeEvent timeEvent)
			{
				this.timeEvent=timeEvent;
				holder.setTimeDescription(timeEvent.timeDescription);
				
				// A row with no date, or a date before currentTime, is drawn dimmed; for example,
				// a 9:00 AM slot viewed at 10:15 today is greyed out.
				if(this.timeEvent.date==null)
					disableBackground();
				else
				{
					if(this.timeEvent.date.getTime()<currentTime)
						disableBackground();
					else
						enableBackground();
				}
			}

			@Override
			public void onClick(View v) {
				// A bare slot starts a new event at that slot's time; the subclasses replace this
				// with opening their own entry.
				newEvent(timeEvent.date);
			}
			
			private void disableBackground()
			{
				parentView.setBackgroundColor(COLOR_DISABLED);
				holder.txtViewDescription.setTextColor(dimTxtColor);
			}
			
			private void enableBackground()
			{
				parentView.setBackgroundColor(Color.TRANSPARENT);
				holder.txtViewDescription.setTextColor(defaultTxtColor);
			}
		}
		
		protected class ReminderHolder extends EventHolder
		{
			private Reminder reminder=null;
			private String msg;
			private SpannableStringBuilder spnMsg=null;
			public ReminderHolder(@NonNull View itemView) {
				super(itemView);
			}
			
			public ReminderHolder(@NonNull EventView itemView) {
				super(itemView);
			}

			@Override
			public void bind(TimeEvent timeEvent) {
				super.bind(timeEvent);
				reminder=timeEvent.entry.castToReminder();
				spnMsg=new SpannableStringBuilder();
				
				// The icon and text depend on the reminder action: reminders show title and
				// description as sub-text, website and run-application entries show the
				// description, and the computer actions show their fixed messages.
				switch (reminder.getReminderAction()) {
				case RemindUser:
					holder.formatAsSubText(spnMsg, reminder.title, reminder.description);
					// Reminders shared with others get a separate icon from private ones.
					if (reminder.isReminderSharedWithOthers())
						holder.imgViewIcon.setImageBitmap(bmpRemindUser);
					else
						holder.imgViewIcon.setImageBitmap(bmpReminder);
					break;
				case OpenWebSite:
					holder.imgViewIcon.setImageBitmap(bmpWebsite);
        			msg=timeEvent.entry.description;
        			spnMsg.append(msg);
					break;
				case LogOffComputer:
					holder.imgViewIcon.setImageBitmap(bmpLogOff);
        			msg=MSG_LOGOFF;
        			spnMsg.append(msg);
        			break;
				case ShutdownComputer:
					holder.imgViewIcon.setImageBitmap(bmpShutDown);
        			msg=MSG_SHUTDOWN;
        			spnMsg.append(msg);
        			break;
				case RebootComputer:
					holder.imgViewIcon.setImageBitmap(bmpReboot);
        			msg=MSG_REBOOT;
        			spnMsg.append(msg);
        			break;
				case RunApplication:
					holder.imgViewIcon.setImageBitmap(bmpRunApplication);
					msg=timeEvent.entry.description;
        			spnMsg.append(msg);
					break;
				default:
					holder.imgViewIcon.setImageBitmap(bmpReminder);
					holder.formatAsSubText(spnMsg, reminder.title, reminder.description);
					break;
				}
				holder.txtViewDescription.setText(spnMsg);
			}
			
			@Override
			public void onClick(View v) {
				openReminder(timeEvent.entry.castToReminder().messageid);
			}
		}
		
		protected class MeetingHolder extends EventHolder
		{
			private Meeting meeting=null;
			private String msg=null;
			private String timeStr=null;
			
			public MeetingHolder(@NonNull View itemView) {
				super(itemView);
				holder.imgViewIcon.setImageResource(R.drawable.icon_calendar_meeting);
			}
			
			public MeetingHolder(@NonNull EventView itemView) {
				super(itemView);
				holder.imgViewIcon.setImageResource(R.drawable.icon_calendar_meeting);
			}

			@Override
			public void bind(TimeEvent timeEvent) {
				super.bind(timeEvent);
				meeting=timeEvent.entry.castToMeeting();
				
				// Start and End rows prefix the time with a label and a "<br/>" break, while all
				// other types show the plain time label.
				switch (meeting.getType()) {
				case Start:
					timeStr="Start<br/>"+timeEvent.timeDescription;
					break;
				case End:
					timeStr="End<br/>"+timeEvent.timeDescription;
					break;
				default:
					timeStr=timeEvent.timeDescription;
					break;
				}
				
				holder.setTimeDescription(timeStr);
				msg=timeEvent.entry.title;
				// The description is added on a second, smaller line only when it is not empty.
				if(!timeEvent.entry.description.isEmpty())
					msg+="<br/><small>"+timeEvent.entry.description+"</small>";
				holder.setMessage(msg);
			}

			@Override
			public void onClick(View v) {
				openMeeting(timeEvent.entry.castToMeeting().getTask());
			}
		}
		
		protected class LeaveHolder extends EventHolder
		{
			private Leave leave;
			private String msg=null;
			private String timeStr=null;
			
			public LeaveHolder(@NonNull View itemView) {
				super(itemView);
			}

			public LeaveHolder(@NonNull EventView itemView) {
				super(itemView);
			}
			
			@Override
			protected void bind(TimeEvent timeEvent) {
				super.bind(timeEvent);
				leave=timeEvent.entry.castToLeave();
								
				// The leave's dayOff decides the label: permission rows show start or end with the
				// time, half days show which half, and all-day rows keep the time label set when
				// the row was built.
				switch (leave.dayOff) {
				case PermissionStart:
					timeStr="TimeOff<br/>"+timeEvent.timeDescription;
					break;
				case PermissionEnd:
					timeStr="End<br/>"+timeEvent.timeDescription;
					break;
				case FirstHalf:
					timeStr="Leave<br/>1st Half";				
					break;
				case SecondHalf:
					timeStr="Leave<br/>2nd Half";				
					break;
				case AllDay:
					timeStr=timeEvent.timeDescription;
					break;
				default:
					break;
				}
				
				holder.setTimeDescription(timeStr);
				msg=timeEvent.entry.title;
				if(!timeEvent.entry.description.isEmpty())
					msg+="<br/><small>"+timeEvent.entry.description+"</small>";
				holder.setMessage(msg);
				// The icon reflects the leave's status through leaveStatusBitmap.
				holder.imgViewIcon.setImageBitmap(leaveStatusBitmap(leave));
			}

			@Override
			public void onClick(View v) {
				// Opens the task that this leave row was built from.
				openLeave(leave.getTask());
			}
		}
    }
}
