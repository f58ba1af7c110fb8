package xmpp.rooms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * Room administration, custom mt 5 cmd 68 with attribute mode (stubs/smack/WIRE.md 7): NEWID
 * (answer body = a free room JID), AVAILABLE (attr name; body "1" = free), CREATE and UPDATE
 * (to = room JID; attrs name, owner, admins, members = comma-separated bare JIDs, adminonly 1/0,
 * photo "" = clear the photo). The answer comes by packet id with success="1|0". Every call blocks
 * up to XmppClient.RESPONSE_TIME_OUT; the new room list arrives afterwards as a cmd 65 push
 * (IncomingRooms).
 */
public class RoomHandler {

    private final MyApplication app;
    private final XMPPConnection connection;

    public RoomHandler(MyApplication app, XMPPConnection connection) {
        this.app = app;
        this.connection = connection;
    }

    /** A room JID the server has not given out yet, or null without an answer. */
    public String newRoomId() {
        Message reply = request(null, "NEWID", new HashMap<String, String>());
        if (reply == null || !reply.isSuccess() || reply.getBody() == null || reply.getBody().isEmpty()) {
            return null;
        }
        return reply.getBody();
    }

    /** Whether no room has this id or name yet. */
    public boolean isRoomAvailable(String roomid, String name) {
        if (roomid == null || name == null) {
            return false;
        }
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", name);
        Message reply = request(roomid, "AVAILABLE", attrs);
        return reply != null && "1".equals(reply.getBody());
    }

    /** Creates the room with me (owner) and the members (bare JIDs). */
    public boolean createRoom(String roomid, String name, String owner, List<String> members) {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", name);
        attrs.put("owner", owner);
        attrs.put("admins", "");
        attrs.put("members", join(members));
        attrs.put("adminonly", "0");
        return isSuccess(request(roomid, "CREATE", attrs));
    }

    public boolean updateRoomMember(String roomjid, String name, String owner, List<String> members, List<String> admins, boolean adminOnlyChat) {
        return update(roomjid, name, owner, members, admins, null, adminOnlyChat);
    }

    /** As above; photo "" clears the room photo. */
    public boolean updateRoomMember(String roomjid, String name, String owner, List<String> members, List<String> admins, String photo, boolean adminOnlyChat) {
        return update(roomjid, name, owner, members, admins, photo, adminOnlyChat);
    }

    private boolean update(String roomjid, String name, String owner, List<String> members, List<String> admins, String photo, boolean adminOnlyChat) {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", name == null ? "" : name);
        attrs.put("owner", owner == null ? "" : owner);
        attrs.put("members", join(members));
        attrs.put("admins", join(admins));
        attrs.put("adminonly", adminOnlyChat ? "1" : "0");
        if (photo != null) {
            attrs.put("photo", photo);
        }
        return isSuccess(request(roomjid, "UPDATE", attrs));
    }

    private static boolean isSuccess(Message reply) {
        return reply != null && reply.isSuccess();
    }

    private static String join(List<String> jids) {
        StringBuilder sb = new StringBuilder();
        if (jids != null) {
            for (String jid : jids) {
                if (jid == null || jid.isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(jid);
            }
        }
        return sb.toString();
    }

    /** Sends one cmd 68 request and waits for its answer (null on timeout or failure). */
    private Message request(String to, String mode, Map<String, String> attrs) {
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        Message message = new Message();
        message.setType(Message.Type.custom);
        message.setFrom(connection.getUser());
        if (to != null) {
            message.setTo(to);
        }
        message.setMt("5");
        message.setCmd("68");
        attrs.put("mode", mode);
        message.setAttribute(attrs);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        try {
            connection.sendPacket(message);
            Packet packet = collector.nextResult(XmppClient.RESPONSE_TIME_OUT);
            return packet instanceof Message ? (Message) packet : null;
        } catch (Exception e) {
            app.writelog("RoomHandler", mode, String.valueOf(e.getMessage()));
            return null;
        } finally {
            collector.cancel();
        }
    }
}
