package com.privalia.outputdesklib.callback;

/**
 * Supplies the tab titles of the ticket pager.
 */
public interface ViewPagerCallback {
    String getTitle(int position);
}
