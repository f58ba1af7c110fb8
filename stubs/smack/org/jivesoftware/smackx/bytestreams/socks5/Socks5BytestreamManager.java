// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.bytestreams.socks5;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;

/**
 * Byte stream set-up per connection. File data is relayed by the server the client is connected
 * to (WIRE.md section 6), so the only stream proxy is that server.
 */
public class Socks5BytestreamManager {
    private static final Map<Connection, Socks5BytestreamManager> MANAGERS = new WeakHashMap<>();

    private final Connection connection;
    private final List<String> proxies = new ArrayList<>();

    private Socks5BytestreamManager(Connection connection) {
        this.connection = connection;
    }

    public static synchronized Socks5BytestreamManager getBytestreamManager(Connection connection) {
        if (connection == null) return null;
        return MANAGERS.computeIfAbsent(connection, Socks5BytestreamManager::new);
    }

    /** Finds the stream proxies: the connected server. */
    public synchronized List<String> custom_determineProxies() throws XMPPException {
        if (!connection.isConnected()) throw new XMPPException("Not connected to server.");
        proxies.clear();
        proxies.add(connection.getServiceName());
        return new ArrayList<>(proxies);
    }
}
