package com.privalia.outputdesklib.callback;

import android.view.KeyEvent;

/**
 * Gives the shown fragment the key first. true lets the activity handle it as usual.
 */
public interface FragmentCallback {
    boolean fragmentKeyDown(int keyCode, KeyEvent event);
}
