/*
 * Fetches a key-to-value table from the server with cmd 98 and keeps it in preferences. request
 * sends the cmd 98 message, carrying the last saved udate when there is one. The listener,
 * registered by the constructor, parses the cmd 98 reply into JSON, saves it with the reply's
 * udate and binds it to NetworkName.
 */
package xmpp;

import java.util.HashMap;

import model.NetworkName;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class IPRangeDetailListener implements PacketFilter, PacketListener {

    private MyApplication myApplication;

    public static void request(MyApplication myApplication, XMPPConnection conn) {
        // Sends only on an authenticated connection, and any send error is swallowed.
        if (conn.isAuthenticated()) {
            try {
                Message message = new Message();
                message.setType(Message.Type.custom);
                message.setFrom(conn.getUser());
                message.setMt("5");
                message.setCmd("98");

                String udate = myApplication.valueForKeyFromPreference("pref_iprange_udate");

                // A first request, made before any udate is saved, carries no udate attribute.
                if (udate != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("udate", udate);
                    message.setAttribute(map);
                }

                conn.sendPacket(message);
            } catch (Exception e) {

            }
        }
    }


    public IPRangeDetailListener(MyApplication myApplication, XMPPConnection conn) {
        this.myApplication = myApplication;
        conn.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (message.getCmd() != null && message.getCmd().equals("98")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        String subnetwork = message.getBody();

        // A reply without a body changes nothing.
        if (subnetwork != null) {
            // The body is a list of key||value entries separated by semicolons. For example,
            // "a||1;b||2" becomes {"a":"1","b":"2"}, and a repeated key keeps its last value. An entry
            // without a value is skipped, so its id reads as the id itself (NetworkName).
            String values[] = subnetwork.split(";");
            JSONObject jsonObject = new JSONObject();

            try {
                for (String val : values) {
                    String pair[] = val.split("\\|\\|");
                    if (pair.length < 2) {
                        continue;
                    }
                    jsonObject.put(pair[0], pair[1]);
                }
                // Both preferences are saved, and the table bound, only after every entry is
                // parsed; a JSONException leaves the stored values as they were.
                myApplication.saveToPreference("pref_iprange_udate", message.getUdate());
                myApplication.saveToPreference("pref_iprange_info", jsonObject.toString());

                NetworkName.getSharedInstance().bind(jsonObject.toString());


            } catch (JSONException ex) {

            }

        }
    }
}
