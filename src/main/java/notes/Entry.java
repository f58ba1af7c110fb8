/*
 * Base type for calendar and notes entries. It holds the shared display fields and helpers that
 * subclasses use. Each subclass constructor sets the type string from EntryType, and isReminder
 * and isMeeting test it; the cast helpers depend on that check.
 */
package notes;

import com.privalia.outputtaskkotlinlib.ui.calendar.DayType;
import com.privalia.srimaxutility.PrivaliaDayUtils;

import java.util.Calendar;

import org.jivesoftware.smack.util.StringUtils;

public  abstract class  Entry
{
    public static String COLUMN_TYPE = "Type";

    protected final int REVISON_MODIFIED = -1;

    public String type = "";
    public String title = "";
    public String description = "";
    public boolean lastEntry = false;
    public DayType dayType;
    public PrivaliaDayUtils dayUtil = PrivaliaDayUtils.None;

    protected String generateEntryMessageId()
    {
        return "Andy" + StringUtils.randomString(8);
    }


    public boolean isReminder()
    {
        return type.equals(EntryType.REMINDER);
    }

    /**
     * Throws ClassCastException when this entry is not a Reminder, so check the type first; the
     * other two casts follow the same rule.
     */
    public Reminder castToReminder()
    {
        return (Reminder) this;
    }

    public Meeting castToMeeting()
    {
        return (Meeting) this;
    }

    public Leave castToLeave()
    {
        return (Leave) this;
    }

    public Boolean isMeeting()
    {
        return type.equals(EntryType.MEETING);
    }

    /**
     * Copies only the hour and minute from source into target and zeroes the seconds and
     * milliseconds, keeping target's own date. For example, a target at 10:42:13.500 and a source
     * at 09:30 give the target's day at 09:30:00.000.
     */
    protected void changeTime( Calendar sourceCalendar,Calendar targetCalendar)
    {

        targetCalendar.set(Calendar.HOUR_OF_DAY, sourceCalendar.get(Calendar.HOUR_OF_DAY));
        targetCalendar.set(Calendar.MINUTE, sourceCalendar.get(Calendar.MINUTE));

        targetCalendar.set(Calendar.SECOND, 0);
        targetCalendar.set(Calendar.MILLISECOND, 0);

    }

}
