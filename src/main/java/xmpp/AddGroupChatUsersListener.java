/*
 * Answers a cmd 80 message from a chat with that chat's member list. The constructor registers the
 * instance on the connection as both filter and listener, so creating it starts the handling.
 * processPacket looks up the chat by the sender's bare address, splits the other members into
 * those with a known jabber id and those without, and sends both lists back to the chat in a cmd
 * 80 custom message.
 */
package xmpp;

import chats.GroupChat;
import chats.MemberInfo;

import com.privalia.srimaxutility.PrivaliaStringUtils;

import database.DataBaseAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class AddGroupChatUsersListener implements PacketFilter, PacketListener {

    private MyApplication application;
    private XMPPConnection xmppConnection;


    public AddGroupChatUsersListener(MyApplication application, XMPPConnection xmppConnection) {
        this.application = application;
        this.xmppConnection = xmppConnection;
        this.xmppConnection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getCmd() != null && message.getCmd().equals("80"))
                return true;
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        try {
            // The bare address drops any resource, so the chat is looked up by its plain jid; a
            // chat that is missing or not a GroupChat makes the handler throw, print the error and
            // send nothing.
            String chatid = StringUtils.parseBareAddress(((Message) packet).getFrom());
            GroupChat groupChat = (GroupChat) this.application.getChat(chatid);

            LinkedHashMap<String, MemberInfo> usercollection = groupChat.getUsersCollection();
            DataBaseAdapter dataBaseAdapter = application.getDataBaseAdapter();

            StringBuilder usersbuilder = new StringBuilder(),
                    missingbuilder = new StringBuilder();
            String userid, jabberid;
            // counter runs over every member including the user and is compared with the total
            // size, so a separator is skipped only after the last map entry. Example: members A
            // (jabber id ja), B (none) and C (jabber id jc) give "A||ja,C||jc" and "B;", whose
            // trailing ";" is removed below.
            short counter = 1, count = (short) usercollection.size();

            for (Map.Entry<String, MemberInfo> entry : usercollection.entrySet()) {
                MemberInfo memberInfo = entry.getValue();
                if (!dataBaseAdapter.myuserid.equals(memberInfo.userid)) {
                    // The listed id is the resource part of the map key, while the jabber id is
                    // looked up by the member's userid field.
                    userid = StringUtils.parseResource(entry.getKey());
                    jabberid = dataBaseAdapter.getJabberid(memberInfo.userid);
                    if (jabberid != null) {
                        usersbuilder.append(userid + "||" + jabberid);
                        if (counter != count)
                            usersbuilder.append(",");
                    } else {
                        missingbuilder.append(userid);
                        if (counter != count)
                            missingbuilder.append(";");
                    }

                }
                ++counter;
            }

            String users = usersbuilder.toString();
            if (users.endsWith(","))
                users = PrivaliaStringUtils.removeLastCharacter(users);

            String missingusers = missingbuilder.toString();
            if (missingusers.endsWith(";"))
                missingusers = PrivaliaStringUtils.removeLastCharacter(missingusers);

            Message message = new Message(chatid, Message.Type.custom);
            message.setMt("5");
            message.setCmd("80");
            message.setBody(users);

            HashMap<String, String> stringHashMap = new HashMap<>();
            if (!missingusers.isEmpty())
                stringHashMap.put("missingUsers", missingusers.toString());

            if (groupChat.isRemoteServerSingleChat()) {
                stringHashMap.put("rssinglechat", "1");
                stringHashMap.put("rsid", groupChat.getRemoteServerId());
            }

            message.setAttribute(stringHashMap);
            xmppConnection.sendPacket(message);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
