/*
 * Wraps a meeting task for a calendar row and, for repeating tasks, works out whether and how the
 * task falls on a given header day. The four-argument constructor stores the task, the requested
 * part of the span and the header day. When repeat is set, it calls calculateRepeat, which applies
 * the task's repeat rule. A match sets meetingType and repeatDate; otherwise repeatDate stays
 * null. getDate returns repeatDate for repeating rows and a parsed task date otherwise, and
 * setEndAsRepeatDate, setEnableRepeat and setType let callers override that state afterwards.
 */
package notes;

import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.srimaxutility.PrivaliaDateUtils;
import com.privalia.srimaxutility.Util;

import general.RepeatAction;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import leave.LeaveSettingsHandler;

public class Meeting extends Entry
{
    private Task task;
    private MeetingType  meetingType = null;
    public  String timeDescription = "";
    /**
     * The header day with the task's clock time applied; it stays null until a repeat calculation
     * matches the header day.
     */
    private Date repeatDate;
    private Date headerDate;
    /**
     * Chooses between repeatDate and the task's own parsed dates in getDate.
     */
    private boolean meetingRepeat;

    /**
     * headerDate must be non-null when repeat is true, because calculateRepeat passes it to
     * Calendar.setTime. The type given here is only the starting value, and a repeat calculation
     * may replace it.
     */
    public Meeting(Task task, MeetingType type, Date headerDate, boolean repeat)
    {
        this.task = task;
        this.title = task.getName();

        this.description = this.task.getDescription();
        meetingType = type;
        this.headerDate = headerDate;
        meetingRepeat = repeat;
        this.type = EntryType.MEETING;

         if(repeat)
         {
             calculateRepeat();
         }
    }


    public Meeting(Task task, MeetingType type, Date headerDate)
    {
        this(task,type,headerDate,false);
    }

    /**
     * Non-repeating shortcut; headerDate is null in this form.
     */
    public Meeting(Task task, MeetingType type)
    {
        this(task, type,null);
    }

