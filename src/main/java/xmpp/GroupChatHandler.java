/*
 * Joins multi-user chats when an invitation arrives and keeps the joined chats by key. The
 * constructor registers for invitations, and removeListener unregisters and forgets them.
 * makeGroupChat holds the app.chatusers lock throughout. It either rebuilds a known chat that is
 * not a task chat, carrying its message info into a fresh one, or creates a new chat and names it
 * after its task when it is a task chat. It then joins if needed and records the chat.
 */
package xmpp;

import android.content.Intent;
import android.util.Log;

import chats.Chat;
import chats.GroupChat;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Task;

import database.DataBaseAdapter;

import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import privalia.outputmessenger.MyApplication;

public class GroupChatHandler implements InvitationListener {
    private MyApplication app = null;
    private XMPPConnection connection = null;
    private DataBaseAdapter dbAdapter = null;
    /**
     * Scratch field reused by every makeGroupChat call and written only under the app.chatusers
     * lock.
     */
    private GroupChat groupchat = null;
    private HashMap<String, Chat> gchats = null;
    private Intent intent = null;

    public GroupChatHandler(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
        dbAdapter = app.getDataBaseAdapter();

        MultiUserChat.addInvitationListener(connection, this);
        gchats = new HashMap<String, Chat>();
        intent = new Intent();
    }

    protected void removeListener() {
        MultiUserChat.removeInvitationListener(connection, this);
        gchats.clear();
    }

    @Override
    public void invitationReceived(Connection conn, String groupchatKey, String inviter, String reason, String password, Message message) {
        makeGroupChat(groupchatKey, inviter);
    }

    protected Chat getChat(String groupchatKey) {
        return gchats.get(groupchatKey);
    }

    protected void removeChat(String groupchatKey) {
        gchats.remove(groupchatKey);
    }

    protected void makeGroupChat(String groupChatKey, String inviter) {
        synchronized (app.chatusers) {
            groupchat = (GroupChat) app.chatusers.get(groupChatKey);

            if (groupchat != null) {
                Log.v("GroupChatHandler", "Already found " + groupchat.getName());
                if (!groupchat.isTaskChat()) {
                    // The old chat is exited and replaced by a new one from recentGroupChat that
                    // keeps its message info. If it is the chat currently shown, matched
                    // case-insensitively, a "Reset Gc" broadcast is sent.
                    groupchat.forceExit();
                    GroupChat temp = app.recentGroupChat(groupChatKey);
                    groupchat.messageInfo.copyTo(temp.messageInfo);
                    groupchat = temp;
                    app.chatusers.put(groupChatKey, groupchat);
                    if (app.getActiveMemeber().equalsIgnoreCase(groupChatKey)) {
                        intent.setAction("Reset Gc");
                        app.sendBroadcast(intent);
                    }
                }
            } else {
                Log.v("GroupChat Handler", "Handler New Group Chat");
                groupchat = app.newGroupChat(groupChatKey);
                if (groupchat.isTaskChat()) {
                    Task task = OutputTask.Companion.getInstance().getTask(groupchat.getTaskGroupChatKey());
                    if (task != null) {
                        groupchat.setName(task.getName());
                        groupchat.saveName();
                    }
                }
            }

            // The inviter is recorded before joining, and a chat already joined is left as is.
            if (!groupchat.isJoined()) {
                groupchat.setInviter(inviter);
                groupchat.join(MyInfo.getName());
            }

            gchats.put(groupChatKey, groupchat);
        }
    }
}
