// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.util.dns;

/** A host and port the connection may try. */
public class HostAddress {
    private final String host;
    private final int port;

    public HostAddress(String host, int port) {
        if (host == null) throw new IllegalArgumentException("host is null");
        if (port < 0 || port > 65535) throw new IllegalArgumentException("bad port " + port);
        this.host = host.trim();
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAddress)) return false;
        HostAddress h = (HostAddress) o;
        return h.host.equalsIgnoreCase(host) && h.port == port;
    }

    @Override
    public int hashCode() {
        return host.toLowerCase().hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
