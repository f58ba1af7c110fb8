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
 * Edits one sent message (chat screen, Edit action). It hosts Fragment_Edit and gives it the
 * launching intent's extras as arguments: the chat's jabber id, the message and its id, and the
 * quoted parent of a reply. The screen closes when the fragment closes itself.
 */
public class ActivityEdit extends BaseActivity implements ActivityListener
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
        Fragment_Edit fragment = (Fragment_Edit) manager.findFragmentByTag("EDIT");
        if(fragment == null)
        {
            fragment = new Fragment_Edit();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.util_id_2, fragment, "EDIT");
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

    /** The edit fragment is the screen's only content, so closing it ends the screen. */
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

    /** No chat service is bound here; the edit goes through the chat object. */
    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
