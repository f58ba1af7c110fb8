package com.privalia.outputtaskkotlinlib.callbacks;

import android.view.KeyEvent;

/**
 * Key events the hosting activity hands to the task module's fragments.
 *
 * Java on purpose: the module's editors override it both with KeyEvent and with KeyEvent?,
 * which only a Java (platform-typed) parameter accepts.
 */
public interface FragmentCallback {
    /**
     * Return true to let the activity go on with its own handling (for back: close), false when
     * the fragment consumed the key.
     */
    boolean fragmentKeyDown(int keyCode, KeyEvent keyEvent);
}
