package xmpp.rooms;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import chats.GroupChat;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

import xmpp.RoomAvatar;

/**
 * The rooms (persistent group chats) I belong to. requestRooms sends custom mt 5 cmd 65 [rsid];
 * the server answers, and pushes unasked whenever my rooms change, a cmd 65 whose body is the
 * full JSON list (stubs/smack/WIRE.md 7):
 * [{"jid","name","owner":"uid@d","admins":["uid@d"],"members":["uid@d"],"pkey","adminonly":"0|1",
 *   "pin","mute":"0|1","rsid":""}].
 * Each list is written to the Rooms table (owner/admins/members as {"room/display name":"uid@d"}),
 * rooms missing from it are left, and every room gets a GroupChat in MyApplication.rooms that joins
 * the MUC room and asks for the messages it missed. A room whose details were asked for with
 * GroupChat.requestRoomDetail (MUC owner get) is refreshed by asking for the list again.
 */
public class IncomingRooms implements PacketListener, PacketFilter {

    private final MyApplication app;
    private final DataBaseAdapter dbAdapter;
    /** Packet id of each request for a remote server's rooms, with that server's id. */
    private final Map<String, String> remoteRequests = new HashMap<String, String>();

    public IncomingRooms(MyApplication app) {
        this.app = app;
        this.dbAdapter = app.getDataBaseAdapter();
        app.client.getConnection().addPacketListener(this, this);
    }

