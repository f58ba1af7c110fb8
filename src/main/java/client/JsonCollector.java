package client;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Collects Json Object that the OnMessageFilter accepts.
 *
 */
public class JsonCollector {

    private ArrayBlockingQueue<JSONObject> resultQueue = null;
    private OnMessageFilter filter;
    private TcpClient tcpClient;
    private static final int TIMEOUT = 20000;
    private OnMessageListener messageListener = null;

    /**
     * Creates a new json collector. A json collector is a queue of results used to return
     * Json objects of a query to the client.
     *
     * @param tcpClient the TCP client
     * @param filter                the filter
     */
    public JsonCollector(TcpClient tcpClient, OnMessageFilter filter) {
        this.tcpClient = tcpClient;
        this.filter = filter;
        // Bounded at 5000 entries. When full, processJsonObject drops the oldest entry rather than
        // blocking the reader thread.
        this.resultQueue = new ArrayBlockingQueue<>(5000);
    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {
        this.messageListener = onMessageListener;
    }

    /**
     * Cancels this JsonCollector by removing it from the TcpClient that created it.
     */
    public void cancel() {
        // Remove this JsonCollector from the list of JsonCollectors
        // used by the TcpClient that created it.
        tcpClient.removeJsonCollector(this);
    }

    /**
     * Returns the next available JSON object which matches the filter. This method will wait
     * indefinitely until an object is available. Returns <tt>null</tt> if interrupted.
     *
     * @return the next available object.
     */
    public JSONObject nextResult() {
        //  Wait for the next Result.
        JSONObject result = null;
        try {
            result = resultQueue.take();
        }
        catch (InterruptedException ie) {
            // Ignore.
        }
        return result;
    }

    /**
     * Waits up to timeout milliseconds. Returns null on timeout or interruption, same as the
     * no-argument version.
     */
    public JSONObject nextResult(long timeout) {
        JSONObject result = null;
        try {
            result = resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ie) {
        }
        return result ;
    }

    /**
     * Waits for one matching object, hands it to the listener, then always deregisters.
     * setOnMessageListener must have been called before a non-null result arrives.
     */
    public void execute() {
        JSONObject result = nextResult();
        if (result != null) {
            messageListener.messageReceived(result);
        }
        cancel();
    }

    /**
     * Processes a json object and if the filter matches the object
     * that is kept for delivery.
     *
     * @param jsonObject the JSON Object object to process.
     */
    public void processJsonObject(JSONObject jsonObject) {
        // Ignore null objects and objects rejected by the filter
        if (jsonObject == null || (filter != null && !filter.messageAccept(jsonObject))) {
            return;
        }
        // We have a JSON Object object, queue it up for delivery
        while (!resultQueue.offer(jsonObject)) {
            // The queue is full, age out the oldest object
            resultQueue.poll();
        }
    }
}
