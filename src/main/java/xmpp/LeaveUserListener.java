package xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is on leave today and tomorrow, pushed when it changes: custom cmd 134 with the same body as
 * the answer to TODAYTOMOLEAVES, {"D1":[user ids today],"D2":[user ids tomorrow]}. It is applied
 * like that answer (LeaveListener.process): users and chats get their leave marks. Answers to that
 * request pass here as well; applying one twice changes nothing.
 */
public class LeaveUserListener implements PacketListener, PacketFilter {

    public LeaveUserListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        if (!"134".equals(message.getCmd()) || message.getSyncDate() != null) return false;
        String body = message.getBody();
        if (body == null || !body.trim().startsWith("{")) return false;
        try {
            JSONObject json = new JSONObject(body);
            return json.has("D1") || json.has("D2");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        new LeaveListener(packet.getPacketID()).process((Message) packet);
    }
}
