package com.privalia.outputdesklib.callback;

/**
 * Lets an overlay view ask its host to remove it.
 */
public interface DialogViewCallback {
    void dismissView();
}
