/*
 * Checks whether a server's version string meets a minimum and can warn the user with a styled
 * message when it does not. Both strings are parsed into Version objects and compared numerically
 * part by part. Only an older server version fails, so an equal or newer one passes. The dialog
 * appears only when it is asked for and an activity is given.
 */
package com.privalia.srimaxutility.server;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.util.Linkify;

import com.privalia.srimaxutility.ActivityUtil;

public class Server {

    public interface Versions {
        String VERSION_2_0_20 = "2.0.20";
    }

    public interface VersionType {
        int Old = -1;
        int Same = 0;
        int New = 1;
    }

    private static int compareVersion(Version version1, Version version2) {
        return version1.compareTo(version2);
    }

    private static SpannableStringBuilder getAlertMessage() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("Please update your ");
        stringBuilder.append("'Output Messenger Server'", new StyleSpan(android.graphics.Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(" to latest Version.\n\nhttps://www.vendor.example/lan-messenger-downloads/");
        // Linkify finds the web address in the built text and attaches a clickable link span
        // beside the bold span already on the quoted name.
        Linkify.addLinks(stringBuilder, Linkify.WEB_URLS);
        return stringBuilder;
    }

    public static boolean isServerVersion2_0_20_And_Above(Activity activity, String serverVersion, String toCompare, boolean showDialog) {
        boolean isVAlid = true;
        // Parsing throws IllegalArgumentException for a null or non-numeric string before any
        // comparison. For example, 2.0.9 against 2.0.20 compares 9 with 20 as numbers and gives
        // Old.
        if (compareVersion(new Version(serverVersion), new Version(toCompare)) == VersionType.Old)
            isVAlid = false;
        if (!isVAlid && showDialog && activity != null) {
            ActivityUtil.showDialog(activity, getAlertMessage(), "Info");
        }
        return isVAlid;
    }
}
