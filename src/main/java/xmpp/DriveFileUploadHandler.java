/*
 * Uploads drive files as silent XMPP file transfers, either each on its own new thread or one at a
 * time through a worker thread that drains a queue of up to 1000 pending uploads. Each AsyncUpload
 * picks the recipient and the transfer attributes, sends the file, then waits on its own monitor
 * until a transfer callback sets its finished flag. A packet collector opened before sending
 * catches the cmd 124 replies tied to this transfer, which driveResult answers with keep, replace
 * or cancel. After a completed transfer, a cmd 131 message asks for the new version key, and its
 * reply is matched by packet ID. Queued uploads only run after activate, and deActivate stops the
 * worker and drops whatever is still queued.
 */
package xmpp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.privalia.outputdrive.database.model.DriveFileLocal;
import com.privalia.outputdrive.general.DriveFileStatus;
import com.privalia.srimaxutility.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.jivesoftware.DriveCallback;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import privalia.outputmessenger.MyApplication;

public class DriveFileUploadHandler {
    private Context myContext;
    private ArrayBlockingQueue<AsyncUpload> arrayBlockingQueue;
    /**
     * Set only by initialize, so getInstance returns null until initialize has run.
     */
    private static DriveFileUploadHandler sharedInstance;
    private final int MAX_PROGRESS = 100;
    private Thread thread;
    /**
     * Milliseconds each collector waits for a reply in driveFileAction and requestVersionKey.
     */
    private int TIMEOUT = 20000;

    public static void initialize(Context context) {
        // Calling this again replaces the instance with one that has an empty queue and no worker.
        sharedInstance = new DriveFileUploadHandler(context);
    }

    public static DriveFileUploadHandler getInstance() {
        return sharedInstance;
    }

    private DriveFileUploadHandler(Context context) {
        myContext = context;
        arrayBlockingQueue=new ArrayBlockingQueue<>(1000);
    }

    /**
     * With needBulkUpload the upload waits in the queue for the worker, so bulk uploads run one
     * after another; otherwise it starts at once on a new thread and may overlap other uploads.
     * ArrayBlockingQueue.add throws IllegalStateException when 1000 uploads are already queued.
     */
    public void upload(DriveFileLocal driveFileLocal, boolean needBulkUpload) {
        if(needBulkUpload)
            arrayBlockingQueue.add(new AsyncUpload(driveFileLocal));
        else new Thread(()->{
            new AsyncUpload(driveFileLocal).execute();
        }).start();
    }
    public void activate() {
        start();
    }

    public void deActivate() {
        stop();
    }
    private void start() {
        // Only one worker runs at a time: repeated activate calls do nothing until deActivate
        // clears the field.
        if(thread!=null)
            return;

        thread=new Thread(){
            @Override
            public void run() {
                try{
                    while(true){
                        // take blocks until an upload is queued; an interrupt from stop makes it
                        // throw InterruptedException, which the outer catch swallows, ending the
                        // loop.
                        AsyncUpload asyncUpload=arrayBlockingQueue.take();
                        if(asyncUpload==null){
                            break;
                        }
                        // A RuntimeException from one upload is logged and marks that upload
                        // failed, and the loop moves on so later uploads still run.
                        try{
                            asyncUpload.execute();
                        }catch (RuntimeException e){
                            Log.e("DriveFileUploadHand","Upload failed",e);
                            asyncUpload.uploadFailed();
                            continue;
                        }
                        Log.v("DriveFileUploadHand","File uploaded");
                    }
                }catch (Exception e){}
            }
        };
        thread.start();
    }

    private void stop() {
        try{
            // If the worker is inside an upload's wait, doInBackground catches the interrupt,
            // marks that upload failed and restores the interrupt flag, so the next take throws at
            // once and the worker exits. Queued uploads are discarded without being marked failed.
            thread.interrupt();
        }catch (Exception e){}
        // Clearing the reference lets a later activate start a new worker.
        thread=null;
        arrayBlockingQueue.clear();
    }

