package com.privalia.outputdesklib.callback;

import android.content.Intent;
import android.widget.ImageView;

/**
 * Implemented by the ticket screen for the message list: selection mode, full HTML view and the
 * attachment viewer.
 */
public interface TicketMessageCallback {
    void showActionMode();

    void closeActionMode();

    void validateActionMenu(short selectedCount);

    void showHtmlView(String html);

    void showAttachmentViewer(Intent intent, ImageView imageView, String transitionName);
}
