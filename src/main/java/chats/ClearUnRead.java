package chats;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;

/**
 * Runs when this user wrote from another device: everything received before has been seen there,
 * so every chat's unread state is cleared, in the database and in the chat list.
 */
public class ClearUnRead extends Thread {
    private final MyApplication app;

    public ClearUnRead(MyApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        ArrayList<Chat> chats;
        synchronized (app.chatusers) {
            chats = new ArrayList<Chat>(app.chatusers.values());
        }
        boolean cleared = false;
        for (Chat chat : chats) {
            if (chat.getUnreadMessageCount() > 0) {
                chat.clearUnreadMessageInTable();
                cleared = true;
            }
        }
        if (cleared) {
            app.sendUnReadWindowBroadcast();
            app.sendRefreshChatsBroadcast();
        }
    }
}
