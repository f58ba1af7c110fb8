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
 * Chat appearance settings (Settings, or the chat menu). It hosts FragmentChatAppearance. Back is
 * first offered to the fragment, which may hold the screen open while it sends changed settings
 * to the server and then closes it itself.
 */
public class ActivityChatAppearance extends BaseActivity
{
    private FragmentCallback fragmentCallback = null;

    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity, ActivityChatAppearance.class));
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
        FragmentChatAppearance fragment = (FragmentChatAppearance) fm.findFragmentByTag("OUM_TAG_CHAT_APPEARANCE");
        if(fragment == null)
        {
            fragment = new FragmentChatAppearance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUM_TAG_CHAT_APPEARANCE");
            ft.commit();
        }
        fragmentCallback = fragment;
    }

    /**
     * Back goes to the default handling only when the fragment returns true; otherwise the fragment
     * has taken over closing and the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && !fragmentCallback.fragmentKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
