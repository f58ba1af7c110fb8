package com.privalia.outputdesklib.callback;

import com.privalia.outputdesklib.model.DeskFile;

import java.util.ArrayList;

/**
 * Implemented by the ticket screen, which sends what the email and notes reply views composed.
 */
public interface ReplyViewCallback {
    void sendEmail(String content, ArrayList<DeskFile> fileCollection, boolean signature);

    void sendNotes(String content);
}
