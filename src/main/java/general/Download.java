package general;

/**
 * Automatic file download setting. The ordinal is stored in the download column of Settings and is
 * the position in the settings list: 0 Manual, 1 Always, 2 Only on Wi-Fi.
 */
public enum Download {
    Manual, Always, OnlyOnWifi;

    public static Download from(short value) {
        Download[] values = values();
        if (value < 0 || value >= values.length) {
            return Manual;
        }
        return values[value];
    }
}
