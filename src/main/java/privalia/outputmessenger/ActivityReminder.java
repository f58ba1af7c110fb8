/*
 * Hosts the reminder fragment in a frame layout built in code. start opens it with an optional
 * message id, while create passes a reminder time converted to GMT text and refuses times in the
 * past with a toast. onCreate adds the fragment once and keeps it as a FragmentCallback so the
 * back key is offered to it first.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.Util;

import java.util.Date;

public class ActivityReminder extends BaseActivity {


    private FragmentReminder fragmentReminder = null;
    private FragmentCallback fragmentCallback = null;

    public static void start(Context context, String messageId) {

        Intent intent = new Intent(context, ActivityReminder.class);

        // When the id is null the extra is left out, so the fragment finds no value under that
        // key.
        if (messageId != null) {

            intent.putExtra("privalia.outputmessenger.notesmessageid", messageId);
        }

        context.startActivity(intent);
    }


    public static void create(Context context, Date reminderDate) {

        // Compares epoch milliseconds, so a time equal to now still passes; a past time only shows
        // the toast and opens nothing.
        if (reminderDate.getTime() < new Date().getTime()) {

            ActivityUtil.showToastMessageAsCenter(context, context.getResources().getString(R.string.need_future_date_to_schedule_a_event));
            return;
        }


        Intent intent = new Intent(context, ActivityReminder.class);
        intent.putExtra("notes.reminderDate", Util.LocalToGmt(reminderDate, "yyyy-MM-dd'T'HH:mm:ss"));

        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentReminder = (FragmentReminder) fragmentManager.findFragmentByTag("OUM_TAG_REMINDER");

        if (this.fragmentReminder == null) {

            fragmentReminder = new FragmentReminder();
            // Only a newly created fragment gets the root view; one restored by the fragment
            // manager does not receive it again.
            fragmentReminder.setRootView(frameLayout);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.util_id_2, fragmentReminder, "OUM_TAG_REMINDER");
            fragmentTransaction.commit();
        }

        // Assigned from either the restored or the new fragment, so the back-key path below works
        // in both cases.
        fragmentCallback = fragmentReminder;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (fragmentCallback != null) {

                // True from the fragment lets super.onKeyDown run its default back handling; false
                // skips super, so that default action does not run.
                if (fragmentCallback.fragmentKeyDown(keyCode, event)) {

                    return super.onKeyDown(keyCode, event);
                } else {

                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
