package callbacks;

import android.view.View;

/**
 * Implemented by the chat screen; the message adapters ask it to show who acknowledged a
 * message, anchored to the tapped view, or to show a message text.
 */
public interface FragmentChatCallback {
    void showAcknowledgedUsers(String messageId, View view);
    void showMessage(String message);
}
