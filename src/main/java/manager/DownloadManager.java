/*
 * Starts incoming file downloads one at a time. Transfers wait in a queue of ten; a worker thread
 * started by activate takes each one, registers it, accepts it, then blocks putting it into a
 * SynchronousQueue until another thread takes it out. That take happens when downloadStatus
 * reports success or cancellation, or when removeFromQueue is called for a transfer no longer
 * waiting, and it frees the worker for the next transfer. When the waiting queue is full,
 * addToQueue accepts the oldest waiting transfer directly, outside this one-at-a-time limit, to
 * make room.
 */
package manager;

import chats.FileStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;

import privalia.outputmessenger.MyApplication;

import xmpp.filetransfer.IncomingFileTransferMonitor;

public class DownloadManager implements DownloadCallback {

    /**
     * Null until createInstance runs.
     */
    private static DownloadManager downloadManager;

    public static void createInstance(MyApplication application ) {
        downloadManager = new DownloadManager( application );
    }

    public static DownloadManager getInstance() {
        return downloadManager;
    }

    private MyApplication myApplication;
    private Thread thread;

    private ArrayBlockingQueue<IncomingFileTransferMonitor> arrayBlockingQueue;
    private SynchronousQueue<IncomingFileTransferMonitor> synchronousQueue;



    public DownloadManager(MyApplication application){
        myApplication = application;
        arrayBlockingQueue = new ArrayBlockingQueue<IncomingFileTransferMonitor>( 10);
        // Holds no elements: a put blocks until a take receives it, so it acts as the single
        // active-download slot.
        synchronousQueue = new SynchronousQueue<>();
    }

    public void removeFromQueue(IncomingFileTransferMonitor monitor ) {
        try {
            // A transfer still waiting is just dropped; otherwise it is treated as the active one.
            if ( arrayBlockingQueue.remove( monitor ) ) {
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Releases the download slot held in synchronousQueue
        Thread t =  new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronousQueue.take();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }


    public void addToQueue(IncomingFileTransferMonitor monitor) {
        try {
            boolean offered = arrayBlockingQueue.offer( monitor );
            // With ten already waiting, an eleventh offer fails, the oldest is polled and accepted
            // at once, and the offer is retried.
            while ( !offered ) {
                IncomingFileTransferMonitor m = arrayBlockingQueue.poll();
                // Registered before accepting, as the worker does.
                myApplication.filetransfers.put( m.getHash(), m);
                m.forceaccept();
                offered = arrayBlockingQueue.offer( monitor );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creating the manager does not start the worker; queued transfers wait until this is called.
     */
    public void activate() {
        start();
    }

    public void deactivate() {
        stop();
    }

    private void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until a transfer is queued.
                    IncomingFileTransferMonitor monitor = arrayBlockingQueue.take();
                    while( monitor != null){

                        // Lets this transfer's downloadStatus reports release the slot.
                        monitor.setCallback( DownloadManager.this );
                        myApplication.filetransfers.put( monitor.getHash(), monitor);
                        // Registered in filetransfers before forceaccept, the same order used in
                        // addToQueue.
                        myApplication.removeDownloadRequest( monitor.getHash() );
                        monitor.forceaccept();

                        // Blocks until the download finishes or is removed
                        synchronousQueue.put( monitor );
                        monitor = arrayBlockingQueue.take();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private void stop() {
        try {
            // Interrupting makes the blocked take or put throw, which is caught and ends the
            // worker loop.
            thread.interrupt();
        } catch (Exception e){

        }
    }


    @Override
    public void downloadProgress(int progress) {

    }

    @Override
    public void downloadStatus(Object o, FileStatus status) {
        // Only Successful or Canceled frees the slot; other statuses leave the worker waiting in
        // put.
        if ( (status == FileStatus.Successful) || (status == FileStatus.Canceled) ) {
            try {
                // Pairs with the worker's blocked put so it can take the next transfer.
                synchronousQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
