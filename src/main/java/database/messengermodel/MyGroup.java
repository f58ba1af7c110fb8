package database.messengermodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import chats.ChatType;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import leave.LeaveWhen;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's own groups ("My" tab). The MyGroup table holds one row per member: the server
 * group id, group name and favourite flag, the member's id (user id, group-chat or room JID) and
 * its chat type. Loaded groups are kept in a static collection keyed by server group id, each with
 * its members.
 */
public class MyGroup extends Model {
    public static final String TABLE_NAME = "MyGroup";
    public static final String C_SERVERGROUPID = "servergroupid";
    public static final String C_CUSTOMGROUPNAME = "customgroupname";
    public static final String C_FAVORITE = "favorite";
    public static final String C_MYFAVORITEID = "myfavoriteid";
    public static final String C_TYPE = "type";

    /** How long a group request waits for the server's answer (as XmppClient.RESPONSE_TIME_OUT). */
    private static final long RESPONSE_TIME_OUT = 1000 * 20;

    private static final LinkedHashMap<Integer, MyGroup> myGroups = new LinkedHashMap<Integer, MyGroup>();

    public int servergroupid = 0;
    public String customgroupname = "";
    public boolean favorite = false;
    /** The member of this row: a user id, or a group-chat or room JID. */
    public String myfavoriteid = "";
    public ChatType chatType = ChatType.NONE;

    private final LinkedHashMap<String, MyGroupMember> members = new LinkedHashMap<String, MyGroupMember>();

    public static class MyGroupMember {
        public ChatType chatType = ChatType.NONE;
        public String displayname = "";
        public String jabberid = "";

        public MyGroupUserMember convertToMyGroupUserMember() {
            return (MyGroupUserMember) this;
        }
    }

    public static class MyGroupUserMember extends MyGroupMember {
        public String userid = "";
        public String personalMessage = "";
        public String modename = "";
        public short presenceType = 0;
        public int presenceNid = 0;
        public LeaveWhen leaveWhen = null;
        public boolean tClient = false;

        public MyGroupUserMember() {
            chatType = ChatType.SINGLE_CHAT;
        }
    }

    /** A group chat or room in a group. */
    public static class MyGroupRoomMember extends MyGroupMember {
        public int usercount = 0;
        public String photoKey = null;
        public String remoteServerId = null;

        public MyGroupRoomMember(ChatType chatType) {
            this.chatType = chatType;
        }
    }

    public MyGroup() {
    }

    public MyGroup(DataBaseAdapter dbAdapter) {
        super(dbAdapter);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement, "
                + C_SERVERGROUPID + " integer, " + C_CUSTOMGROUPNAME + " text, " + C_FAVORITE + " boolean default 0, "
                + C_MYFAVORITEID + " text, " + C_TYPE + " integer)");
    }

    /** Empties the table (the table itself stays, since only onCreate makes it). */
    public static void deleteTable(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

    @Override
    public void bind(Cursor c) {
        servergroupid = (int) columnLong(c, C_SERVERGROUPID);
        String name = columnString(c, C_CUSTOMGROUPNAME);
        customgroupname = name == null ? "" : name;
        favorite = columnBoolean(c, C_FAVORITE);
        String id = columnString(c, C_MYFAVORITEID);
        myfavoriteid = id == null ? "" : id;
        chatType = ChatType.fromValue(columnShort(c, C_TYPE));
    }

    /** Stores the row of myfavoriteid, or updates name and favourite flag when it exists. */
    @Override
    public void save() {
        ContentValues values = new ContentValues();
        values.put(C_SERVERGROUPID, servergroupid);
        values.put(C_CUSTOMGROUPNAME, customgroupname);
        values.put(C_FAVORITE, favorite);
        values.put(C_MYFAVORITEID, myfavoriteid);
        values.put(C_TYPE, chatType.ordinal());
        if (dbAdapter.insertMyGroup(values) == 0) {
            dbAdapter.updateMyGroup(values, servergroupid, myfavoriteid);
        }
    }

    public static synchronized LinkedHashMap<Integer, MyGroup> myGroupMap() {
        return myGroups;
    }

    public static synchronized MyGroup getMyGroup(Integer servergroupid) {
        return myGroups.get(servergroupid);
    }

    public static synchronized void addToMyGroupCollection(int servergroupid, MyGroup myGroup) {
        myGroups.put(servergroupid, myGroup);
    }

    public static synchronized void clearAllMyGroupCollection() {
        myGroups.clear();
    }

    public void addMyGroupMember(String id, MyGroupMember member) {
        synchronized (members) {
            members.put(id, member);
        }
    }

    public ArrayList<MyGroupMember> getMemberList() {
        synchronized (members) {
            return new ArrayList<MyGroupMember>(members.values());
        }
    }

    /** The user ids of the people in the group. */
    public ArrayList<String> getUserMemberIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (MyGroupMember member : getMemberList()) {
            if (member instanceof MyGroupUserMember) {
                ids.add(((MyGroupUserMember) member).userid);
            }
        }
        return ids;
    }

    /** Recipients for an announcement to the group: display name → JID. */
    public JSONObject getMemberAsJson() {
        JSONObject json = new JSONObject();
        for (MyGroupMember member : getMemberList()) {
            try {
                json.put(member.displayname, member.jabberid);
            } catch (JSONException e) {
                // a null display name: the member is left out
            }
        }
        return json;
    }

    /**
     * Saves a group on the server (custom cmd 105, the body of XmppClient.editMyGroup with the
     * JIDs of the member rooms and users in its fifth field, as WIRE.md section 7 records). True when the
     * server answered within the response time.
     */
    public static boolean editGroup(XMPPConnection connection, int servergroupid, String name, boolean favorite,
                                    String singleChatUsers, String roomUsers) {
        StringBuilder chats = new StringBuilder(roomUsers);
        for (String userid : singleChatUsers.split(","))   // user ids become the users' JIDs
            if (!userid.isEmpty())
                chats.append(chats.length() > 0 ? "," : "").append(userid).append('@').append(StringUtils.parseServer(connection.getUser()));
        Message message = newRequest(connection, servergroupid + "||" + name + "||" + false + "||" + "||" + chats + "||");
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("favorite", favorite ? "1" : "0");
        attributes.put("users", singleChatUsers);
        attributes.put("rooms", roomUsers);
        message.setAttribute(attributes);
        return sendAndWait(connection, message);
    }

    /** Deletes a group on the server (custom cmd 105 with the delete flag, as XmppClient.deleteMyGroup). */
    public static boolean deleteGroup(XMPPConnection connection, MyGroup myGroup) {
        return sendAndWait(connection, newRequest(connection, myGroup.servergroupid + "||" + "||" + "1" + "||" + "||" + "||"));
    }

    private static Message newRequest(XMPPConnection connection, String body) {
        Message message = new Message();
        message.setType(Message.Type.custom);
        message.setFrom(connection.getUser());
        message.setMt("5");
        message.setCmd("105");
        message.setBody(body);
        return message;
    }

    private static boolean sendAndWait(XMPPConnection connection, Message message) {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        try {
            connection.sendPacket(message);
            return collector.nextResult(RESPONSE_TIME_OUT) != null;
        } finally {
            collector.cancel();
        }
    }
}
