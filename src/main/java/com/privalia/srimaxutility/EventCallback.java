package com.privalia.srimaxutility;

/**
 * Implemented by event editors (reminder, meeting, leave): saveEvent stores the edited event and
 * tells whether it was saved; updateUI refreshes the editor after its data changed.
 */
public interface EventCallback {
    boolean saveEvent();

    void updateUI();
}
