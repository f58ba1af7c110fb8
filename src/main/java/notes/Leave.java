/*
 * Wraps a leave task for calendar display. The constructor builds the title from the creator,
 * using "Me" for the current user, and copies the description. The other methods read dates,
 * day-off markers and status straight from the task. dayOff is shared state that both setup
 * methods overwrite, so a caller sets it for the start or the finish date just before reading it.
 */
package notes;

import com.privalia.outputtaskkotlinlib.database.model.Task;
import com.privalia.outputtaskkotlinlib.general.DayOff;
import com.privalia.srimaxutility.Util;

import java.util.Date;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class Leave extends Entry
{
    private Task task;

    public DayOff dayOff;
    public Date activeDate;
    public String timeDescription;

    public Leave(Task task)
    {
        this.task = task;
        this.type = EntryType.LEAVE;

        // Appending "" turns the creator value into a String so it can be compared with the stored
        // current user id.
        String createdLeave = this.task.getCreated_by() + "";
        String currentUserId = MyApplication.appInstance.getDataBaseAdapter().myuserid;
        if(currentUserId.equals(createdLeave))
        {
            this.title = "Me";
        }
        else
        {
            this.title = MyApplication.appInstance.getDataBaseAdapter().getNameFromUserid(createdLeave);
        }

        this.description = task.getDescription();
    }

    public Task getTask()
    {
        return task;
    }

    public Date getStartDate()
    {
        String millis = task.getStart_date();
        // Parses the stored text with a pattern that ends in a literal Z; getEndDate below uses
        // the same pattern.
        long timeinMill = Util.millisFromString(millis,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return new Date(timeinMill);
    }

    public Date getEndDate()
    {
        String millis = task.getFinish_date();

        long timeinMill = Util.millisFromString(millis,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return new Date(timeinMill);
    }

    public void setupDayOffForStartDate()
    {
        // Permission tasks get the fixed PermissionStart marker. Other leaves take the task's own
        // start day-off value; the finish version mirrors this.
        if(task.isPermission())
        {
            this.dayOff = DayOff.PermissionStart;
        }
        else
        {
            this.dayOff = task.dayOff();
        }
    }

    public void setupDayOffForFinishDate()
    {
        if(task.isPermission())
        {
            this.dayOff = DayOff.PermissionEnd;
        }
        else
        {
            this.dayOff = task.finishDayOff();
        }
    }

    public boolean isOneDay()
    {
        return  task.isDay();
    }

    /**
     * Checks approved, then declined, then cancelled, so the first matching status wins; a leave
     * in none of these states gets the plain leave icon.
     */
    public int getStatusImage()
    {
            if(task.isLeaveApproved())
            {
                return R.drawable.icon_calendar_leave_approved_filled;
            }
            else if(task.isLeaveDeclined())
            {
                return R.drawable.icon_calendar_leave_declined_filled;
            }
            else if(task.isLeaveCancelled())
            {
                return  R.drawable.icon_calendar_leave_cancelled_filled;
            }

        return R.drawable.icon_calendar_leave_filled;
    }

}
