package dataprovider;

import com.privalia.outputtaskkotlinlib.classmodel.Attachment;

import java.util.HashMap;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import privalia.outputmessenger.MyApplication;

/**
 * Uploads the attachment of a calendar event or task: the file goes to the server as a file
 * transfer to this user's own JID, marked as a calendar file of the event's group chat (gkey).
 * When it has ended, the DataProvider that waits for it is notified.
 */
public class AttachmentWriter {
    private static final long POLL_MS = 100;

    private final DataProvider dataProvider;
    private volatile boolean uploadDone = false;

    public AttachmentWriter(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public boolean isUploadDone() {
        return uploadDone;
    }

    /** Starts the upload on its own thread; the calling thread is the one woken at the end. */
    public void execute(final Attachment attachment) {
        final Thread waiting = Thread.currentThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadDone = upload(attachment);
                wake(waiting);
            }
        }).start();
    }

    private boolean upload(Attachment attachment) {
        MyApplication app = MyApplication.appInstance;
        if (app.client == null || !app.client.isAuthenticated() || !attachment.isAvailable()) {
            return false;
        }
        try {
            OutgoingFileTransfer transfer = app.filetransfermanager.createOutgoingFileTransfer(app.client.getUser());
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("gkey", attachment.getGroupChatKey());
            attributes.put("calendarfile", "1");
            if (app.isRemoteServerIdValid(attachment.getRemoteServerId())) {
                attributes.put("rsid", attachment.getRemoteServerId());
            }
            transfer.setAttributes(attributes);
            transfer.sendFile(attachment.getFile(), "");
            while (!transfer.isDone()) {
                Thread.sleep(POLL_MS);
            }
            return transfer.getStatus() == FileTransfer.Status.complete;
        } catch (Exception e) {
            return false;
        }
    }

    /** Notifies once the caller is waiting on the DataProvider (it may not be waiting yet). */
    private void wake(Thread waiting) {
        while (waiting.isAlive()) {
            synchronized (dataProvider) {
                Thread.State state = waiting.getState();
                if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                    dataProvider.notifyAll();
                    return;
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