    /**
     * Runs synchronously on the thread that calls execute, not as a started thread. As
     * NegotiationProgress it receives the transfer's status and stream callbacks, and as
     * DriveCallback it receives progress and the server's drive reply.
     */
    private class AsyncUpload extends Thread implements FileTransfer.NegotiationProgress, DriveCallback {
        private MyApplication myApplication;
        private DriveFileLocal driveFileLocal;
        /**
         * Volatile so that the collector's filter, called as packets arrive, sees the transfer
         * once doInBackground assigns it; until then the filter matches nothing.
         */
        private volatile OutgoingFileTransfer oft = null;
        private PacketCollector collector = null;
        /**
         * Guarded by this object's monitor and set only by resumeObject. It is never reset, so
         * each AsyncUpload serves a single upload.
         */
        private boolean finished = false;

        public AsyncUpload(DriveFileLocal driveFileLocal) {
            this.driveFileLocal = driveFileLocal;
        }


        public void execute() {
            // Must be set before createCollector, which reaches the connection through it.
            myApplication = MyApplication.appInstance;
            // The collector exists before the file is sent, so a reply that arrives during
            // sendFile is not lost, and the finally cancels it even if doInBackground throws.
            createCollector();
            try {
                doInBackground();
            } finally {
                this.collector.cancel();
            }
        }

        private Boolean doInBackground() {
            // My Drive uploads go to the user's own JID, shared uploads to the full JID built from
            // the owner's user id, and any other upload to the room key.
            String toJid = driveFileLocal.isMyDrive() ? myApplication.getDataBaseAdapter().myjabberid : driveFileLocal.isShared() ? XmppClient.makeFullJabberid(driveFileLocal.getUserId() + "") : driveFileLocal.getRoomKey();
            oft = myApplication.filetransfermanager.createOutgoingFileTransfer(toJid);
            oft.setSilent(true);
            oft.setCallback(this);
            oft.setDriveCallBack(this);

            HashMap<String,String> attrs=new HashMap<>();
            attrs.put("drivefile", "1");
            attrs.put("pluginid", "UdqEWzO8mfEEXKR5Ai+Aow==");
            File fileToUpload;
            // A new file is resolved from its content URI by FileUtil.parseFile with the cache
            // directory, and it gets a folder attribute only when a folder is set. An existing
            // file is sent from its local path, marked as a modification with its version key, and
            // its file key becomes the transfer's orghash.
            if(driveFileLocal.isNewFile()){
                fileToUpload=new File(FileUtil.parseFile(myContext, Uri.parse(driveFileLocal.getUri()), driveFileLocal.getFileName(), myContext.getCacheDir().getPath()));
                if(!driveFileLocal.getFolder().isEmpty())
                    attrs.put("folder", driveFileLocal.getFolder());
            }else {
                attrs.put("drivemodifyfile", "1");
                attrs.put("drivevkey", driveFileLocal.getVersionKey());
                oft.setOrghash(driveFileLocal.getFileKey());
                fileToUpload=new File(driveFileLocal.getFilePathLocal());
            }

            // rsid is added only when the application accepts the remote server id; sendOverride,
            // sendCancel, sendKeepBoth and requestVersionKey apply the same rule.
            if (myApplication.isRemoteServerIdValid(driveFileLocal.getRemoteServerId())) {
                attrs.put("rsid", driveFileLocal.getRemoteServerId());
            }

            oft.setAttributes(attrs);

            try {
                oft.sendFile(fileToUpload, "");
                // Block until the transfer callbacks report completion or failure
                synchronized (this) {
                    while (!finished)
                        this.wait();
                }
            } catch (Exception e) {
                // Restoring the interrupt flag lets the worker loop's take see it and exit. Any
                // failure here, whether from sendFile or from the wait, is recorded on the file
                // with the exception's message.
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                driveFileLocal.uploadFailed(e.getMessage());
            }

            return null;
        }

        /**
         * The flag is set under the same lock as the wait loop, and the loop checks finished
         * before each wait, so a callback that fires before doInBackground starts waiting is still
         * seen.
         */
        private void resumeObject() {
            synchronized (this) {
                finished = true;
                this.notify();
            }
        }

