package privalia.outputmessenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import com.privalia.outputdrive.callbacks.FragmentCallback;
import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import java.util.function.Supplier;

import xmpp.OutputMessengerChatService;

/**
 * Base of the screens that only host one fragment in a full-screen container (R.id.util_id_2).
 * It applies the chosen language, adds the fragment once (after a recreation the restored one is
 * found by its tag) and serves the fragment's ActivityListener calls: any other fragment it is
 * asked to show goes into the same container, and closing the last one ends the screen. No chat
 * service is bound here; the fragments send through the chat objects.
 */
public abstract class FragmentHostActivity extends BaseActivity implements ActivityListener
{
    protected FragmentManager manager = null;

    /**
     * When set, back is first offered to this fragment: it returns false when it has taken over
     * (closed a drawer, or closes the screen itself after saving).
     */
    protected FragmentCallback backHandler = null;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /** Makes the container this screen's content. */
    protected void setContainerView()
    {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.util_id_2);
        setContentView(frameLayout);
        manager = getSupportFragmentManager();
    }

    /**
     * Sets the container as content and returns the fragment under tag, adding a new one (with
     * the given arguments, which may be null) when there is none yet.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T hostFragment(String tag, Supplier<T> create, Bundle arguments)
    {
        setContainerView();
        T fragment = (T) manager.findFragmentByTag(tag);
        if(fragment == null)
        {
            fragment = create.get();
            fragment.setArguments(arguments);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.util_id_2, fragment, tag);
            ft.commit();
        }
        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && backHandler != null && !backHandler.fragmentKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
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

    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
