package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privalia.srimaxutility.Util;

/**
 * The calendar opened from the Messenger bar's calendar icon (the bottom tab shows the same
 * fragment inside Activity_list). It hosts FragmentCalendar; back first closes the fragment's
 * open drawer.
 */
public class ActivityCalendar extends FragmentHostActivity
{
    public static void start(Activity activity)
    {
        // as the bottom bar's calendar tab (Activity_list): without exact alarms no reminder could be saved
        if(!Util.canScheduleAlarm(activity))
        {
            ((MyApplication) activity.getApplication()).showAlarmAndReminderAlert(activity);
            return;
        }
        activity.startActivity(new Intent(activity, ActivityCalendar.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        backHandler = hostFragment("OUM_TAG_CALENDAR", FragmentCalendar::new, null);
    }
}
