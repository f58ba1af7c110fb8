package privalia.outputmessenger;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

/**
 * The forgot-password screen opened from the sign-in page. It hosts Fragment_ForgotPassword, which
 * walks through the e-mail, code and new-password steps and finishes this activity when done.
 */
public class Activity_ForgotPassword extends BaseActivity
{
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
        Fragment_ForgotPassword fragment = (Fragment_ForgotPassword) fm.findFragmentByTag("OUM_TAG_FORGOT_PASSWORD");
        if(fragment == null)
        {
            fragment = new Fragment_ForgotPassword();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "OUM_TAG_FORGOT_PASSWORD");
            ft.commit();
        }
    }
}
