/*
 * Downloads task attachments by requesting them one at a time and pairing each incoming file
 * transfer with the request in flight. downloadAttachment marks an attachment pending and queues
 * it. The worker thread then sends a cmd 123 request to the user's own JID and blocks while
 * handing the attachment to a SynchronousQueue. A transfer outcome in downloadStatus, or an
 * empty-bodied cmd 123 reply seen by the packet listener, takes the attachment from that queue,
 * which frees the worker for the next request. registerPacketListener and activate are needed
 * before anything is requested, and setTransferObject attaches each incoming transfer so that its
 * outcome reaches downloadStatus.
 */
package xmpp;

import android.content.Context;
import android.util.Log;

import chats.FileStatus;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.classmodel.Attachment;
import com.privalia.srimaxutility.FileUtil;

import general.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import manager.DownloadCallback;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import privalia.outputmessenger.MyApplication;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class EventAttachmentHandler implements DownloadCallback {

    private static EventAttachmentHandler sharedInstance;
    private MyApplication myApplication;
    /**
     * Holds at most 20 waiting attachments; offer fails when it is full.
     */
    private ArrayBlockingQueue<Attachment> arrayBlockingQueue;
    /**
     * Has no capacity: the worker's put blocks until removeFromSyncQueue polls, which keeps a
     * request in flight until its outcome arrives.
     */
    private SynchronousQueue<Attachment> synchronousQueue;
    private Thread thread = null;
    private IncomingFileTransferMonitor ifm = null;
    /**
     * A synchronized list because the worker, the packet listener, the transfer callbacks and
     * outside callers all read or change it.
     */
    private List<String> listPendingAttachment;
    /**
     * Holds "" whenever no request is in flight.
     */
    private String activeAttachmentUniqueId;

    public static void initialize(Context context) {
        // The context must be the MyApplication instance, or the cast throws ClassCastException.
        sharedInstance = new EventAttachmentHandler((MyApplication) context);
    }

    public static EventAttachmentHandler getInstance() {
        return sharedInstance;
    }

    private EventAttachmentHandler(MyApplication myApplication) {
        this.myApplication = myApplication;
        arrayBlockingQueue = new ArrayBlockingQueue<Attachment>(20);
        synchronousQueue = new SynchronousQueue<Attachment>();
        listPendingAttachment = Collections.synchronizedList(new ArrayList<String>());
        activeAttachmentUniqueId = "";
    }

    void registerPacketListener() {
        this.myApplication.client.getConnection().addPacketListener(new PacketListener() {
            Message message = null;

            @Override
            public void processPacket(Packet packet) {
                message = (Message) packet;
                // An empty body counts as a failed request. It releases the worker, clears the
                // pending mark and reports the failure by the message's group key and file name,
                // even if no attachment was waiting.
                if (message.getBody().isEmpty()) {
                    Attachment attachment = removeFromSyncQueue();
                    if (attachment != null) {
                        removePendingAttachment(attachment);
                    }
                    OutputTask.Companion.getInstance().downloadFailed(message.getGKey(), message.getFName());
                }

            }
        }, new PacketFilter() {
            Message message = null;

            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    message = (Message) packet;
                    return message.getCmd() != null && message.getCmd().equals("123");
                }
                return false;
            }
        });
    }

    void activate() {
        start();
    }

    public void deActivate() {
        stop();
    }

    private void start() {
        // The worker exits when the interrupt from stop makes take or put throw.
        thread = new Thread(() -> {
            try {
                while (true) {
                    Attachment attachment = arrayBlockingQueue.take();
                    if (attachment == null) {
                        break;
                    }

                    Result result = sendRequest(attachment);
                    if (result.isSuccess()) {
                        // The active id is set only while put blocks, so isActiveAttachment is
                        // true just for the attachment awaiting its transfer.
                        activeAttachmentUniqueId = attachment.uniqueId();
                        synchronousQueue.put(attachment);
                        activeAttachmentUniqueId = "";
                    } else {
                        // When the request cannot be sent, the attachment is never handed over:
                        // its pending mark is cleared and the failure is reported with the
                        // result's text.
                        removePendingAttachment(attachment);
                        OutputTask.Companion.getInstance().downloadFailed(attachment, result.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    private void stop() {
        try {
            thread.interrupt();
        } catch (Exception e) {

        }
        // Pending ids and queued attachments are dropped without any failure reports.
        listPendingAttachment.clear();
        arrayBlockingQueue.clear();
        synchronousQueue.clear();
    }

    private Result sendRequest(Attachment attachment) {
        Message msg = new Message();
        msg.setType(Message.Type.custom);
        // The request goes to the user's own JID, with the file name as body and the group chat
        // key as an attribute, plus rsid when valid.
        msg.setTo(myApplication.client.getUser());
        msg.setMt("5");
        msg.setCmd("123");
        msg.setPluginid("2R4Qq1nJ0p/RKgKsqTO3nw==");
        msg.setBody(attachment.getFilename());

        HashMap<String, String> attrs = new HashMap<String, String>();

        attrs.put("gkey", attachment.getGroupChatKey());

        if (myApplication.isRemoteServerIdValid(attachment.getRemoteServerId())) {
            attrs.put("rsid", attachment.getRemoteServerId());
        }

        msg.setAttribute(attrs);
        Log.v("EventAttachmentHandler", "Attachment " + msg.toXML());

        try {
            myApplication.client.sendPacket(msg);
        } catch (Exception e) {
            // A send exception becomes an Error result instead of propagating to the worker.
            return new Result.Error(e);
        }
        return new Result.Success<Boolean>(true);
    }

    public void downloadAttachment(Attachment attachment) {
        // The id is marked pending before queuing, so isPendingAttachment is true at once. If the
        // queue is full the mark is removed and nothing else is reported. Adding the same id twice
        // stores it twice, and each removal takes out only one copy.
        listPendingAttachment.add(attachment.uniqueId());
        if (!arrayBlockingQueue.offer(attachment)) {
            removePendingAttachment(attachment);
        }
    }

    private void removePendingAttachment(Attachment attachment) {
        listPendingAttachment.remove(attachment.uniqueId());
    }

    public boolean isPendingAttachment(Attachment attachment) {
        return listPendingAttachment.contains(attachment.uniqueId());
    }

    public boolean isActiveAttachment(String uniqueId) {
        return activeAttachmentUniqueId.equals(uniqueId);
    }

    void setTransferObject(IncomingFileTransferMonitor ifm) {
        this.ifm = ifm;
        // Only the latest monitor is kept. The received file goes in the cache directory under the
        // last segment of the offered name; for example, "docs/report.pdf" becomes "report.pdf".
        File receiveFile = new File(myApplication.getCacheDir(), new File(this.ifm.getFileTransferRequest().getFileName()).getName());
        this.ifm.setFile(receiveFile);
        this.ifm.setCallback(this);
    }

    /**
     * Waits up to a second for the worker to hand over the active attachment. Returns null if no
     * worker hands one over (none is waiting, e.g. after deActivate) or if interrupted.
     */
    private Attachment removeFromSyncQueue() {
        Attachment attachment = null;
        try {
            attachment = synchronousQueue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return attachment;
    }

    @Override
    public void downloadProgress(int percent) {

    }

    @Override
    public void downloadStatus(Object o, FileStatus status) {
        Attachment attachment;
        // Receiving only logs, and any status not listed here is ignored.
        switch (status) {
            case Receiving:
                Log.v("EventAttachment", "Attachment receiving");
                break;


            case Successful:
                Log.v("EventAttachment", "Attachment download successful");
                // On success the file is copied into the directory of the attachment's own file
                // and the chat's attachments are refreshed. The temp file is deleted even when no
                // attachment was waiting.
                attachment = removeFromSyncQueue();
                if (attachment != null) {
                    FileUtil.copyFile(ifm.getFile().getAbsolutePath(), ifm.getFile().getName(), attachment.getFile().getParent());
                    removePendingAttachment(attachment);
                    OutputTask.Companion.getInstance().refreshAttachment(attachment.getGroupChatKey());
                }
                ifm.getFile().delete();
                break;

            case Canceled:
                // Releases the worker, so the next attachment can be requested, reports the failure
                // and deletes the temp file.
                attachment = removeFromSyncQueue();
                if (attachment != null) {
                    removePendingAttachment(attachment);
                    OutputTask.Companion.getInstance().downloadFailed(attachment, "Canceled");
                }
                ifm.getFile().delete();
                break;
        }
    }

}
