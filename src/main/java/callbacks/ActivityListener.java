package callbacks;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import xmpp.OutputMessengerChatService;

/**
 * Implemented by the messenger activities; their fragments use it to start other screens,
 * to show a fragment in the host, and to close themselves or the host.
 */
public interface ActivityListener {
    void open(Intent intent);
    void open(Intent intent, short requestCode);
    void close();
    void closeActiveFragment();
    void showUserInfo(Bundle bundle, int fragment);
    void showFragment(Fragment fragment, boolean addToBackStack, int what);
    OutputMessengerChatService getChatService();
}
