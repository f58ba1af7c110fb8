package xmpp;

import android.util.Log;

import database.DataBaseAdapter;

import java.io.File;
import java.io.OutputStream;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import privalia.outputmessenger.MyApplication;

import xmpp.filetransfer.OutgoingFileTransferMonitor;

public class DownloadRequestListener implements PacketListener, FileTransfer.NegotiationProgress {
    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;

    public DownloadRequestListener(MyApplication app) {
        this.app = app;
        dbAdapter = app.getDataBaseAdapter();
        app.client.getConnection().addPacketListener(this, new PacketFilter() {
            private Message message = null;

            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    message = (Message) packet;
                    return message.getCmd() != null
                            && message.getCmd().equals("66");
                } else
                    return false;
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;

        String path = dbAdapter.getFilePath(message.getHash());
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                String orgHash = message.getHash();
                OutgoingFileTransferMonitor temp = (OutgoingFileTransferMonitor) app.filetransfers.get(orgHash);
                if (temp == null || temp.isBackground()) {
                    Log.v("DownloadRequestListener", "Download Request else part");
                    OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(message.getFrom());
                    transfer.setCallback(this);
                    transfer.setOrghash(message.getHash());
                    transfer.setSid(message.getSid());
                    transfer.setDownloadresponse(true);

                    String chatkey = dbAdapter.getJabberidForMessage(message.getHash());

                    if (chatkey.contains("conference")) transfer.setChatRoomKey(chatkey);

                    try {
                        transfer.sendFile(file, "");
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }
                } else {
                    temp.setDispose(true);

                    boolean isMuc = dbAdapter.isRoomMessage(message.getHash());
                    String key = dbAdapter.getJabberidForMessage(orgHash);

                    OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(message.getFrom());
                    transfer.setOrghash(orgHash);
                    transfer.setSid(message.getSid());
                    transfer.setDownloadresponse(true);
                    if (key.contains("conference"))
                        transfer.setChatRoomKey(key);
                    OutgoingFileTransferMonitor tr =
                            new OutgoingFileTransferMonitor(app, file, transfer, isMuc, true);
                    tr.setHash(orgHash);
                    tr.setPosition(dbAdapter.getMessageRowId(orgHash));
                    tr.setChatkey(key);

                    app.filetransfers.put(orgHash, tr);
                    tr.sendFile();
                    Log.v("DownloadRequestListener", "Download Request if part and room value " + isMuc);
                }
            } else {
                try {
                    Message ms = new Message();
                    ms.setType(Message.Type.custom);
                    ms.setFrom(message.getTo());
                    ms.setTo(message.getFrom());
                    ms.setCmd("67");
                    ms.setHash(message.getHash());
                    ms.setBody("File does not exists!");
                    app.client.getConnection().sendPacket(ms);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                Message ms = new Message();
                ms.setType(Message.Type.custom);
                ms.setFrom(message.getTo());
                ms.setTo(message.getFrom());
                ms.setCmd("67");
                ms.setHash(message.getHash());
                ms.setBody("File does not exists!");
                app.client.getConnection().sendPacket(ms);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void errorEstablishingStream(Exception e) {
    }

    @Override
    public void outputStreamEstablished(OutputStream stream) {
    }

    @Override
    public void statusUpdated(FileTransfer.Status oldStatus, FileTransfer.Status newStatus) {
    }

    @Override
    public void updateProgress() {
    }

    @Override
    public void deleteFile() {
    }
}
