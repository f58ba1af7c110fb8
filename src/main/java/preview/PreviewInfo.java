package preview;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file picked for sending, as the preview screen shows it: its path, title, thumbnail and
 * the caption typed for it. The preview screen returns each as a JSON string (toJsonString),
 * and the sending side reads it back with the String constructor.
 */
public class PreviewInfo {

    public String filepath = null;
    public String title = null;
    public Bitmap bmb = null;
    public String fileDescription = null;

    public PreviewInfo() {
    }

    /** Reads a PreviewInfo written by toJsonString; a plain path (not JSON) is taken as the path. */
    public PreviewInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            filepath = object.optString("filepath", null);
            fileDescription = object.optString("fileDescription", null);
        } catch (JSONException e) {
            filepath = json;
        }
    }

    public boolean isPdf() {
        return filepath != null && filepath.toLowerCase().endsWith(".pdf");
    }

    /** The path and, when one was typed, the caption, e.g. {"filepath":"/x/a.jpg","fileDescription":"hi"}. */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("filepath", filepath);
            if (fileDescription != null && !fileDescription.isEmpty())
                object.put("fileDescription", fileDescription);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
