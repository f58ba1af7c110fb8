package com.privalia.outputdesklib.callback;

/**
 * Lets the merge ticket list ask its host to remove it.
 */
public interface MergeListCallback {
    void dismissView();
}
