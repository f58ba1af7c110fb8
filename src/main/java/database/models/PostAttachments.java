package database.models;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a post. Posts keep their attachments as a JSON array of these objects (keys
 * file_name, file_type, file_size, file_path, encrypt_key, module_id); file_type is the extension
 * without the dot.
 */
public class PostAttachments {

    public enum Type {
        Photo, Video, File
    }

    private static final List<String> PHOTO_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "mov", "avi", "webm");

    public String file_name = "";
    public String file_type = "";
    public long file_size = 0;
    public String file_path = "";
    public String encrypt_key = "";
    public long module_id = 0;

    /** Further keys sent with the attachment when a post is saved, such as its upload key. */
    private final JSONObject attributes = new JSONObject();

    public static PostAttachments getInstance() {
        return new PostAttachments();
    }

    public void bind(JSONObject json) throws JSONException {
        file_name = json.getString("file_name");
        file_type = json.getString("file_type");
        file_size = json.optLong("file_size", 0);
        file_path = json.optString("file_path", "");
        encrypt_key = json.optString("encrypt_key", "");
        module_id = json.optLong("module_id", 0);
    }

    public void addAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            // only a null key fails, and the callers name theirs
        }
    }

    /** The attachment as sent with a new post: its fields and the added attributes. */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("file_name", file_name);
        json.put("file_type", file_type);
        json.put("file_size", file_size);
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            json.put(key, attributes.get(key));
        }
        return json;
    }

    public boolean isPhoto() {
        return PHOTO_TYPES.contains(file_type.toLowerCase());
    }

    public boolean isVideo() {
        return VIDEO_TYPES.contains(file_type.toLowerCase());
    }

    public Type getType() {
        if (isPhoto()) {
            return Type.Photo;
        }
        return isVideo() ? Type.Video : Type.File;
    }
}