        private void createCollector() {
            // The filter rejects every packet until oft is assigned, so matching starts only once
            // the transfer exists.
            this.collector = myApplication.client.getConnection().createPacketCollector(new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    if (packet instanceof Message) {
                        Message message = (Message) packet;
                        // Only this upload's replies: a conflict reply carries the stream id as its hash.
                        if (message.getCmd() != null && message.getCmd().equals("124") && oft != null && oft.getStreamID().equals(message.getHash())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public void outputStreamEstablished(OutputStream os) {
        }

        @Override
        public void statusUpdated(FileTransfer.Status status, FileTransfer.Status status2) {
            // On complete, the version key is fetched first, which can block for about a second
            // plus up to TIMEOUT, and only then is the file marked finished and the waiting upload
            // woken. Error, cancelled and refused mark a failure and also wake it; any other
            // status changes nothing.
            if (status2 == FileTransfer.Status.complete) {
                requestVersionKey();
                driveFileLocal.uploadFinished();
                resumeObject();
            } else if (status2 == FileTransfer.Status.in_progress) {
                driveFileLocal.setStatus(DriveFileStatus.Uploading);
            } else if (status2 == FileTransfer.Status.error || status2 == FileTransfer.Status.cancelled || status2 == FileTransfer.Status.refused) {
                uploadFailed();
            }
        }

        @Override
        public void errorEstablishingStream(Exception exception) {
            // A stream setup failure records the exception's message and wakes the waiting upload.
            driveFileLocal.uploadFailed(exception.getMessage());
            resumeObject();
        }

        @Override
        public void updateProgress() {
            // Converts the transfer's progress fraction to a whole percent by truncation; for
            // example, 0.456 becomes 45.
            int pr = (int) (oft.getProgress() * 100.00);
            driveFileLocal.updateProgress(pr);
        }

        @Override
        public void deleteFile() {

        }

        @Override
        public String driveResult() {
            // For a new file, reading the reply and asking the user run on a separate thread, and
            // "" is returned at once. For an existing file the caller blocks for up to TIMEOUT and
            // gets "1" after an override, "0" after a cancel, or "" when nothing arrives or the
            // body is empty.
            if (driveFileLocal.isNewFile()){
                new Thread(){
                    @Override
                    public void run() {
                        driveFileAction();                    }
                }.start();
                return "";
            }else return driveFileAction();
        }

        private void uploadFailed() {
            // Records a fixed failure message, then wakes the waiting upload.
            driveFileLocal.uploadFailed("Failed To Upload");
            try {
                resumeObject();
            } catch (Exception ex) {
            }
        }

        private String driveFileAction(){
            // Waits up to TIMEOUT for a reply matched by the collector's filter; with no reply it
            // returns "" and sends nothing.
            Packet packet = collector.nextResult(TIMEOUT);
            if (packet != null) {
                Message replyMessage = (Message) packet;
                String txtMessage = replyMessage.getBody();

                if (driveFileLocal.isNewFile()) {
                    // The alert's choice decides the answer: "keep" keeps both files, "replace"
                    // overrides, and anything else cancels and marks the upload failed, which also
                    // wakes it.
                    String itemToReturn = driveFileLocal.showFileExistsAlert(txtMessage);
                    if (itemToReturn.equals("keep")) {
                        sendKeepBoth(replyMessage);
                    } else if (itemToReturn.equals("replace")) {
                        sendOverride(replyMessage);
                    } else {
                        sendCancel(replyMessage);
                        uploadFailed();
                    }
                } else {
                    // An empty body sends no answer at all.
                    if (txtMessage.isEmpty())
                        return "";
                    else if (driveFileLocal.showOverrideAlert(txtMessage)) {
                        sendOverride(replyMessage);
                        return "1";
                    } else {
                        sendCancel(replyMessage);
                        return "0";
                    }
                }
            }
            return "";
        }

        /**
         * Answers a reply by echoing its hash and orghash, with the file name as body and dtype
         * replace; sendCancel and sendKeepBoth build the same message with dtype cancel and keep.
         */
        private void sendOverride(Message msg){
            Message m_override=new Message();
            m_override.setType(Message.Type.custom);
            m_override.setCmd("124");
            m_override.setMt("5");
            m_override.setHash(msg.getHash());
            m_override.setBody(driveFileLocal.getFileName());
            HashMap<String,String> attrsBulk=new HashMap<>();

            if (driveFileLocal.isNewFile()){
                attrsBulk.put("orghash", msg.getOrgHash());
                attrsBulk.put("dtype", "replace");
            }else {
                attrsBulk.put("orghash", msg.getOrgHash());
                attrsBulk.put("dtype", "replace");
            }
            if (myApplication.isRemoteServerIdValid(driveFileLocal.getRemoteServerId())) {
                attrsBulk.put("rsid", driveFileLocal.getRemoteServerId());
            }
            m_override.setAttribute(attrsBulk);
            myApplication.client.sendPacket(m_override);
        }

        private void sendCancel(Message msg){
            Message m_override=new Message();
            m_override.setType(Message.Type.custom);
            m_override.setCmd("124");
            m_override.setMt("5");
            m_override.setHash(msg.getHash());
            m_override.setBody(driveFileLocal.getFileName());
            HashMap<String,String> attrsBulk=new HashMap<>();

            if (driveFileLocal.isNewFile()){
                attrsBulk.put("orghash", msg.getOrgHash());
                attrsBulk.put("dtype", "cancel");
            }else {
                attrsBulk.put("orghash", msg.getOrgHash());
                attrsBulk.put("dtype", "cancel");
            }
            if (myApplication.isRemoteServerIdValid(driveFileLocal.getRemoteServerId())) {
                attrsBulk.put("rsid", driveFileLocal.getRemoteServerId());
            }
            m_override.setAttribute(attrsBulk);
            myApplication.client.sendPacket(m_override);
        }

        private void sendKeepBoth(Message msg){
            Message m_override=new Message();
            m_override.setType(Message.Type.custom);
            m_override.setCmd("124");
            m_override.setMt("5");
            m_override.setHash(msg.getHash());
            m_override.setBody(driveFileLocal.getFileName());
            HashMap<String,String> attrsBulk=new HashMap<>();

            attrsBulk.put("orghash", msg.getOrgHash());
            attrsBulk.put("dtype", "keep");
            if (myApplication.isRemoteServerIdValid(driveFileLocal.getRemoteServerId())) {
                attrsBulk.put("rsid", driveFileLocal.getRemoteServerId());
            }
            m_override.setAttribute(attrsBulk);
            myApplication.client.sendPacket(m_override);
        }

        private void requestVersionKey() {
            try {
                // Waits one second before asking; an interrupt only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            Message msg = new Message();
            msg.setType(Message.Type.custom);
            // The file key doubles as packet ID so the PacketIDFilter below picks out the reply.
            // The recipient follows the same three-way choice as in doInBackground.
            msg.setPacketID(driveFileLocal.getFileKey());
            msg.setFrom(myApplication.client.getUser());

            if (driveFileLocal.isMyDrive()) {
                msg.setTo(myApplication.client.getUser());
            } else if (driveFileLocal.isShared()) {
                msg.setTo(XmppClient.makeFullJabberid(driveFileLocal.getUserId() + ""));
            } else {
                msg.setTo(driveFileLocal.getRoomKey());
            }
            msg.setMt("5");
            msg.setCmd("131");
            msg.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");

            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("vkey", "");
            attrs.put("fname", "");
            attrs.put("updateonly", "1");

            if (myApplication.isRemoteServerIdValid(driveFileLocal.getRemoteServerId())) {
                attrs.put("rsid", driveFileLocal.getRemoteServerId());
            }

            msg.setAttribute(attrs);

            PacketCollector collector = null;
            try {
                // The collector is opened before sending so the reply cannot arrive unseen, and it
                // is cancelled in finally on every path.
                collector = myApplication.client.getConnection().createPacketCollector(new PacketIDFilter(msg.getPacketID()));
                myApplication.client.sendPacket(msg);
                Packet p = collector.nextResult(TIMEOUT);
                if (p != null) {
                    Message message = (Message) p;
                    // The reply body becomes the new version key; a timeout or any exception
                    // leaves the key unchanged.
                    String vkey = message.getBody();
                    driveFileLocal.updateVersionKey(vkey);
                }
            } catch (Exception e) {
            } finally {
                if (collector != null) {
                    collector.cancel();
                }
            }
        }
    }

}
