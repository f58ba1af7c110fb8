package general;

import android.content.res.Resources;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.R;

/**
 * The messenger's helpers: the shared ones of com.privalia.srimaxutility.Util plus those only the
 * messenger uses.
 */
public class Util extends com.privalia.srimaxutility.Util {

    /** Date format of the server's "dt" stamps, always GMT. */
    private static final String GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** The app name of the SRP build, the variant that signs in with SRP and has its own hosts. */
    private static final String SRP_APP_NAME = "Srp Live Help";

    public static SimpleDateFormat getGMTDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(GMT_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String longToGMTDateStringFormat(long millis) {
        return getGMTDateFormat().format(millis);
    }

    public static boolean isSRP(Resources resources) {
        return SRP_APP_NAME.equalsIgnoreCase(resources.getString(R.string.app_name));
    }

    public static boolean isValidEmail(Editable email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    /**
     * Splits the body of a file line of the history: {"FileName":..., "FileSize":...}. Returns
     * {name, size}; a body that is not such an object is taken as the bare file name.
     */
    public static String[] filemessageinfo(String body) {
        if (body != null) {
            try {
                JSONObject object = new JSONObject(body);
                return new String[]{object.optString("FileName", ""), object.optString("FileSize", "")};
            } catch (JSONException e) {
                // a plain file name
            }
        }
        return new String[]{body == null ? "" : body, ""};
    }

    /** Preference key under which the last acknowledgement status of a room is kept. */
    public static String statusKeyForRoomid(String roomid) {
        return "pref_room_status_" + roomid;
    }

    /**
     * The text in textColor with every case-insensitive occurrence of search on bgColor.
     */
    public static SpannableStringBuilder highlightbackground(String text, String search, int textColor, int bgColor) {
        if (text == null) {
            text = "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (search == null || search.isEmpty()) {
            return builder;
        }
        int index = 0;
        while (index + search.length() <= text.length()) {
            if (text.regionMatches(true, index, search, 0, search.length())) {
                builder.setSpan(new BackgroundColorSpan(bgColor), index, index + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index += search.length();
            } else {
                index++;
            }
        }
        return builder;
    }
}
