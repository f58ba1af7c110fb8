/*
 * Handles messages with command 141, whose body lists server ids separated by commas. For each id
 * it requests rooms, notes, leave settings and, when the task plugin is enabled, tasks. It then
 * merges any new ids into the list stored under pref_oum_remote_server_ids.
 */
package xmpp;

import com.privalia.outputtaskkotlinlib.OutputTask;

import java.util.ArrayList;

import leave.LeaveSettingsHandler;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

import xmpp.notes.NotesHandler;
import xmpp.rooms.IncomingRooms;

public class RemoteServerIdListener implements PacketListener, PacketFilter {

    private MyApplication myApplication;

    public RemoteServerIdListener(MyApplication myApplication, XMPPConnection connection) {
        this.myApplication = myApplication;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message msg = (Message) packet;
            if (msg.getCmd() != null && msg.getCmd().equals("141")) return true;
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;

        String jids = message.getBody();
        String[] servers = jids.split(",");

        String key = "pref_oum_remote_server_ids";
        ArrayList<String> remoteServerIds = this.myApplication.allRemoteServerIdAsList();

        NotesHandler notesHandler = NotesHandler.getInstance();
        IncomingRooms incomingRooms = this.myApplication.client.irooms;
        LeaveSettingsHandler leaveSettingsHandler = LeaveSettingsHandler.getInstance();

        boolean isChanged = false;
        // Each id in the body triggers every request, even ids already stored. Only the
        // stored-list update depends on whether the id is new.
        for (String jid : servers) {
            incomingRooms.requestRooms(jid);
            notesHandler.syncNotes(jid);
            leaveSettingsHandler.request(jid);

            if (this.myApplication.isTaskPluginEnabled()) {
                OutputTask.Companion.getInstance().syncTask(jid);
            }

            // Example: stored list a and body a,b result in a request round for both ids, the list
            // becoming a,b and the value a,b being saved.
            if (! remoteServerIds.contains(jid)) {
                remoteServerIds.add(jid);
                isChanged = true;
            }
        }

        if (isChanged) {
            // Removes the first empty string, such as one from a body like a,,b, before the list
            // is joined and saved.
            remoteServerIds.remove("");
            String value = String.join(",", remoteServerIds);
            this.myApplication.saveToPreference(key, value);
        }
    }
}
