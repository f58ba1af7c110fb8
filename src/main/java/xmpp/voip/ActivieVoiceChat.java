package xmpp.voip;

import chats.GroupChat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

/**
 * After each login, asks the server for the group calls going on in my groups and rooms (cmd 56 with
 * mt 5 and no recipient). The reply's body is a JSON array of {"gkey": group JID, "K": channel,
 * "from": group JID/caller nick, "time": start in ms}; each such call is kept on its group so that it
 * can be joined from the chat, and a call kept from before that is no longer listed is dropped.
 */
public class ActivieVoiceChat implements PacketFilter, PacketListener {

    private final MyApplication app;

    public ActivieVoiceChat(MyApplication app, XMPPConnection connection) {
        this.app = app;
        connection.addPacketListener(this, this);
    }

    public static void sendRequest(MyApplication app, XMPPConnection connection) {
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        try {
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("56");
            connection.sendPacket(message);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            return "56".equals(message.getCmd()) && "5".equals(VoiceChatListener.attribute(message, "mt"));
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        String body = ((Message) packet).getBody();
        Set<String> ongoing = new HashSet<>();
        try {
            JSONArray calls = new JSONArray(body == null || body.isEmpty() ? "[]" : body);
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                String gkey = call.optString("gkey");
                GroupChat room = app.getRoom(gkey);
                if (room == null) {
                    continue;
                }
                ongoing.add(room.getChatId());
                if (app.voiceChat != null && app.voiceChat.isVoiceCallActive(room.getChatId())) {
                    continue;
                }
                room.setVoiceCallChannelName(call.optString("K"), call.optString("from"), call.optLong("time"));
            }
        } catch (Exception e) {
            return;
        }
        for (GroupChat room : new ArrayList<>(app.rooms.values())) {
            if (room.isRejoinVoiceCall() && !ongoing.contains(room.getChatId())
                    && !(app.voiceChat != null && app.voiceChat.isVoiceCallActive(room.getChatId()))) {
                room.resetVoiceCallChannel();
            }
        }
    }
}
