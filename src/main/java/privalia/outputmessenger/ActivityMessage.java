/*
 * Hosts FragmentMessage in a FrameLayout built in code, adding it only when no fragment with its
 * tag is attached. The class also publishes extra-key names for a title, a message and a sender
 * name.
 */
package privalia.outputmessenger;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

public class ActivityMessage extends BaseActivity
{
    /**
     * Public constants naming intent extras; this class declares them but reads none of them
     * itself.
     */
    public static final String KEY_TITLE = "com.privalia.outputmessenger.aMTitle";
    public static final String KEY_MESSAGE = "com.privalia.outputmessenger.aMMessage";
    public static final String KEY_FROM_NAME = "com.privalia.outputmessenger.aMFromName";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);

        FragmentManager fm = getSupportFragmentManager();
        // If the fragment already exists after recreation, it is reused as is.
        FragmentMessage f1 = (FragmentMessage) fm.findFragmentByTag("OUM_TAG_MESSAGE");
        if (f1 == null)
        {
            f1 = new FragmentMessage();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, f1, "OUM_TAG_MESSAGE");
            ft.commit();
        }
    }
}
