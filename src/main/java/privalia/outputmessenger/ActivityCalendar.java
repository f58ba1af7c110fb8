package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdrive.callbacks.FragmentCallback;
import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

/**
 * The calendar opened from the Messenger bar's calendar icon (the bottom tab shows the same
 * fragment inside Activity_list). It hosts FragmentCalendar; back first closes the fragment's
 * open drawer.
 */
public class ActivityCalendar extends BaseActivity
{
    private FragmentCallback fragmentCallback = null;

    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity, ActivityCalendar.class));
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentCalendar fragment = (FragmentCalendar) fm.findFragmentByTag("OUM_TAG_CALENDAR");
        if(fragment == null)
        {
            fragment = new FragmentCalendar();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUM_TAG_CALENDAR");
            ft.commit();
        }
        fragmentCallback = fragment;
    }

    /**
     * Back goes to the default handling only when the fragment returns true; otherwise it only
     * closed the drawer and the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && !fragmentCallback.fragmentKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
