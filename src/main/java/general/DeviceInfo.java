package general;

import android.os.Build;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device a user is signed in on. The server lists them as a JSON array (cmd 135); the same
 * object, as a JSON string, describes this device in the connection settings (getMyDetail) and in
 * the device broadcasts of a user's profile. The devices of the last list received are kept here.
 */
public class DeviceInfo {
    private static final String KEY_DEVICEID = "deviceid";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_HOSTNAME = "hostname";
    private static final String KEY_OS = "OS";
    private static final String KEY_PROCESSOR = "processor";
    private static final String KEY_ACTIVENOW = "isActiveNow";
    private static final String KEY_LASTLOGGEDIN = "lastLoggedIn";
    private static final String KEY_KEEPMESIGNEDIN = "isKeepMeSignedIn";
    private static final String KEY_NETWORKID = "networkid";
    private static final String KEY_CURRENTDEVICE = "iscurrentDevice";
    private static final String KEY_LOCATION = "url_location";
    private static final String KEY_MESSAGE = "message";

    private static final ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    public String deviceid = null;
    public String device = "";
    public String username = "";
    public String hostname = "";
    public String OS = "";
    public String processor = "";
    public boolean isActiveNow = false;
    /** GMT yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
    public String lastLoggedIn = "";
    public boolean isKeepMeSignedIn = false;
    public int networkid = 0;
    public boolean iscurrentDevice = false;
    /** "latitude,longitude", or null when unknown. */
    public String url_location = null;
    private String message = "";

    public DeviceInfo() {
    }

    /** From the JSON text of one device; a text that is not JSON is taken as the message. */
    public DeviceInfo(String json) {
        try {
            bind(new JSONObject(json));
        } catch (JSONException e) {
            message = json;
        }
    }

    public void bind(JSONObject json) throws JSONException {
        deviceid = json.has(KEY_DEVICEID) && !json.isNull(KEY_DEVICEID) ? json.getString(KEY_DEVICEID) : null;
        device = json.optString(KEY_DEVICE, "");
        username = json.optString(KEY_USERNAME, "");
        hostname = json.optString(KEY_HOSTNAME, "");
        OS = json.optString(KEY_OS, "");
        processor = json.optString(KEY_PROCESSOR, "");
        isActiveNow = json.optBoolean(KEY_ACTIVENOW, false);
        lastLoggedIn = json.optString(KEY_LASTLOGGEDIN, "");
        isKeepMeSignedIn = json.optBoolean(KEY_KEEPMESIGNEDIN, false);
        networkid = json.optInt(KEY_NETWORKID, 0);
        iscurrentDevice = json.optBoolean(KEY_CURRENTDEVICE, false);
        url_location = json.has(KEY_LOCATION) && !json.isNull(KEY_LOCATION) ? json.getString(KEY_LOCATION) : null;
        message = json.optString(KEY_MESSAGE, "");
    }

    public static synchronized void add(DeviceInfo info) {
        devices.add(info);
    }

    public static synchronized void clearAll() {
        devices.clear();
    }

    public static synchronized ArrayList<DeviceInfo> getDevices() {
        return new ArrayList<DeviceInfo>(devices);
    }

    public void setLatitudeAndLongitude(String latitudeAndLongitude) {
        url_location = latitudeAndLongitude == null || latitudeAndLongitude.isEmpty() ? null : latitudeAndLongitude;
    }

    /** Device and system, e.g. "Pixel 7, Android 14". */
    public String getDeviceDetail() {
        if (OS.isEmpty()) return device;
        if (device.isEmpty()) return OS;
        return device + ", " + OS;
    }

    /** What identifies the device in a list (duplicates have the same text). */
    public String getDialogMessage() {
        return getDeviceDetail() + (hostname.isEmpty() ? "" : " " + username + "@" + hostname);
    }

    /**
     * The device's line in the profile: the server's message, else its description. With a network
     * id the line starts with a blank the network icon is drawn over.
     */
    public String getMessage() {
        String text = message.isEmpty() ? getDeviceDetail() : message;
        return networkid != 0 ? " " + text : text;
    }

    /** This device, as the JSON text described above. */
    public String getMyDetail() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
            json.put(KEY_OS, "Android " + Build.VERSION.RELEASE);
            json.put(KEY_PROCESSOR, Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            json.put(KEY_HOSTNAME, Build.DEVICE);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }
}
