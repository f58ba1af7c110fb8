package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

/**
 * The media of one chat (chat menu, Media): Fragment_Media with its All / Photos / Videos /
 * Audio / Documents / Links tabs. The fragment reads the chat's jabber id from this intent.
 */
public class Activity_Media extends BaseActivity
{
    public static void open(Activity activity, String jabberid)
    {
        Intent intent = new Intent(activity, Activity_Media.class);
        intent.putExtra("privalia.outputmessenger.jabberid", jabberid);
        activity.startActivity(intent);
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
        Fragment_Media fragment = (Fragment_Media) fm.findFragmentByTag("OUM_TAG_MEDIA");
        if(fragment == null)
        {
            fragment = new Fragment_Media();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUM_TAG_MEDIA");
            ft.commit();
        }
    }
}
