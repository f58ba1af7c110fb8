package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

/**
 * Phone screen of one mail, opened from the mail list with "privalia.outputmessenger.mailid".
 * It hosts Fragment_MailView; the id is also handed over as the fragment's argument, which the
 * fragment reads once the intent's copy has been used.
 */
public class Activity_Mail extends BaseActivity implements ActivityListener
{
    private FragmentManager manager = null;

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

        manager = getSupportFragmentManager();
        Fragment_MailView fragment = (Fragment_MailView) manager.findFragmentByTag("MAIL");
        if(fragment == null)
        {
            Bundle bundle = new Bundle();
            bundle.putLong("privalia.outputmessenger.mailid", getIntent().getLongExtra("privalia.outputmessenger.mailid", 0));
            fragment = new Fragment_MailView();
            fragment.setArguments(bundle);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "MAIL");
            ft.commit();
        }
    }

    @Override
    public void open(Intent intent)
    {
        startActivity(intent);
    }

    @Override
    public void open(Intent intent, short requestCode)
    {
        startActivityForResult(intent, requestCode);
    }

    /** The mail view closes after deleting its mail. */
    @Override
    public void close()
    {
        finish();
    }

    @Override
    public void closeActiveFragment()
    {
        if(manager.getBackStackEntryCount() > 0)
            manager.popBackStack();
        else
            finish();
    }

    @Override
    public void showUserInfo(Bundle bundle, int fragment)
    {
        Activity_UserInfo.open(this, bundle.getString("privalia.outputmessenger.jabberid"));
    }

    /** Every fragment goes into this screen's only container, whatever "what" names. */
    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack, int what)
    {
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.util_id_2, fragment);
        if(addToBackStack)
            ft.addToBackStack("Fragment");
        ft.commit();
    }

    /** No chat service is bound here. */
    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
