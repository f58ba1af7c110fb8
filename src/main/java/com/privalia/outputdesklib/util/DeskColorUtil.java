package com.privalia.outputdesklib.util;

import android.app.Activity;

import com.privalia.outputdesklib.R;

/**
 * Text colours of the desk screens as HTML colour strings, for day or night theme.
 */
public class DeskColorUtil {
    private static DeskColorUtil instance;
    private static boolean instanceNightMode;

    public final String COLOR_SUBTEXT;

    /**
     * Made again when the theme changed since the last call.
     */
    public static synchronized DeskColorUtil getInstance(Activity activity) {
        boolean nightMode = activity.getResources().getBoolean(R.bool.util_nightmode);
        if (instance == null || instanceNightMode != nightMode) {
            instance = new DeskColorUtil(nightMode);
            instanceNightMode = nightMode;
        }
        return instance;
    }

    private DeskColorUtil(boolean nightMode) {
        COLOR_SUBTEXT = nightMode ? "#9E9E9E" : "#757575";
    }
}
