package callbacks;

import android.content.Intent;

/**
 * Implemented by the activities that host a single full-screen fragment (doodle, wallpaper,
 * download log, voice call): the fragment asks its host to start an intent or to close.
 */
public interface ActivityCallback {
    void open(Intent intent);
    void open(Intent intent, int requestCode);
    void close();
}
