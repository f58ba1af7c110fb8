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
 * Preview of the files about to be sent in a chat, started for a result
 * (ParentActivity.REQUSTCODE_CONFIRMATION). It hosts Fragment_Preview and gives it the launching
 * intent's extras as arguments (the file paths and the title). On Send the fragment sets the
 * RESULT_OK result with the files' JSON descriptions, and the screen closes.
 */
public class Activity_Preview extends BaseActivity implements ActivityListener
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
        Fragment_Preview fragment = (Fragment_Preview) manager.findFragmentByTag("PREVIEW");
        if(fragment == null)
        {
            fragment = new Fragment_Preview();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "PREVIEW");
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

    /** No chat service is bound here; the chat screen sends the files it gets back. */
    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
