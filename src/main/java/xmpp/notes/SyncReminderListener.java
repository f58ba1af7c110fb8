package xmpp.notes;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

/**
 * Notes or reminders of mine changed on the server (saved on another device, or a shared one
 * changed by its owner): custom cmd 139 [rsid], no body. Reminders are notes of type "R", so the
 * notes are synced (NotesHandler: cmd 109, and cmd 110 for shared notes) and the reminder alarms
 * follow from what the sync brings.
 */
public class SyncReminderListener implements PacketListener, PacketFilter {

    public SyncReminderListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "139".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        NotesHandler handler = NotesHandler.getInstance();
        if (handler == null) return;
        String rsid = ((Message) packet).getRsId();
        MyApplication app = MyApplication.appInstance;
        if (app != null && rsid != null && app.isRemoteServerIdValid(rsid)) {
            handler.syncNotes(rsid);
        } else {
            handler.syncNotes();
        }
    }
}
