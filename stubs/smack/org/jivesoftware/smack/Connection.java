// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.XmlNode;

/**
 * What every connection offers to listeners and managers: packet listeners (run one at a time,
 * in arrival order, on the connection's listener thread), packet collectors (fed at once by the
 * reader), connection listeners and the chat manager.
 */
public abstract class Connection {
    static final Logger LOG = Logger.getLogger("org.jivesoftware.smack");

    private static final class ListenerWrapper {
        final PacketListener listener;
        final PacketFilter filter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }

    protected final ConnectionConfiguration config;
    private final List<ListenerWrapper> recvListeners = new CopyOnWriteArrayList<>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<>();
    protected final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Consumer<XmlNode>> elementHandlers = new ConcurrentHashMap<>();
    private final ExecutorService listenerExecutor;
    private volatile Thread listenerThread;
    private ChatManager chatManager;

    protected Connection(ConnectionConfiguration config) {
        this.config = config;
        listenerExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Smack Listener Processor");
            t.setDaemon(true);
            listenerThread = t;
            return t;
        });
    }

    public ConnectionConfiguration getConfiguration() {
        return config;
    }

    public abstract void sendPacket(Packet packet);

    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getServiceName();

    public abstract void disconnect();

    /** Writes a non-stanza element (file relay data, login) to the stream. */
    public abstract void sendElement(XmlNode element);

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) throw new NullPointerException("Packet listener is null.");
        recvListeners.add(new ListenerWrapper(listener, filter));
    }

    public void removePacketListener(PacketListener listener) {
        for (ListenerWrapper w : recvListeners) if (w.listener == listener) recvListeners.remove(w);
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector c = new PacketCollector(this, filter);
        collectors.add(c);
        return c;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    protected Collection<ConnectionListener> getConnectionListeners() {
        return new ArrayList<>(connectionListeners);
    }

    public synchronized ChatManager getChatManager() {
        if (chatManager == null) chatManager = new ChatManager(this);
        return chatManager;
    }

    /** Lets a manager take top-level elements that are not stanzas (e.g. relay data). */
    public void setElementHandler(String elementName, Consumer<XmlNode> handler) {
        if (handler == null) elementHandlers.remove(elementName);
        else elementHandlers.put(elementName, handler);
    }

    protected boolean handleElement(XmlNode element) {
        Consumer<XmlNode> h = elementHandlers.get(element.name);
        if (h == null) return false;
        try {
            h.accept(element);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "element handler failed", e);
        }
        return true;
    }

    /** Hands a received packet to the collectors (now) and to the listeners (listener thread). */
    protected void deliver(final Packet packet) {
        if (packet == null) return;
        for (PacketCollector c : collectors) {
            try {
                c.processPacket(packet);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "packet filter failed", e);
            }
        }
        try {
            listenerExecutor.execute(() -> {
                for (ListenerWrapper w : recvListeners) {
                    try {
                        if (w.filter == null || w.filter.accept(packet)) w.listener.processPacket(packet);
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "packet listener failed", e);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    /** Waits (at most timeoutMs) until the packet listeners have run for every packet delivered so far. */
    protected void awaitListeners(long timeoutMs) {
        if (Thread.currentThread() == listenerThread) return;
        CountDownLatch done = new CountDownLatch(1);
        try {
            listenerExecutor.execute(done::countDown);
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void fireConnectionClosed() {
        for (ConnectionListener l : getConnectionListeners()) {
            try {
                l.connectionClosed();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "connection listener failed", e);
            }
        }
    }

    protected void fireConnectionClosedOnError(Exception error) {
        for (ConnectionListener l : getConnectionListeners()) {
            try {
                l.connectionClosedOnError(error);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "connection listener failed", e);
            }
        }
    }
}
