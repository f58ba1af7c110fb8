package chats;

import android.content.Intent;
import android.text.TextUtils;

import com.privalia.srimaxutility.OUMFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import database.DataBaseAdapter;

import general.Info;

import privalia.outputmessenger.MyApplication;

/**
 * Sends one announcement: for each server, its attachments as silent file transfers tagged with the
 * announcement id, then the announcement itself (custom mt 13, cmd 8) listing the recipients and the
 * attachments. The sent copy is kept in the announcement chat of the recipient list.
 */
public class AnnouncementWritter {

    public interface AnnouncementUIUpdateListener {
        void updateAnnouncementProgressText(String value);
    }

    private static final String PLUGIN_ID = "RnOvYbkIRN0=";
    private static final String ACTION_INFO = "Announcement Information Message";
    private static final String ACTION_CLOSE = "Close Announcement Window";
    private static final String EXTRA_MSG = "privalia.outputmessenger.msg";
    private static final long UPLOAD_POLL_MS = 200;

    public AnnouncementUIUpdateListener listener_updateUI = null;

    private final MyApplication app;
    private final String message;
    /** server → recipients' user ids joined by ';' */
    private final HashMap<String, String> servers;
    private final ArrayList<OUMFile> files;

    public AnnouncementWritter(MyApplication app, String message, HashMap<String, String> servers, ArrayList<OUMFile> files) {
        this.app = app;
        this.message = message;
        this.servers = servers;
        this.files = files == null ? new ArrayList<OUMFile>() : files;
    }

    public void send() {
        new Thread() {
            @Override
            public void run() {
                boolean allSent = true;
                for (Map.Entry<String, String> entry : servers.entrySet()) {
                    allSent &= sendToServer(entry.getKey(), entry.getValue());
                }
                broadcast(ACTION_INFO, allSent ? "The announcement has been sent." : "The announcement has been failed to sent!");
                if (allSent) {
                    app.sendBroadcast(new Intent(ACTION_CLOSE));
                }
            }
        }.start();
    }

    private boolean sendToServer(String server, String dest) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        String messageid = Message.nextID();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> sizes = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            OUMFile file = files.get(i);
            progress("Uploading " + (i + 1) + "/" + files.size() + " " + file.filename);
            if (!upload(app, server, dest, messageid, file)) {
                return false;
            }
            names.add(file.filename);
            sizes.add(file.sizeStringFormat());
        }
        progress("Sending ...");
        String body = TextUtils.htmlEncode(message).replace("\n", "\r\n");
        Message announcement = new Message(server, Message.Type.custom);
        announcement.setBody(body);
        announcement.setFrom(dbAdapter.myjabberid);
        announcement.setMt("13");
        announcement.setCmd(Info.CMD_MAIL);
        HashMap<String, String> attribute = new HashMap<String, String>();
        attribute.put("pluginid", PLUGIN_ID);
        attribute.put("close", "");
        attribute.put("files", names.isEmpty() ? "" : Announcement.makeAttachmentList(names, sizes));
        attribute.put("dest", dest);
        attribute.put("mail", "A");
        attribute.put("messageid", messageid);
        announcement.setAttribute(attribute);
        try {
            app.client.getConnection().sendPacket(announcement);
        } catch (Exception e) {
            return false;
        }
        saveSentCopy(dest, body, messageid);
        dbAdapter.updateLastMessageid(messageid);
        return true;
    }

    /** Sends one attachment and waits until the transfer has ended (also the chat service's announcement send). */
    public static boolean upload(MyApplication app, String server, String dest, String messageid, OUMFile file) {
        try {
            OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(server);
            transfer.setSilent(true);
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("messageid", messageid);
            attributes.put("dest", dest);
            transfer.setAttributes(attributes);
            transfer.sendFile(file.file, "");
            while (!transfer.isDone()) {
                Thread.sleep(UPLOAD_POLL_MS);
            }
            return transfer.getStatus() == FileTransfer.Status.complete;
        } catch (Exception e) {
            return false;
        }
    }

    private void saveSentCopy(String dest, String body, String messageid) {
        String chatid = Announcement.makeAnnouncementId(dest + ";@");
        Chat chat = app.getChat(chatid);
        Announcement announcement = chat == null ? app.newAnnouncement(chatid) : (Announcement) chat;
        long now = System.currentTimeMillis();
        announcement.saveMessage(body, announcement.getName(), false, false, now, messageid, false,
                ChatLog.LOG_NONE, false, Acknowledge.NONE);
        for (OUMFile file : files) {
            announcement.saveFileInfo("", file.filename, file.filepath, file.sizeStringFormat(),
                    DataInfo.getForwardFileMessageId(messageid, file.filename), now, false, false,
                    (short) FileStatus.Successful.ordinal(), ChatLog.LOG_NONE, "", "");
        }
        app.sendRefreshChatsBroadcast();
    }

    private void progress(String text) {
        if (listener_updateUI != null) {
            listener_updateUI.updateAnnouncementProgressText(text);
        }
    }

    private void broadcast(String action, String text) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MSG, text);
        app.sendBroadcast(intent);
    }
}
