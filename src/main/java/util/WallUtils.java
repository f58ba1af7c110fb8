package util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.text.Html;
import android.text.Spanned;

import com.privalia.srimaxutility.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the wall: times as shown on posts and comments, file names, receivers.
 */
public class WallUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * A post time: "Today, 9:05 AM", "Yesterday, 9:05 AM", else "3 Mar 2024, 9:05 AM".
     */
    public static String getFormattedDate(long millis) {
        String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis));
        Calendar day = Calendar.getInstance();
        if (sameDay(day, millis)) {
            return "Today, " + time;
        }
        day.add(Calendar.DATE, -1);
        if (sameDay(day, millis)) {
            return "Yesterday, " + time;
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(millis)) + ", " + time;
    }

    private static boolean sameDay(Calendar day, long millis) {
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(millis);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * How long ago a comment was made: "Just now", "5 min ago", "3 hours ago", "2 days ago", and
     * the date once it is a week old.
     */
    public static String dayAgo(long millis) {
        long ago = System.currentTimeMillis() - millis;
        if (ago < MINUTE) {
            return "Just now";
        } else if (ago < HOUR) {
            return (ago / MINUTE) + " min ago";
        } else if (ago < DAY) {
            long hours = ago / HOUR;
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        } else if (ago < 7 * DAY) {
            long days = ago / DAY;
            return days + (days == 1 ? " day ago" : " days ago");
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(millis));
    }

    public static Spanned fromHtmlToSpanned(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The extension in lower case, without the dot: "photo.JPG" gives "jpg". */
    public static String extensionFromName(String name) {
        return Util.getExtension(name);
    }

    /** The name without its extension: "photo.jpg" gives "photo". */
    public static String stripExtension(String name) {
        return Util.stripExtension(name);
    }

    /** A random name for a picture, ending in ".jpg". */
    public static String getRandomImageFileName() {
        return Util.randomImageName();
    }

    public static String getRandomString(int length) {
        return Util.randomString(length);
    }

    public static void registerMyReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        Util.registerMyReceiver(activity, receiver, filter);
    }
}
