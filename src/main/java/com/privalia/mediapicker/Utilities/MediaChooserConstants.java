package com.privalia.mediapicker.Utilities;

/**
 * Shared state of the media chooser.
 */
public class MediaChooserConstants {

    /** Files picked in the current round; reset to 0 before opening the chooser. */
    public static int SELECTED_MEDIA_COUNT = 0;
}