    /**
     * Returns at once, leaving repeatDate null, when the task has no repeat code. A task with only
     * one of its two dates goes to calculateRepeatDate with that date. A task with both dates has
     * its span matched against the header day by repeat rule.
     */
    private void calculateRepeat()
    {
        if(task.getRepeat().isEmpty())
        {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(headerDate);

        // Only a finish date is known, so the occurrence is treated as the meeting's end; the next
        // branch does the same for a start-only task.
        if(task.getStart_date().isEmpty()) {

            Calendar finishCalen = Calendar.getInstance();
            finishCalen.setTimeInMillis(this.task.localFinishDateMillis());
            this.calculateRepeatDate(cal, finishCalen,MeetingType.End);
            return;
        }

        if(task.getFinish_date().isEmpty()) {
            Calendar startCalen = Calendar.getInstance();
            startCalen.setTimeInMillis(this.task.localStartDateMillis());
            this.calculateRepeatDate(cal, startCalen,MeetingType.Start);
            return;
        }

        Calendar startCalen = Calendar.getInstance();
        startCalen.setTimeInMillis(this.task.localStartDateMillis());

        Calendar finishCalen = Calendar.getInstance();
        finishCalen.setTimeInMillis(this.task.localFinishDateMillis());

        // The repeat code must be an integer string; Integer.parseInt throws NumberFormatException
        // otherwise.
        int repeatVal =  Integer.parseInt(task.getRepeat());
        RepeatAction repeatAction = RepeatAction.repeatActionFromInt(repeatVal);
        switch (repeatAction)
        {
            // WorkingDay returns with no occurrence on a non-working day for this task's server.
            // Otherwise it falls through to Daily, which marks the single-day occurrence as Both
            // and puts the start time on the header day.
            case WorkingDay :
                boolean isWorking = LeaveSettingsHandler.getInstance().isWorkingDay(cal,task.getRemoteServerId());
                if(!isWorking)
                {
                    return;
                }
            case Daily:
                meetingType = MeetingType.Both;
                changeTime(startCalen, cal);

                break;

            // Compares the span length in whole days (daysi) with how far into a week the header
            // lies from the start. For example, start Monday 09:00 and finish Wednesday 17:00 give
            // daysi 2. A header on the next Monday gives dayDiff 7 and remainder 0, so Start.
            // Tuesday gives 1, so All; Wednesday gives 2, so End with the finish time; Thursday
            // gives 3, so no occurrence. The zero test comes first, so a same-day span is Start.
            case Weekly:

                //trim time milliseconds ms , seconds ms , minutes ms etc
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startCalen.getTime());
                PrivaliaDateUtils.getStart(startCal);

                Calendar finishCal = Calendar.getInstance();
                finishCal.setTime(finishCalen.getTime());
                PrivaliaDateUtils.getStart(finishCal);

                long diffInMillisec = finishCal.getTimeInMillis() - startCal.getTimeInMillis();

                long daysi = TimeUnit.MILLISECONDS.toDays(diffInMillisec);

                long headerDateMillis = cal.getTimeInMillis();
                long startDateMillis = startCal.getTimeInMillis();

                long diff = headerDateMillis - startDateMillis;
                long dayDiff = TimeUnit.MILLISECONDS.toDays(diff);

                long remainingdays = dayDiff % 7;

                if(remainingdays == 0)
                {
                    meetingType = MeetingType.Start;
                    changeTime(startCalen, cal);
                }
                else if(remainingdays == daysi)
                {
                    meetingType = MeetingType.End;
                    changeTime(finishCalen, cal);
                }
                else if(remainingdays < daysi)
                {
                    meetingType = MeetingType.All;
                }
                else
                {
                    return;
                }

                break;
            // Shifts both trimmed dates by the whole months from start to the header day, then
            // compares them with headerDate. Equal to both gives Both, to the start only Start, to
            // the end only End, strictly between gives All, and anything else gives no occurrence.
            // For example, a span from the 3rd to the 5th with a header on the 4th of a later
            // month is All. An equal result needs headerDate to hold exactly the trimmed day
            // start.
            case Monthly: {

                //trim time milliseconds ms , seconds ms , minutes ms etc
                Calendar startCal1 = Calendar.getInstance();
                startCal1.setTime(startCalen.getTime());
                PrivaliaDateUtils.getStart(startCal1);

                Calendar finishCal1 = Calendar.getInstance();
                finishCal1.setTime(finishCalen.getTime());
                PrivaliaDateUtils.getStart(finishCal1);

                int monthdiff = PrivaliaDateUtils.monthsBetweenDates(startCal1.getTime(),cal.getTime());

                startCal1.add(Calendar.MONTH, monthdiff);
                finishCal1.add(Calendar.MONTH, monthdiff);

                //Check header with start & end dates

                Date StartDate = startCal1.getTime();
                Date EndDate = finishCal1.getTime();

                int startcompare = StartDate.compareTo(headerDate);
                int endcompare = EndDate.compareTo(headerDate);

                if (startcompare == 0 && endcompare == 0) {

                    this.meetingType = MeetingType.Both;
                    changeTime(startCalen, cal);
                }
                else if(startcompare == 0) {

                    this.meetingType = MeetingType.Start;
                        changeTime(startCalen, cal);
                }
                else if (endcompare == 0) {

                    this.meetingType = MeetingType.End;
                    changeTime(finishCalen,cal);

                }
                else if(startcompare < 0 && endcompare > 0) {

                    this.meetingType = MeetingType.All;

                } else {
                    return;
                }
                break;
            }case Annually: {

                //trim time milliseconds ms , seconds ms , minutes ms etc
                Calendar startCal1 = Calendar.getInstance();
                startCal1.setTime(startCalen.getTime());
                PrivaliaDateUtils.getStart(startCal1);

                Calendar finishCal1 = Calendar.getInstance();
                finishCal1.setTime(finishCalen.getTime());
                PrivaliaDateUtils.getStart(finishCal1);

                int monthdiff = PrivaliaDateUtils.yearsBetweenDates(startCal1.getTime(),cal.getTime());

                startCal1.add(Calendar.YEAR, monthdiff);
                finishCal1.add(Calendar.YEAR, monthdiff);

                //Check header with start & end dates

                Date StartDate = startCal1.getTime();
                Date EndDate = finishCal1.getTime();

                int startcompare = StartDate.compareTo(headerDate);
                int endcompare = EndDate.compareTo(headerDate);

                if (startcompare == 0 && endcompare == 0) {

                    this.meetingType = MeetingType.Both;
                    changeTime(startCalen, cal);
                }
                else if(startcompare == 0) {

                    this.meetingType = MeetingType.Start;
                    changeTime(startCalen, cal);
                }
                else if (endcompare == 0) {

                        this.meetingType = MeetingType.End;
                        changeTime(finishCalen,cal);

                }
                else if(startcompare < 0 && endcompare > 0) {

                    this.meetingType = MeetingType.All;

                }
                else {
                    return;
                }
                break;
            }
            default:
                break;
        }

        // Reached after a match or for an unlisted rule. For All and unlisted rules, cal keeps
        // headerDate's own time.
        this.repeatDate = cal.getTime();
    }

