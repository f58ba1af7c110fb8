package to;

import android.graphics.Bitmap;

import chats.ChatType;

/**
 * A recipient that can be picked in the announcement "To" field: a user (jabber id), a
 * department or "All" (empty id), or a room; with the picture shown next to its name.
 */
public class ToItem {

    private final String displayName;
    private final String jabberid;
    private final Bitmap bitmap;
    private final ChatType chatType;

    public ToItem(String displayName, String jabberid, Bitmap bitmap) {
        this(displayName, jabberid, bitmap, ChatType.SINGLE_CHAT);
    }

    public ToItem(String displayName, String jabberid, Bitmap bitmap, ChatType chatType) {
        this.displayName = displayName;
        this.jabberid = jabberid;
        this.bitmap = bitmap;
        this.chatType = chatType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getJabberid() {
        return jabberid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ChatType getChatType() {
        return chatType;
    }

    /** The name is what the auto-complete field shows and filters on. */
    @Override
    public String toString() {
        return displayName;
    }
}
