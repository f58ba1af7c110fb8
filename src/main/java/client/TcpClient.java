package client;

import android.util.Log;

import client.callbacks.OnConnectionListener;
import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;
import client.callbacks.TcpReconnectionManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Plain TCP connection to the desk server. Messages are JSON objects ended by ";EOL;" in both
 * directions: JsonMessageWriter sends them from its own thread, JsonMessageReader splits the
 * stream and hands each object first to the collectors, then to the registered listeners. Before
 * the handshake has succeeded only the handshake replies are dispatched; the rest is parked and
 * dispatched once setAuthenticated is called.
 */
public class TcpClient {
    public enum ConnectionType { Operator, Contact }

    private static final int CONNECT_TIMEOUT = 20000;
    /**
     * Reads time out regularly so that ReaderWrapper can see its force-stop flag; the timeouts are
     * otherwise retried.
     */
    private static final int READ_TIMEOUT = 30000;

    public JsonMessageReader jsonMessageReader = null;
    private JsonMessageWriter jsonMessageWriter = null;

    /**
     * Listeners told about every dispatched message, each with its optional filter.
     */
    public final Map<OnMessageListener, MessageWrapper> receiverListener = new ConcurrentHashMap<>();
    private final Collection<JsonCollector> collectors = new ConcurrentLinkedQueue<>();
    private final List<OnConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<JSONObject> pendingCollection = new ArrayList<>();

    private final ClientConfig clientConfig;
    private final ConnectionType connectionType;
    private final TcpReconnectionManager reconnectionManager;
    private Socket socket = null;

    private volatile boolean connected = false;
    private volatile boolean authenticated = false;
    private volatile boolean reconnectionAllowed = true;
    private volatile boolean networkAvailable = true;

    /**
     * An empty user name means a contact login; otherwise an operator login.
     */
    public TcpClient(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        if (clientConfig.username == null || clientConfig.username.isEmpty())
            connectionType = ConnectionType.Contact;
        else
            connectionType = ConnectionType.Operator;
        reconnectionManager = new TcpReconnectionManager(this);
    }

    /**
     * Opens the socket to host:portno and starts the reader and writer threads. A new session is
     * not authenticated until setAuthenticated is called.
     */
    public synchronized void connect() throws IOException {
        closeSocket();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(clientConfig.host, clientConfig.portno), CONNECT_TIMEOUT);
            s.setSoTimeout(READ_TIMEOUT);
            s.setKeepAlive(true);
        } catch (IOException | RuntimeException e) {
            try { s.close(); } catch (IOException ignored) {}
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
        socket = s;
        authenticated = false;
        ReaderWrapper.forcestop = false;

        jsonMessageReader = new JsonMessageReader(this);
        jsonMessageReader.setReader(new ReaderWrapper(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
        jsonMessageWriter = new JsonMessageWriter(this);
        jsonMessageWriter.setWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        connected = true;
        jsonMessageWriter.startUp();
        jsonMessageReader.startUp();
        Log.v("TcpClient", "Connected to " + clientConfig.host + ":" + clientConfig.portno);
    }

    /**
     * The text is sent as given, so it must already end with ";EOL;". Nothing is sent while the
     * socket is closed.
     */
    public void sendString(String message) {
        JsonMessageWriter writer = jsonMessageWriter;
        if (connected && writer != null)
            writer.sendJsonMessage(message);
        else
            Log.v("TcpClient", "Not connected, message dropped");
    }

    public JsonCollector createJsonCollector(OnMessageFilter filter) {
        JsonCollector collector = new JsonCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    public void removeJsonCollector(JsonCollector collector) {
        collectors.remove(collector);
    }

    public Collection<JsonCollector> getJsonCollectors() {
        return collectors;
    }

    /**
     * A null filter lets every message through to the listener.
     */
    public void addMessageListener(OnMessageListener listener, OnMessageFilter filter) {
        receiverListener.put(listener, new MessageWrapper(listener, filter));
    }

    public void removeMessageListener(OnMessageListener listener) {
        receiverListener.remove(listener);
    }

    public Collection<OnConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public void addConnectionListener(OnConnectionListener listener) {
        if (!connectionListeners.contains(listener))
            connectionListeners.add(listener);
    }

    public void removeConnectionListener(OnConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Marks the session as authenticated and dispatches, in arrival order, the messages that came
     * in before.
     */
    public void setAuthenticated() {
        List<JSONObject> parked;
        synchronized (pendingCollection) {
            authenticated = true;
            parked = new ArrayList<>(pendingCollection);
            pendingCollection.clear();
        }
        JsonMessageReader reader = jsonMessageReader;
        if (reader != null) {
            for (JSONObject jsonObject : parked)
                reader.processJsonObject(jsonObject);
        }
    }

    public void addToPendingCollection(JSONObject jsonObject) {
        synchronized (pendingCollection) {
            pendingCollection.add(jsonObject);
        }
    }

    /**
     * Called by the reader or the writer when the stream breaks. The socket is closed, the
     * listeners are told, and the reconnection manager starts when reconnection is allowed.
     */
    public void notifyConnectionError(Exception e) {
        synchronized (this) {
            if (!connected)
                return;
            connected = false;
            authenticated = false;
            stopReaderWriter(true);
            closeSocket();
            synchronized (pendingCollection) {
                pendingCollection.clear();
            }
        }
        for (OnConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosedOnError(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (reconnectionAllowed)
            reconnectionManager.start();
    }

    /**
     * Starts reconnecting after a failed first connect, when reconnection is allowed.
     */
    public void startReconnection() {
        if (reconnectionAllowed && !connected)
            reconnectionManager.start();
    }

    public void setReconnectionAllowed(boolean allowed) {
        reconnectionAllowed = allowed;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Closes the connection on purpose. The connection listeners hear connectionClosed.
     */
    public synchronized void shutdown() {
        boolean wasConnected = connected;
        connected = false;
        authenticated = false;
        if (wasConnected)
            stopReaderWriter(false);
        closeSocket();
        synchronized (pendingCollection) {
            pendingCollection.clear();
        }
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public boolean isOperator() {
        return connectionType == ConnectionType.Operator;
    }

    /**
     * onError skips the reader's connectionClosed notice, since the error is reported separately.
     */
    private void stopReaderWriter(boolean onError) {
        JsonMessageReader reader = jsonMessageReader;
        if (reader != null) {
            if (onError)
                reader.done = true;
            reader.shutdown();
        }
        JsonMessageWriter writer = jsonMessageWriter;
        if (writer != null)
            writer.shutdown();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /**
     * A registered listener with its filter.
     */
    public static class MessageWrapper {
        private final OnMessageListener listener;
        private final OnMessageFilter filter;

        public MessageWrapper(OnMessageListener listener, OnMessageFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }

        /**
         * A failing listener is logged, so the others are still told.
         */
        public void notifyListener(JSONObject jsonObject) {
            try {
                if (filter == null || filter.messageAccept(jsonObject))
                    listener.messageReceived(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
