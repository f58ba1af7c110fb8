/*
 * Hosts FragmentFileViewer in a FrameLayout built in code, and reuses the fragment that survives
 * recreation instead of adding a second one. One start method opens it with pickerMode false. The
 * other opens it for a result with the caller's pickerMode and request code. The back key is first
 * offered to the fragment, which decides whether back continues.
 */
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

public class ActivityFileViewer extends BaseActivity
{
    private FragmentCallback callback = null;

    public static void start(Context context)
    {
        Intent intent = new Intent(context, ActivityFileViewer.class);
        intent.putExtra("privalia.outputmessenger.pickerMode", false);
        context.startActivity(intent);
    }

    public static void start(Activity activity, boolean pickerMode, int requestCode)
    {
        Intent intent = new Intent(activity, ActivityFileViewer.class);
        intent.putExtra("privalia.outputmessenger.pickerMode", pickerMode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag finds the fragment restored after a configuration change, so only one
        // copy is ever attached.
        FragmentFileViewer fragment = (FragmentFileViewer)fm.findFragmentByTag("OUM_TAG_FILE_VIEWER");
        if(fragment == null)
        {
            fragment = new FragmentFileViewer();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUM_TAG_FILE_VIEWER");
            ft.commit();
        }
        // This assignment compiles only because FragmentFileViewer is a FragmentCallback; the
        // reference is kept for onKeyDown.
        this.callback = fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // If the fragment returns true, super handles back as usual; if it returns false, back
            // is consumed, for example while the fragment handles it itself.
            boolean result = callback.fragmentKeyDown(keyCode, event);
            if(result)
                return super.onKeyDown(keyCode, event);
            else
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
