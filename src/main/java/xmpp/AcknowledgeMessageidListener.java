/*
 * Requests the acknowledged message ids for one-to-one chats and records them on the application.
 * sendRequest resets the stored ids and, unless the version check stops it, sends a cmd 74 message
 * carrying the last acknowledged id; accept passes only non-room messages tagged rmtype A, and
 * processPacket adds each returned id.
 */
package xmpp;

import database.DataBaseAdapter;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

@Deprecated
public class AcknowledgeMessageidListener implements PacketFilter {

    private final String RM_TYPE = "A";
    private MyApplication myApplication = null;
    private XMPPConnection xmppConnection = null;
    private DataBaseAdapter dbAdapter = null;

    public AcknowledgeMessageidListener(MyApplication myApplication, XMPPConnection xmppConnection) {
        this.myApplication = myApplication;
        this.xmppConnection = xmppConnection;
        this.dbAdapter = myApplication.getDataBaseAdapter();
    }

    public boolean sendRequest() {
        // The reset runs before the version check, so the ids are cleared even when false is
        // returned and nothing is sent.
        myApplication.schat_lastackmessageid = null;
        myApplication.clearAllAckmessageids();

        String lastmessageid = myApplication.getLastAcknowledgedMessageid();
        if (myApplication.compareToCurrentVersion("1.5.0") == 1) return false;

        Message message = new Message();
        message.setType(Message.Type.custom);
        message.setFrom(xmppConnection.getUser());
        message.setMt("5");
        message.setCmd("74");
        message.setMid(lastmessageid);
        HashMap<String, String> stringHashMap = new HashMap<String, String>();
        stringHashMap.put("rmtype", RM_TYPE);
        message.setAttribute(stringHashMap);
        xmppConnection.sendPacket(message);
        return true;
    }


    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getRMType() != null && message.getRMType().equals(RM_TYPE) && !message.isChatRoom())
                return true;
        }
        return false;
    }


    public void processPacket(Packet packet) {
        String string = ((Message) packet).getBody();
        if (!string.isEmpty()) {
            // Each comma-separated entry contributes its text before the first pipe; for
            // "m1|a,m2|b" ids m1 and m2 are added and m2 is kept as the last one.
            String[] strings = string.split(",");
            String messageid = null;
            for (String str : strings) {
                messageid = str.split("\\|")[0];
                myApplication.addAckmessageids(messageid);
            }
            // An empty body skips this, leaving the last id unchanged.
            myApplication.schat_lastackmessageid = messageid;
        }
    }
}
