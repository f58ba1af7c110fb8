/*
 * Sends outgoing JSON strings through a bounded queue that a daemon writer thread drains, so
 * callers never write to the Writer themselves. sendJsonMessage enqueues a string and wakes the
 * thread, which writes and flushes each string in order. After shutdown no new messages are
 * accepted; the thread writes whatever is still queued and then closes the Writer. A write error
 * closes the Writer and is reported to the TcpClient unless shutdown came first.
 */
package client;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class JsonMessageWriter {
    private final BlockingQueue<String> queue;
    private Writer writer  = null;
    private Thread writerThread = null;
    protected boolean done = false;
    private TcpClient tcpClient;

    public JsonMessageWriter(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
        // Holds at most 500 messages, and fair ordering serves callers blocked in put first come,
        // first served.
        queue = new ArrayBlockingQueue<String>(500, true);
        init();
    }

    private void init() {
        this.done = false;
        writerThread = new Thread() {
            public void run()
            {
                writeMessages(this);
            }
        };
        writerThread.setName("Tcp Client Writer ");
        writerThread.setDaemon(true);
    }

    protected void setWriter(Writer writer) {
        this.writer = writer;
    }

    protected void startUp() {
        writerThread.start();
    }

    protected void sendJsonMessage(String sendMessage) {
        if(!done) {
            try {
                // Blocks while the queue is full; an interrupt drops the message.
                queue.put(sendMessage);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }

    public void shutdown() {
        done = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    private void writeMessages(Thread thread) {
        try {
            // The loop also ends if writerThread no longer refers to this thread, so a replaced
            // thread stops writing.
            while(!done && writerThread == thread) {
                String nextJsonString = nextJsonString();
                if(nextJsonString != null) {
                    writer.write(nextJsonString);
                    writer.flush();
                }
            }
            try {
                // After shutdown, any strings still queued are written before the Writer is
                // closed.
                while(!queue.isEmpty()) {
                    String data = queue.remove();
                    writer.write(data);
                }
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            queue.clear();
            try {
                writer.close();
            } catch (Exception e) {
            }
        }catch (IOException e) {
            e.printStackTrace();
            try {
                writer.close();
            } catch (Exception ce) {
            }
            if(!done) {
                tcpClient.notifyConnectionError(e);
            }
        }
    }

    /**
     * Waits on the queue's monitor until a message arrives or shutdown wakes it; it returns null
     * only once done is set.
     */
    private String nextJsonString() {
        String nextSendMessage = null;
        while (!done) {
            try {
                synchronized (queue) {
                    nextSendMessage = queue.poll();
                    if (nextSendMessage != null) {
                        break;
                    }
                    if (!done) {
                        queue.wait();
                    }
                }
            }
            catch (InterruptedException ie) {
            }
        }
        return nextSendMessage;
    }
}
