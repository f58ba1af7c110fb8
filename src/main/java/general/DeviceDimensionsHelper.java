package general;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measurements in pixels.
 */
public class DeviceDimensionsHelper {

    private static DisplayMetrics metrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    public static int getDisplayWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int getDisplayHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
