/*
 * Requests and applies acknowledgement status for a single room. sendRequest sends a cmd 89 room
 * message whose mid is the room's saved status string, or a fresh "A|||roomid" query when none is
 * saved. processPacket marks messages acknowledged, records unknown ids on their room, saves
 * status rows and remembers the final entry's fields. saveLastStatusInfo persists those fields and
 * broadcasts refreshes. Instances are kept in a static map under caller-chosen keys.
 */
package xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import chats.Acknowledge;
import chats.GroupChat;
import chats.MessageStatus;

import database.DataBaseAdapter;

import general.BroadCastUtil;
import general.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

public class AcknowledgedRoomMessageidListener implements PacketFilter {

    /**
     * One HashMap for the whole process; an entry stays until removeObject is called with its key.
     */
    private static HashMap<String, AcknowledgedRoomMessageidListener> collections = new HashMap<>();
    private MyApplication myApplication = null;
    private XMPPConnection xmppConnection = null;
    private DataBaseAdapter dbAdapter = null;
    private String last_statuscategory;
    private String last_messageid;
    private String last_userid;
    private String last_chatid;
    private String roomid;


    public AcknowledgedRoomMessageidListener(MyApplication myApplication, XMPPConnection xmppConnection, String roomid) {
        this.myApplication = myApplication;
        this.xmppConnection = xmppConnection;
        this.roomid = roomid;
        this.dbAdapter = myApplication.getDataBaseAdapter();
    }

    public static void addObject(String key, AcknowledgedRoomMessageidListener object) {
        collections.put(key, object);
    }

    public static AcknowledgedRoomMessageidListener getObject(String key) {
        return collections.get(key);
    }

    public static void removeObject(String key) {
        collections.remove(key);
    }

    public void sendRequest() {
        // Any exception here is dropped silently, so no packet goes out and nothing is logged.
        try {
            String str = myApplication.valueForKeyFromPreference(Util.statusKeyForRoomid(this.roomid));
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(xmppConnection.getUser());
            message.setMt("5");
            message.setCmd("89");
            message.getPacketID();
            message.setChatRoom(true);
            GroupChat groupChat = myApplication.getRoom(roomid);
            HashMap<String, String> stringHashMap = new HashMap<String, String>();
            if (groupChat != null && groupChat.isRemoteServer()) {
                stringHashMap.put("rsid", groupChat.getRemoteServerId());
            }

            // tmsg "30" is added only for a fresh query; a saved string that has a message id is
            // sent as is without it.
            if (str == null || str.isEmpty()) {
                stringHashMap.put("tmsg", "30");
                str = "A|||" + this.roomid;
            } else {
                // The -1 limit keeps empty fields, so "A|||r1" gives an empty values[1] instead of
                // shifting the later fields.
                String[] values = str.split("\\|", -1);
                // no message id stored yet: request acknowledge status from the start
                if (values[1].isEmpty()) {
                    stringHashMap.put("tmsg", "30");
                    str = "A|||" + this.roomid;
                }
            }
            message.setMid(str);
            message.setAttribute(stringHashMap);
            xmppConnection.sendPacket(message);
        } catch (Exception exp) {
        }
    }


    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getCmd() != null && message.getCmd().equals("89") && message.isChatRoom())
                return true;
        }
        return false;
    }


    public void processPacket(Packet packet) {

        Message message = (Message) packet;
        // Returning here leaves the last_ fields as an earlier reply set them.
        if (message.getBody().isEmpty()) {
            return;
        }

        SimpleDateFormat simpleDateFormat = Util.getGMTDateFormat();

        String string = message.getBody();
        String[] strings = string.split(",");

        long time;
        String statuscategory = "", messageid = "", userid = "", chatid = "";
        ContentValues contentValues = new ContentValues();
        GroupChat groupChat;

        for (String str : strings) {
            // "A|messageid|time|userid|chatid"
            contentValues.clear();
            // With the -1 limit "A|m1|t||r1" keeps its empty user id as values[3] and the chat id
            // in values[4]; an entry with fewer than five fields throws and ends processing. An
            // unparsable time is stored as 0.
            String[] values = str.split("\\|", -1);
            statuscategory = values[0];
            messageid = values[1];
            try {
                time = simpleDateFormat.parse(values[2]).getTime();
            } catch (ParseException exp) {
                time = 0;
            }
            userid = values[3];
            chatid = values[4];
            groupChat = myApplication.getRoom(chatid);

            if (statuscategory.equals("A")) {
                // An empty user id acknowledges a locally stored message outright; an unknown id
                // is recorded on the room, if that room is known.
                if (userid.isEmpty()) {
                    if (dbAdapter.isMessageThere(messageid)) {
                        dbAdapter.updateMessageToAcknowledge(messageid);
                    } else if (groupChat != null) {
                        groupChat.addAckmessageid(messageid);
                    }
                } else {
                    Cursor cursor = dbAdapter.getMessage(messageid, null);
                    if (cursor.moveToFirst()) {
                        database.messengermodel.Message msgObj = new database.messengermodel.Message(dbAdapter);
                        msgObj.bind(cursor);
                        // For the user's own message only an acknowledgement from this same user
                        // id counts; another sender's message is acknowledged by any user id. An
                        // unknown message is recorded on the room as "messageid|userid".
                        if (msgObj.isyou) {
                            if (dbAdapter.myuserid.equals(userid)) {
                                msgObj.updateAcknowledge(Acknowledge.ACKNOWLEDGED);
                            }
                        } else {
                            msgObj.updateAcknowledge(Acknowledge.ACKNOWLEDGED);
                        }
                    } else {
                        if (groupChat != null) {
                            groupChat.addAckedmessageid(messageid + "|" + userid);
                        }
                    }
                    cursor.close();
                    dbAdapter.saveStatusInfo(chatid, userid, messageid, MessageStatus.ACKNOWLEDGED, time);
                }

            }
        }

        // These come from the loop's final entry, even when its category is not A.
        last_statuscategory = statuscategory;
        last_messageid = messageid;
        last_userid = userid;
        last_chatid = chatid;
    }


    /**
     * The broadcasts go out even when nothing is saved. The key passed is the one sendRequest
     * reads.
     */
    public void saveLastStatusInfo() {
        if (last_statuscategory != null) {
            myApplication.saveMessageStatusCategory(last_statuscategory, last_messageid, last_userid, last_chatid, Util.statusKeyForRoomid(roomid));
        }
        myApplication.sendUnReadWindowBroadcast();
        myApplication.sendRefreshChatsBroadcast();
        BroadCastUtil.getInstance().sendRefreshMessageNotScrollBroadCast();
    }


}
