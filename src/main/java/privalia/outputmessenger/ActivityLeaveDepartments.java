/*
 * Hosts FragmentLeaveDepartments in a FrameLayout built in code, reusing it by tag after
 * recreation. Opening is guarded: the screen starts only when the application reports that
 * calendar settings are supported.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

public class ActivityLeaveDepartments extends BaseActivity
{
    public static void open(Context context)
    {
        // When the server lacks calendar-settings support, the update alert is shown and no
        // activity is started.
        if (!MyApplication.appInstance.isCalendarSettingsSupport()) {
            MyApplication.appInstance.showUpdateServerAlert(context);
            return;
        }

        Intent intent = new Intent(context, ActivityLeaveDepartments.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // A tag lookup keeps a fragment restored after recreation from being added a second time.
        FragmentLeaveDepartments f1 = (FragmentLeaveDepartments) fm.findFragmentByTag("OUM_TAG_LEAVE_DEPARTMENTS");
        if (f1 == null)
        {
            f1 = new FragmentLeaveDepartments();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, f1, "OUM_TAG_LEAVE_DEPARTMENTS");
            ft.commit();
        }
    }
}
