package com.privalia.mediapicker;

/**
 * Settings of the media chooser (HomeScreenMediaChooser), set before it is opened, and the
 * broadcast through which it hands over the picked files: action IMAGE_SELECTED_ACTION with the
 * file paths as the string list EXTRA_FILES.
 */
public class MediaChooser {

    public static final String IMAGE_SELECTED_ACTION = "com.privalia.mediapicker.IMAGE_SELECTED";
    public static final String EXTRA_FILES = "com.privalia.mediapicker.files";

    private static boolean showVideos = true;
    private static boolean showCameraVideo = true;

    /** Offers pictures only, no videos. */
    public static void showOnlyImageTab() {
        showVideos = false;
    }

    /** Whether recording a new video is offered next to picking. */
    public static void showCameraVideoView(boolean show) {
        showCameraVideo = show;
    }

    public static boolean isVideoShown() {
        return showVideos;
    }

    public static boolean isCameraVideoShown() {
        return showVideos && showCameraVideo;
    }
}
