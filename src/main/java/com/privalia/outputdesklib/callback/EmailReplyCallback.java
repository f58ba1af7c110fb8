package com.privalia.outputdesklib.callback;

/**
 * Told by the email attachment list when its content changed size.
 */
public interface EmailReplyCallback {
    void updateLayout();
}
