package com.privalia.outputdesklib.callback;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the activities that host the desk screens.
 */
public interface ActivityCallback {
    void deskClose();

    void deskOpen(Intent intent);

    void changeFragment(Fragment fragment, int containerViewId);

    void showLoadingAletView();

    void dismissLoadingAlertView();

    void executeInUITherad(Runnable runnable);
}
