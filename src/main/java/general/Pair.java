package general;

/**
 * One row of the user-info list: a key with a text value, or with an object (the device list).
 */
public class Pair {
    private final String key;
    private final String value;
    private final Object object;

    public Pair(String key, String value) {
        this.key = key;
        this.value = value;
        this.object = value;
    }

    public Pair(String key, Object object) {
        this.key = key;
        this.value = object instanceof String ? (String) object : null;
        this.object = object;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Object getObject() {
        return object;
    }
}
