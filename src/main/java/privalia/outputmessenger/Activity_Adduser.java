/*
 * Hosts the user selection fragment and returns its selection to the caller. Of the
 * ActivityListener methods only close does work: it puts the fragment's getToCollections value
 * into the result intent, sets RESULT_OK and finishes. The other listener methods do nothing, and
 * getChatService returns null.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callbacks.ActivityListener;

import com.privalia.srimaxutility.BaseActivity;

import general.LocaleHelper;

import xmpp.OutputMessengerChatService;

/**
 * Simple Class to hold the Select user fragment
 */

public class Activity_Adduser extends BaseActivity implements ActivityListener {

    public static final short ADDUSER_REQUESTCODE = 0x23;
    private Fragment_Adduser fragment_adduser = null;

    @Override
    protected void attachBaseContext(Context newBase) {

        // Runs before onCreate, so the locale applied by LocaleHelper is already in effect when
        // the layout and fragment load resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.announcement);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment the manager restored under this tag, so the field always points at
        // the fragment actually shown.
        fragment_adduser = (Fragment_Adduser) fragmentManager.findFragmentByTag("SELECT USER");

        if (fragment_adduser == null) {

            fragment_adduser = new Fragment_Adduser();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.announcement, fragment_adduser, "SELECT USER");
            fragmentTransaction.commit();
        }
    }

    private void makeResult() {

        Intent i = new Intent();
        // Relies on onCreate having set the field, so close must not be called before the activity
        // is created.
        i.putExtra("privalia.outputmessenger.collections", this.fragment_adduser.getToCollections());
        // The result is set before finish so the caller receives the collections with RESULT_OK.
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void showFragment(Fragment fragment, boolean allow_backpress, final int anim) {
    }

    @Override
    public void close() {

        makeResult();

        finish();
    }

    @Override
    public void open(Intent intent, short requestCode) {
    }

    @Override
    public void closeActiveFragment() {

    }

    @Override
    public OutputMessengerChatService getChatService() {

        // Callers reaching this activity through ActivityListener get no chat service and must
        // handle null.
        return null;
    }


    @Override
    public void open(Intent intent) {

    }

    @Override
    public void showUserInfo(Bundle bundle, int n) {

    }
}