    /** A GroupChat for every stored room, so room traffic finds its chat from the start. */
    public void createRoomObject() {
        Cursor cursor = dbAdapter.getAllRooms(new String[]{"key", "name", "pkey", "rsid"});
        try {
            if (cursor.moveToFirst()) {
                do {
                    GroupChat room = roomObject(cursor.getString(0), cursor.getString(3));
                    room.setName(cursor.getString(1));
                    room.setPhotoKey(cursor.getString(2) == null ? "" : cursor.getString(2));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /** Asks for my rooms; rsid names a remote server ("" = this server). */
    public void requestRooms(String rsid) {
        XMPPConnection connection = app.client.getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        Message message = new Message();
        message.setType(Message.Type.custom);
        message.setFrom(connection.getUser());
        message.setMt("5");
        message.setCmd("65");
        if (rsid != null && app.isRemoteServerIdValid(rsid)) {
            HashMap<String, String> attrs = new HashMap<String, String>();
            attrs.put("rsid", rsid);
            message.setAttribute(attrs);
            synchronized (remoteRequests) {
                remoteRequests.put(message.getPacketID(), rsid);
            }
        }
        connection.sendPacket(message);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            return message.getType() == Message.Type.custom && "65".equals(message.getCmd());
        }
        if (packet instanceof MUCOwner) {
            IQ iq = (IQ) packet;
            return iq.getType() == IQ.Type.RESULT && iq.getFrom() != null
                    && GroupChat.updateRoomRequest.contains(StringUtils.parseBareAddress(iq.getFrom()));
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof MUCOwner) {
            String room = StringUtils.parseBareAddress(packet.getFrom());
            GroupChat.updateRoomRequest.remove(room);
            requestRooms(dbAdapter.getRemoteServerIdForRoomKey(room));
            return;
        }
        Message message = (Message) packet;
        String asked;
        synchronized (remoteRequests) {
            asked = remoteRequests.remove(message.getPacketID());
        }
        try {
            JSONArray list = new JSONArray(message.getBody() == null || message.getBody().isEmpty() ? "[]" : message.getBody());
            // the list's server: named on the answer, else the one asked, else the rooms' own
            String rsid = message.getRsId() != null ? message.getRsId()
                    : asked != null ? asked : list.length() > 0 ? list.getJSONObject(0).optString("rsid", "") : "";
            updateRooms(list, rsid);
        } catch (JSONException e) {
            app.writelog("IncomingRooms", "processPacket", String.valueOf(e.getMessage()));
        }
    }

    private void updateRooms(JSONArray list, String rsid) throws JSONException {
        Set<String> listed = new HashSet<String>();
        List<GroupChat> toJoin = new ArrayList<GroupChat>();
        HashMap<String, String> photoKeys = new HashMap<String, String>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String jid = StringUtils.parseBareAddress(item.getString("jid"));
            String roomRsid = item.optString("rsid", rsid);
            listed.add(jid);
            GroupChat room = saveRoom(jid, item, roomRsid);
            photoKeys.put(jid, item.optString("pkey", ""));
            toJoin.add(room);
        }
        removeRoomsNotIn(listed, rsid);
        app.sendBroadcast(new Intent("Refresh Room list"));
        app.sendBroadcast(new Intent("RoomProfileRefreshMember"));
        app.sendRefreshChatsBroadcast();
        RoomAvatar avatar = RoomAvatar.getSharedInstance();
        if (avatar != null && !photoKeys.isEmpty()) {
            if (app.isRemoteServerIdValid(rsid)) avatar.request(photoKeys, rsid);
            else avatar.request(photoKeys);
        }
        joinAndRequestLogs(toJoin);
    }

    /** Writes one room into the Rooms table and brings its GroupChat up to date. */
    private GroupChat saveRoom(String jid, JSONObject item, String rsid) throws JSONException {
        JSONObject owner = new JSONObject();
        String ownerJid = item.optString("owner", "");
        if (!ownerJid.isEmpty()) {
            owner.put(memberKey(jid, ownerJid), StringUtils.parseBareAddress(ownerJid));
        }
        JSONObject admins = members(jid, item.optJSONArray("admins"));
        JSONObject members = members(jid, item.optJSONArray("members"));
        String name = item.optString("name", StringUtils.parseName(jid));
        String pkey = item.optString("pkey", "");

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("owner", owner.toString());
        values.put("admins", admins.toString());
        values.put("members", members.toString());
        values.put("count", owner.length() + admins.length() + members.length());
        values.put("pkey", pkey);
        values.put("rsid", rsid);
        values.put("pinMessage", item.optString("pin", ""));
        values.put("LeaveRoom", false);
        Cursor cursor = dbAdapter.getRoom(jid, new String[]{"key"});
        boolean stored = cursor.moveToFirst();
        cursor.close();
        if (stored) {
            dbAdapter.updateRoom(jid, values);
        } else {
            values.put("key", jid);
            dbAdapter.insertRoom(values);
        }

        GroupChat room = roomObject(jid, rsid);
        room.setName(name);
        room.setPhotoKey(pkey);
        room.refreshRoomMember();
        room.setAdminOnlyChat("1".equals(item.optString("adminonly", "0")));
        room.muteChat("1".equals(item.optString("mute", "0")));
        return room;
    }

    /** {"room/display name":"uid@d"} for a list of member JIDs. */
    private JSONObject members(String roomJid, JSONArray jids) throws JSONException {
        JSONObject object = new JSONObject();
        if (jids != null) {
            for (int i = 0; i < jids.length(); i++) {
                String member = jids.getString(i);
                object.put(memberKey(roomJid, member), StringUtils.parseBareAddress(member));
            }
        }
        return object;
    }

    /** The occupant key GroupChat uses: room JID / display name (mine as I am shown). */
    private String memberKey(String roomJid, String memberJid) {
        String userid = StringUtils.parseName(memberJid);
        String name;
        if (userid.equals(dbAdapter.myuserid)) {
            name = app.MyDisplayName;
        } else {
            name = dbAdapter.getNameFromUserid(userid);
        }
        if (name == null || name.isEmpty()) {
            name = userid;
        }
        return roomJid + "/" + name;
    }

    /** The room's GroupChat, made (with its MUC room) when there is none yet. */
    private GroupChat roomObject(String jid, String rsid) {
        synchronized (app.rooms) {
            GroupChat room = app.rooms.get(jid);
            if (room == null) {
                room = new GroupChat(app, jid, true, new MultiUserChat(app.client.getConnection(), jid), rsid == null ? "" : rsid);
                app.rooms.put(jid, room);
            }
            return room;
        }
    }

    /** Rooms of this server that the list no longer holds: I am not a member any more. */
    private void removeRoomsNotIn(Set<String> listed, String rsid) {
        Map<String, String> gone = new LinkedHashMap<String, String>();
        Cursor cursor = dbAdapter.getRooms(rsid.isEmpty() ? null : rsid, new String[]{"key", "name"});
        if (cursor.moveToFirst()) {
            do {
                if (!listed.contains(cursor.getString(0))) {
                    gone.put(cursor.getString(0), cursor.getString(1));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (String jid : gone.keySet()) {
            GroupChat room;
            synchronized (app.rooms) {
                room = app.rooms.get(jid);
            }
            if (room != null) {
                room.forceExit();
                room.leaveChat();
            } else {
                dbAdapter.deleteRoom(jid);
                GroupChat.deleteLogFile(app, jid);
                app.removeValueFromPreference(GroupChat.bottomLogKey(jid));
            }
        }
    }

    /** Joins the rooms not joined yet, each followed by a request for the messages it missed. */
    private void joinAndRequestLogs(final List<GroupChat> rooms) {
        new Thread("IncomingRooms join") {
            @Override
            public void run() {
                for (GroupChat room : rooms) {
                    try {
                        if (room.isJoined()) continue;
                        // GroupChat's own join for rooms: it passes over the group-chat member info that a room has not
                        room.setAutoJoin(true);
                        room.autoJoin();
                        // joining notes me without a role; the stored roles come back
                        room.refreshRoomMember();
                        app.requestRoomLog(room.getChatId());
                    } catch (Exception e) {
                        app.writelog("IncomingRooms", "join", String.valueOf(e.getMessage()));
                    }
                }
            }
        }.start();
    }
}
