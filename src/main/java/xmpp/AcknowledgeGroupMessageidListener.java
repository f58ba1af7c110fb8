/*
 * Requests and applies group-room acknowledgement status over an XMPP connection. sendRequest
 * remembers the acknowledgement key and sends a custom cmd 74 room message tagged rmtype A; accept
 * passes only room messages with that tag; processPacket parses the reply, updates stored messages
 * and status rows, and leaves the last message id and user id in fields. saveAckmessageid persists
 * those under the key from sendRequest, so the calls run in that order on one instance.
 */
package xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import chats.ChatType;
import chats.GroupChat;
import chats.MessageStatus;

import database.DataBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

@Deprecated
public class AcknowledgeGroupMessageidListener implements PacketFilter {

    private final String RM_TYPE = "A";
    private MyApplication application = null;
    private XMPPConnection xmppConnection = null;
    private String ackkey = null;
    private String userid = null;
    private String ackmessageid = null;

    public AcknowledgeGroupMessageidListener(MyApplication application, XMPPConnection xmppConnection) {
        this.application = application;
        this.xmppConnection = xmppConnection;
    }

    /**
     * Appends the stored message id and user id as pipe-separated fields, each empty when absent:
     * for key "r1" and stored JSON holding only a message id "m9" the mid becomes "r1|m9|", and
     * with nothing stored it is "r1||". Any failure, including malformed JSON, is printed and ends
     * the request.
     */
    public void sendRequest(String key) {
        try {
            ackkey = application.ackKeyFromkey(key);
            String str = application.valueForKeyFromPreference(ackkey);
            if (str != null) {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject.has("privalia.outputmessenger.messageid"))
                    key = key + "|" + jsonObject.getString("privalia.outputmessenger.messageid");
                else
                    key = key + "|";

                if (jsonObject.has("privalia.outputmessenger.userid"))
                    key = key + "|" + jsonObject.getString("privalia.outputmessenger.userid");
                else
                    key = key + "|";
            } else {
                key = key + "||";
            }
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(xmppConnection.getUser());
            message.setMt("5");
            message.setCmd("74");
            message.setMid(key);
            message.setChatRoom(true);
            HashMap<String, String> stringHashMap = new HashMap<String, String>();
            stringHashMap.put("rmtype", RM_TYPE);
            message.setAttribute(stringHashMap);
            xmppConnection.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getRMType() != null && message.getRMType().equals(RM_TYPE) && message.isChatRoom())
                return true;
        }
        return false;
    }


    public void processPacket(Packet packet) {
        try {
            if (packet != null) {
                String string = ((Message) packet).getBody();
                if (!string.isEmpty()) {
                    DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();
                    // The body is a comma-separated list of "roomjid|messageid|time|userid"
                    // entries. An entry without a pipe, or whose room jid is not in
                    // application.rooms, throws, and the outer catch then skips all remaining
                    // entries.
                    String[] strings = string.split(",");
                    GroupChat groupChat;
                    long time;
                    ContentValues contentValues = new ContentValues();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String projection[] = new String[]{"isyou", "status", "chattype"};

                    int messageType = ChatType.ROOM.ordinal();

                    for (String str : strings) {
                        String[] values = str.split("\\|");
                        ackmessageid = values[1];
                        groupChat = application.rooms.get(values[0]);
                        groupChat.addAckmessageid(ackmessageid);
                        // String.split drops trailing empty fields, so an entry with an empty user
                        // id such as "r1|m1|t|" yields three values and is only recorded on the
                        // room.
                        if (values.length == 4) {
                            userid = values[3];
                            if (!userid.equals("")) {
                                Cursor cursor = dataBaseAdapter.getMessage(ackmessageid, projection);
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        // Column 0 is isyou from the projection. A value of 1 with
                                        // a matching own user id marks the incoming message
                                        // acknowledged and, when a row changed, lowers the room's
                                        // pending count without going below zero; any other value
                                        // marks the outgoing message acknowledged.
                                        if (cursor.getShort(0) == 1) {
                                            if (userid.equals(dataBaseAdapter.myuserid)) {
                                                if (dataBaseAdapter.updateAcknowledgedToIncomingMessage(ackmessageid, messageType) != 0) {
                                                    int c = groupChat.getAckmessagecount();
                                                    if (c > 0)
                                                        groupChat.setAckmessagecount((short) --c);
                                                }
                                            }
                                        } else {
                                            dataBaseAdapter.updateAcknowledgedToOutgoingMessage(ackmessageid, messageType);
                                        }
                                    }
                                    cursor.close();
                                }
                                try {
                                    // Parsed as GMT; an unparsable time is stored as 0 instead of
                                    // dropping the status row.
                                    time = simpleDateFormat.parse(values[2]).getTime();
                                } catch (Exception exp) {
                                    time = 0;
                                }
                                // The status row is inserted whether or not the message was found
                                // in the database.
                                contentValues.clear();
                                contentValues.put("jabberid", values[0]);
                                contentValues.put("userid", userid);
                                contentValues.put("messageid", ackmessageid);
                                contentValues.put("messagestatus", MessageStatus.ACKNOWLEDGED.ordinal());
                                contentValues.put("statustime", time);
                                dataBaseAdapter.insertMessageStatus(contentValues);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is saved until processPacket has handled an entry. userid changes only on four-field
     * entries, so it comes from the last such entry, or is empty when none was seen.
     */
    public void saveAckmessageid() {
        if (ackmessageid != null) {
            application.saveAckInfoToPreference(ackkey, userid == null ? "" : userid, ackmessageid);
        }
    }
}
