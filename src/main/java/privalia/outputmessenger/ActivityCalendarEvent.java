package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privalia.outputtaskkotlinlib.FragmentLeave;
import com.privalia.outputtaskkotlinlib.Fragment_Meeting;
import com.privalia.outputtaskkotlinlib.util.TaskConstant;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.Util;

import general.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A new calendar event at a chosen time (calendar "+", or a tap on an empty slot). Its tabs are
 * the editors of a new reminder (when the server keeps calendars), of a new meeting (when the
 * task plugin is on) and of a new leave request (when the server keeps calendars). The reminder
 * and meeting editors read the event's time from this intent
 * ("privalia.outputmessenger.calendarEventDate", GMT, yyyy-MM-dd'T'HH:mm:ss); the meeting also
 * reads the project and chat room the calendar has selected. Each editor saves and closes the
 * screen itself; back is offered to the editor shown first.
 */
public class ActivityCalendarEvent extends BaseActivity
{
    private static final String KEY_EVENT_DATE = "privalia.outputmessenger.calendarEventDate";
    private static final String TITLE_LEAVE = "Leave";

    /**
     * projectName and roomKey name the chat room new meetings belong to ("" for none);
     * taskProjectId and meetingProjectId are the task and meeting projects (0 for none).
     */
    public static void start(Activity activity, Date date, String projectName, String roomKey, long taskProjectId, long meetingProjectId)
    {
        Intent intent = new Intent(activity, ActivityCalendarEvent.class);
        intent.putExtra(KEY_EVENT_DATE, Util.LocalToGmt(date, "yyyy-MM-dd'T'HH:mm:ss"));
        intent.putExtra(TaskConstant.KEY_SOURCE, "mt");
        intent.putExtra(TaskConstant.KEY_PROJECT_ID, taskProjectId);
        intent.putExtra(TaskConstant.KEY_MEETING_PROJECT_ID, meetingProjectId);
        // The meeting editor adds the room as a follower when a display name is given, and then
        // needs its key as well.
        if(projectName != null && !projectName.isEmpty() && roomKey != null)
        {
            intent.putExtra(TaskConstant.KEY_PROJECT_DISPLAYNAME, projectName);
            intent.putExtra(TaskConstant.KEY_PROJECTKEY, roomKey);
        }
        intent.putExtra(TaskConstant.KEY_SHOWCHATICON, false);
        activity.startActivity(intent);
    }

    private final ArrayList<String> titles = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication app = (MyApplication) getApplication();

        if(app.isCalendarSupport())
            titles.add(getResources().getString(R.string.reminder));
        if(app.isTaskPluginEnabled())
            titles.add(getResources().getString(R.string.calendar_meeting));
        // the user's own leave request (FragmentLeave's new request form has no toolbar of its own)
        if(app.isCalendarSupport())
            titles.add(TITLE_LEAVE);
        if(titles.isEmpty())
        {
            finish();
            return;
        }

        setContentView(R.layout.layout_media);
        Toolbar toolbar = findViewById(R.id.layout_media_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The title is the event's day in the device's zone.
        long eventTime = Util.millisFromString(getIntent().getStringExtra(KEY_EVENT_DATE), "yyyy-MM-dd'T'HH:mm:ss");
        toolbar.setTitle(new SimpleDateFormat("EEE, dd MMM yyyy").format(new Date(eventTime)));
        toolbar.setNavigationIcon(R.drawable.icon_task_backarrow_white);
        toolbar.setNavigationOnClickListener(v -> {
            if(editorAllowsClose(KeyEvent.KEYCODE_BACK, null))
                finish();
        });

        ViewPager viewPager = findViewById(R.id.layout_media_viewPager);
        viewPager.setAdapter(new EditorAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.layout_media_tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Asks the editor on the current tab, the only resumed one, whether the screen may close.
     */
    private boolean editorAllowsClose(int keyCode, KeyEvent event)
    {
        for(Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if(!fragment.isResumed())
                continue;
            if(fragment instanceof com.privalia.outputdrive.callbacks.FragmentCallback)
                return ((com.privalia.outputdrive.callbacks.FragmentCallback) fragment).fragmentKeyDown(keyCode, event);
            if(fragment instanceof com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback)
                return ((com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback) fragment).fragmentKeyDown(keyCode, event);
        }
        return true;
    }

    /** Back closes the screen only when the editor allows it; otherwise the editor takes over. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && !editorAllowsClose(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /** One page per tab title; only the page shown is resumed. */
    private class EditorAdapter extends FragmentPagerAdapter
    {
        EditorAdapter(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position)
        {
            if(titles.get(position).equals(getResources().getString(R.string.reminder)))
                return new FragmentReminder();
            if(titles.get(position).equals(TITLE_LEAVE))
                return new FragmentLeave();
            return new Fragment_Meeting();
        }

        @Override
        public int getCount()
        {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }
}
