/*
 * Supplies day or week calendar pages for a pager that behaves as if endless. It reports 10000
 * pages and exposes the middle one as a starting point, so users can swipe far in either
 * direction. Each page fragment receives only its position, in its arguments.
 */
package adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import general.CalendarViewType;

import privalia.outputmessenger.FragmentCalendarDay;
import privalia.outputmessenger.FragmentCalendarWeek;

public class CalendarPagerAdapter extends FragmentPagerAdapter
{
    private CalendarViewType calendarViewType = null;
    private static final int MAX_COUNT = 10000;
    /**
     * Half of MAX_COUNT, which is 5000. Starting here leaves 5000 pages before this page and 4999
     * after it.
     */
    public static final int MIDDLE_PAGER = (int)(MAX_COUNT*0.5);

    public CalendarPagerAdapter(FragmentManager fragmentManager, CalendarViewType calendarViewType)
    {
        // Only the visible fragment is moved to the resumed state; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.calendarViewType = calendarViewType;
    }

    public void setCalendarViewType(CalendarViewType calendarViewType)
    {
        this.calendarViewType = calendarViewType;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;

        // The view type is read on each call. Because only newly created pages reach this method,
        // pages already made keep the type they were built with.
        switch (calendarViewType)
        {
            case Day:
                fragment = new FragmentCalendarDay();
                break;

            case Week:
                fragment = new FragmentCalendarWeek();
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("com.privalia.outputmessenger.calendarPosition", position);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return super.getItemPosition(object);
    }

    @Override
    public int getCount()
    {
        return MAX_COUNT;
    }
}
