/*
 * Base activity for the desk screens. It holds the fragment that answers back-key presses and a
 * loading dialog, and it has helpers for swapping fragments and posting work to the UI thread.
 * Subclasses set fragmentCallback after adding their fragment, and onKeyDown then lets that
 * fragment decide whether the back key goes further. As the ActivityCallback, deskClose finishes
 * the activity and deskOpen ignores the intent unless a subclass overrides it.
 */
package com.privalia.outputdesklib;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.callback.FragmentCallback;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.LoadingAlertView;

public class Activity_Desk_Parent extends BaseActivity implements ActivityCallback {
    protected FragmentCallback fragmentCallback=null;
    private LoadingAlertView loadingAlertView=null;

    public void deskClose() {
        finish();
    }

    @Override
    public void deskOpen(Intent intent) {

    }

    /**
     * Using replace together with addToBackStack lets the back key restore the previous fragment
     * in the container with this id.
     */
    public void changeFragment(Fragment fragment, int id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(id, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the current fragment decides whether the back key is handled further
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentCallback!=null){
            // When the fragment returns true, the normal back handling runs; when it returns
            // false, the key is reported as unhandled and nothing else happens.
            if (fragmentCallback.fragmentKeyDown(keyCode,event)){
                return super.onKeyDown(keyCode, event);
            }
            else {
                return false;
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field, so dismissLoadingAlertView only
     * closes the most recent one.
     */
    public void showLoadingAletView() {
        loadingAlertView=new LoadingAlertView(this);
        loadingAlertView.show();
    }

    public void dismissLoadingAlertView() {
        // The null check makes dismissing before any show a no-op.
        if (loadingAlertView!=null){
            loadingAlertView.dismiss();
        }
    }

    /**
     * Left empty here; the subclasses that start activities for a result override it with their
     * own request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void executeInUITherad(Runnable runnable) {
        this.runOnUiThread(runnable);
    }
}
