package xmpp;

import java.util.HashMap;

import leave.LeaveSettings;
import leave.LeaveSettingsHandler;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

/**
 * Leave settings of a server (approvers, leave types, holidays, working days). Request: custom
 * mt 5 cmd 134, pluginid REMINDER, attrs leavemode=USERSETTINGS, syncdate = the saved one ("" the
 * first time) [, rsid]. Answer: cmd 134 with syncdate [and rsid], body = the settings JSON
 * (leave.LeaveSettings), empty when unchanged since syncdate. When the settings change the server
 * pushes the same message (leavemode=SYNC). Only these carry syncdate among cmd 134 messages; each
 * is saved for its server (LeaveSettingsHandler).
 */
public class LeaveSettingsListener implements PacketListener, PacketFilter {

    public LeaveSettingsListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    public static void request(MyApplication app, XMPPConnection connection, String serverId) {
        try {
            if (connection == null || !connection.isAuthenticated()) return;
            String rsid = serverId == null ? "" : serverId;
            Message message = new Message();
            message.setType(Message.Type.custom);
            message.setFrom(connection.getUser());
            message.setMt("5");
            message.setCmd("134");
            message.setPluginid(XmppClient.PLUGINID_REMINDER);
            HashMap<String, String> attrs = new HashMap<String, String>();
            attrs.put("leavemode", LeaveMode.USERSETTINGS);
            attrs.put("syncdate", LeaveSettings.getSyncDate(app, rsid));
            if (app.isRemoteServerIdValid(rsid)) {
                attrs.put("rsid", rsid);
            }
            message.setAttribute(attrs);
            connection.sendPacket(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            return "134".equals(message.getCmd()) && message.getSyncDate() != null;
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String json = message.getBody();
        LeaveSettingsHandler handler = LeaveSettingsHandler.getInstance();
        if (json == null || json.isEmpty() || handler == null) {
            return; // unchanged
        }
        String rsid = message.getRsId() == null ? "" : message.getRsId();
        handler.saveSettings(rsid, json, message.getSyncDate());
    }
}
