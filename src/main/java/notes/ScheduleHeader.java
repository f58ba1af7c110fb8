package notes;

import java.util.Date;

/**
 * The day header of the week schedule: the date, its day number and the line shown beside it.
 */
public class ScheduleHeader extends Entry {
    public Date dateHeader;
    /** The day of the month, e.g. "07". */
    public String stringDate = "";
    public String headerDescription = "";

    public ScheduleHeader(Date dateHeader) {
        this.dateHeader = dateHeader;
        this.type = EntryType.HEADER;
    }
}
