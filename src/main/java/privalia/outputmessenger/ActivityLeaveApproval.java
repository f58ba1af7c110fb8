/*
 * Hosts FragmentLeaveApproval in a FrameLayout built in code, reusing the fragment that is already
 * attached after recreation. The fragment is kept as a FragmentCallback so onKeyDown can ask it
 * about the back key. Unlike the file viewer, a true answer from the fragment here makes the
 * activity return false.
 */
package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdrive.callbacks.FragmentCallback;

import com.privalia.srimaxutility.BaseActivity;

//To show Leave Approval information (Requests)
public class ActivityLeaveApproval extends BaseActivity
{
    /**
     * Assigned in onCreate to the hosted fragment; onKeyDown uses it for the back key.
     */
    private FragmentCallback fragmentCallback = null;

    public static void open(Context context)
    {
        Intent intent = new Intent(context, ActivityLeaveApproval.class);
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
        // A lookup by tag, so a fragment restored after recreation is reused, not duplicated.
        FragmentLeaveApproval f1 = (FragmentLeaveApproval) fm.findFragmentByTag("OUM_TAG_LEAVE_APPROVAL");
        if (f1 == null)
        {
            f1 = new FragmentLeaveApproval();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, f1, "OUM_TAG_LEAVE_APPROVAL");
            ft.commit();
        }

        // Compiles only because FragmentLeaveApproval implements FragmentCallback.
        fragmentCallback = f1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // super runs for every key, and its result is returned unless the fragment takes back.
        boolean handled = super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // For back, this returns false when the fragment returns true and super's result
            // otherwise; every other key returns super's result.
            boolean isAllowed = fragmentCallback.fragmentKeyDown(keyCode, event);
            if(isAllowed)
                return false;
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        // Only delegates to super; no state here depends on the new configuration.
        super.onConfigurationChanged(newConfig);
    }
}
