package xmpp.task;

import com.privalia.outputtaskkotlinlib.OutputTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

/**
 * Tasks, meetings or leave that concern me changed on the server (made or edited by someone else,
 * or by me on another device): custom cmd 117 [rsid], no body. The task plug-in syncs that
 * server's tasks (the cmd 118 project / deletedtask / task chain of TaskSync).
 */
public class SyncTaskListener implements PacketListener, PacketFilter {

    public SyncTaskListener(XMPPConnection connection) {
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && "117".equals(((Message) packet).getCmd());
    }

    @Override
    public void processPacket(Packet packet) {
        MyApplication app = MyApplication.appInstance;
        if (app == null || !app.isTaskPluginEnabled()) {
            return;
        }
        String rsid = ((Message) packet).getRsId();
        if (rsid != null && app.isRemoteServerIdValid(rsid)) {
            OutputTask.Companion.getInstance().syncTask(rsid);
        } else {
            OutputTask.Companion.getInstance().syncTask();
        }
    }
}
