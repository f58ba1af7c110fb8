package deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * This device as reported in the answer to a device-info request: memory, system, model and word
 * size.
 */
public class DeviceProfile {

    /** Total memory, e.g. "3.7 GB". */
    public static String getRamSizeAsString(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return String.format(Locale.ENGLISH, "%.1f GB", memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0));
    }

    /** E.g. "Android 14 (API 34)". */
    public static String getOSInfoAsString() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceModelAsString() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** True when the device runs no 64-bit ABI. */
    public static boolean is32bit() {
        return Build.SUPPORTED_64_BIT_ABIS.length == 0;
    }
}
