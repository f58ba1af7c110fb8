package xmpp;

import android.content.Intent;

import general.BroadCastUtil;
import general.DeviceInfo;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceProfileListener implements PacketFilter, PacketListener {

    public static void request(XMPPConnection connection, String to) {
        DeviceInfo.clearAll();
        Message message = new Message(to, Message.Type.custom);
        message.setMt("5");
        message.setCmd("135");
        message.setFrom(connection.getUser());


        try {
            connection.sendPacket(message);
        } catch (Exception e) {}
    }

    public DeviceProfileListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {

        if (packet instanceof Message) {

            Message message = (Message) packet;

            if (message.getCmd() != null) {
                if (message.getCmd().equals("135")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        if (!message.getBody().isEmpty()) {

            try {
                JSONArray array = new JSONArray(message.getBody());

                for (int i = 0; i < array.length(); i++) {
                    DeviceInfo info = new DeviceInfo();

                    info.bind(array.getJSONObject(i));
                    DeviceInfo.add(info);
                }

                BroadCastUtil.getInstance().sendBroadCast(new Intent("DeviceProfileReceived"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
