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

import java.util.HashMap;

import xmpp.OutputMessengerChatService;

/**
 * Forwards a message or file from a chat (CAB Forward). It hosts Fragment_Forwardmessage, which
 * reads the message from this activity's intent and opens the recipient picker (Activity_Adduser,
 * request 35) at once. The picked recipients come back here and are handed to the fragment; when
 * the picker is left without a pick and nobody is chosen yet, there is nothing to forward to and
 * the screen closes.
 */
public class Activity_Forward extends BaseActivity implements ActivityListener
{
    /** The request code Fragment_Forwardmessage opens the recipient picker with. */
    private static final int REQUEST_RECIPIENTS = 35;

    private FragmentManager manager = null;
    private Fragment_Forwardmessage fragment_forward = null;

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
        // Fragment_Forwardmessage is a framework fragment, so it lives in the framework manager.
        android.app.FragmentManager frameworkManager = getFragmentManager();
        fragment_forward = (Fragment_Forwardmessage) frameworkManager.findFragmentByTag("FORWARD");
        if(fragment_forward == null)
        {
            fragment_forward = new Fragment_Forwardmessage();
            frameworkManager.beginTransaction().add(R.id.util_id_2, fragment_forward, "FORWARD").commit();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_RECIPIENTS)
        {
            if(resultCode == RESULT_OK && data != null)
            {
                // Replaces the recipients with the map picked on the contacts screen.
                HashMap<String, String> map = (HashMap<String, String>) data.getSerializableExtra("privalia.outputmessenger.collections");
                if(map != null)
                    fragment_forward.setToCollections(map);
            }
            if(fragment_forward.isToCollectionEmpty())
                finish();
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

    /** No chat service is bound here; the fragment sends through the chat objects. */
    @Override
    public OutputMessengerChatService getChatService()
    {
        return null;
    }
}
