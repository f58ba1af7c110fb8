package xmpp;

import android.content.Intent;
import android.util.Log;

import chats.Chat;
import chats.GroupChat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class DeskChatListener implements PacketFilter,PacketListener {

    private XMPPConnection connection = null;
    private Message message = null;
    private MyApplication app = null;
    private List<String> gChatids = null;
    private Intent intent = null;

    public DeskChatListener(XMPPConnection connection, MyApplication app) {
        this.connection = connection;
        this.app = app;
        connection.addPacketListener(this, this);
        gChatids = new ArrayList<String>();
        intent = new Intent();
    }

    protected void requestDeskChat() {
        try {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setMt("5");
            message.setCmd("69");
            connection.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {

            message = (Message) packet;
            if (message.getCmd() != null) {
                if (message.getCmd().equals("69")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        message = (Message) packet;

        gChatids.addAll(Arrays.asList(message.getBody().split(",")));

        synchronized (app.chatusers) {
            for (Chat chat : app.chatusers.values().toArray(new Chat[app.chatusers.size()])) {
                if (chat.isGroupChat()) {
                    if (gChatids.contains(chat.getChatId())) {
                        gChatids.remove(chat.getChatId());

                        GroupChat groupChat1 = (GroupChat) chat;
                        groupChat1.forceExit();

                        GroupChat groupChat = app.recentGroupChat(chat.getChatId());

                        app.chatusers.put(groupChat.getChatId(), groupChat);

                        if ( app.getActiveMemeber().equalsIgnoreCase(chat.getChatId())){
                            intent.setAction("Reset Gc");
                            app.sendBroadcast(intent);
                        }

                        chat.messageInfo.copyTo(groupChat.messageInfo);

                        if (chat.isOutputDesk()) {
                            groupChat.enableDeskChat();
                            groupChat.setName(chat.getName());
                            groupChat.setSubject(chat.getSubject());
                        } else if (chat.isTaskChat()) {
                            groupChat.setUpTaskMembersInvitedTime();
                        }
                        groupChat.join(app.MyDisplayName);

                        Log.v("DeskChat listener", "Group chat joined " + groupChat.getChatId());

                    }
                }
            }
        }
        gChatids.clear();
        app.sendRefreshChatsBroadcast();
    }
}