    /**
     * Handles a task with a single known date. The fixed type is set first, so it stays even when
     * the header day does not match and repeatDate stays null. The second calendar holds that
     * known date despite its parameter name, and a match copies its clock time onto the header
     * day.
     */
    private void calculateRepeatDate(Calendar headerDateCalendar, Calendar startDateCalendar, MeetingType type)
    {
        this.meetingType = type;

        int repeatVal =  Integer.parseInt(task.getRepeat());
        RepeatAction repeatAction = RepeatAction.repeatActionFromInt(repeatVal);
        //Check with header date
        switch (repeatAction)
        {
            // WorkingDay needs a working header day and then falls through to Daily, which matches
            // every day.
            case WorkingDay :
                boolean isWorking = LeaveSettingsHandler.getInstance().isWorkingDay(headerDateCalendar,task.getRemoteServerId());
                if(!isWorking)
                {
                    return;
                }
            case Daily :
                break;

            // Weekly matches on the same weekday, Monthly on the same day of month, and Annually
            // on the same day and month. For example, a known date on the 31st never matches a
            // month with fewer days.
            case Weekly:
                int startidayOfWeek = headerDateCalendar.get(Calendar.DAY_OF_WEEK);
                int endDayOfWeek = startDateCalendar.get(Calendar.DAY_OF_WEEK);
                if (startidayOfWeek == endDayOfWeek) {


                } else {
                    return;
                }
                break;
            case Monthly:

                int datingivenstart = headerDateCalendar.get(Calendar.DAY_OF_MONTH);
                int datingivenend = startDateCalendar.get(Calendar.DAY_OF_MONTH);
                if (datingivenstart == datingivenend) {

                } else {
                    return;
                }
                break;
            case Annually:
                int dateformonth = headerDateCalendar.get(Calendar.DAY_OF_MONTH);
                int refernace =  startDateCalendar.get(Calendar.DAY_OF_MONTH);

                int monthstart = headerDateCalendar.get(Calendar.MONTH);
                int monthend =  startDateCalendar.get(Calendar.MONTH);

                if (dateformonth == refernace && monthstart == monthend) {

                } else {
                    return;
                }
                break;
            default:
                break;
        }


        // Changes the header calendar in place; calculateRepeat created it for this call only.
        changeTime(startDateCalendar, headerDateCalendar);
        this.repeatDate  = headerDateCalendar.getTime();
    }

    public Date getRepeatDate()
    {
        return repeatDate;
    }

   public Date getHeaderDate()
    {
        return headerDate;
    }


    /**
     * Parses the raw start string, whereas calculateRepeat reads the task's local millisecond
     * values.
     */
    public Date getStartDate()
    {
        String millis = task.getStart_date();


        long timeinMill = Util.millisFromString(millis,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");



        return new Date(timeinMill);
    }

    public Date getEndDate()
    {
        String millis = task.getFinish_date();

        long timeinMill = Util.millisFromString(millis,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return new Date(timeinMill);
    }

    public Task getTask()
    {
        return task;
    }


    public MeetingType getType()
    {
        return meetingType;
    }

    /**
     * For non-repeating rows, Start and Both show the start date, End shows the end date, and All
     * or None fall back to the start date. A repeating row returns repeatDate, which is null when
     * no occurrence matched.
     */
    public  Date getDate()
    {
        if(meetingRepeat)
        {
            return repeatDate;
        }

        switch (meetingType)
        {
            case Start:
            case Both:
                return getStartDate();

            case End:
                return getEndDate();
        }

        return getStartDate();
    }

    /**
     * Forces this row to show the task's end on the header day. It turns repeat mode on, sets the
     * type to End and sets repeatDate to headerDate's day with the local finish time; headerDate
     * must be set.
     */
    public void setEndAsRepeatDate()
    {
        meetingRepeat = true;
        meetingType = MeetingType.End;

        Calendar finishCal = Calendar.getInstance();
        finishCal.setTimeInMillis(this.task.localFinishDateMillis());

        Calendar headerCal = Calendar.getInstance();
        headerCal.setTime(headerDate);

        changeTime(finishCal,headerCal);

        repeatDate = headerCal.getTime();
    }

    public void  setEnableRepeat(boolean enable)
    {
        meetingRepeat = enable;
    }

    public void setType(MeetingType type)
    {
        meetingType = type;
    }


    /**
     * Reads the start in Calendar's default time zone; exactly 00:00 counts as no time, whatever
     * the seconds are.
     */
    public boolean isStartDateWithOutTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDate());
        return  cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0;
    }

    public boolean isEndDateWithOutTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getEndDate());
        return  cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0;
    }

    public boolean isTask()
    {
        return  task.isTask();
    }


    /**
     * Which part of a span a row shows: the Start or End day, All for a day strictly inside, or
     * Both when start and end fall on the same day.
     */
    public enum MeetingType
    {
        Start,
        End,
        All,
        Both,
        None,
    }

}
