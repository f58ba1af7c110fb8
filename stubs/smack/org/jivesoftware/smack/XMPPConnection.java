// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.jivesoftware.smack.util.dns.HostAddress;

/**
 * A client connection over one TCP socket speaking the XML stream of WIRE.md: connect (host list
 * with fallbacks), login (with the fork's device fields), OTP login, the forgot-password exchange
 * of a {@link TempExchange} (the app's TempConnection), stanza sending and receiving, and the state the fork exposes to the
 * app for its own reconnection handling.
 */
public class XMPPConnection extends Connection {

    /** Seconds allowed for the TCP connect plus the server's stream header, per host. */
    public static int CONNECTION_TIMEOUT = 30;
    /** Set by SRP builds (no host memory, no licence check). */
    public static boolean SRP = false;
    /** The settings the app last built; used for a login again when the own config lacks them. */
    public static ConnectionConfiguration custom_configuration;

    /** When set, connect() runs the forgot-password exchange instead of opening a session. */
    public TempExchange tempConnection;

    private static final long REPLY_TIMEOUT = 30000;

    private final Object connectLock = new Object();
    private final Object writeLock = new Object();
    private Socket socket;
    private Writer writer;
    private Thread readerThread;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean wasAuthenticated;
    private volatile boolean closedByUser;
    private volatile boolean done = true;
    private String user;
    private String connectedHost;
    private int connectedPort;
    private String serviceName;
    private CountDownLatch featuresLatch;
    private volatile Exception readerError;
    private final LinkedBlockingQueue<Packet> authAnswers = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<XmlNode> tempAnswers = new LinkedBlockingQueue<>();
    private String loginUser, loginPassword, loginResource;

    private volatile boolean forceConnect;
    private volatile boolean networkAvailable = true;
    private volatile boolean oldServer;
    private String userupdateddate, groupupdateddate, refreshdate;

    private final Roster roster;
    private volatile boolean rosterRequested;

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
        serviceName = config.getServiceName();
        roster = new Roster(this);
        ReconnectionManager.attach(this);
    }

    // ------------------------------------------------------------------ connect

    /**
     * Opens the stream on the first reachable host. A connection that was logged in before logs
     * in again with the stored login info. With {@link #tempConnection} set, runs the
     * forgot-password exchange and closes again.
     */
    public void connect() throws XMPPException {
        synchronized (connectLock) {
            if (tempConnection != null) {
                runTempExchange();
                return;
            }
            if (connected) return;
            closedByUser = false;
            openStream();
            if (wasAuthenticated) {
                String[] login = storedLogin();
                if (login[0] != null) {
                    try {
                        login(login[0], login[1], login[2]);
                    } catch (XMPPException | RuntimeException e) {
                        shutdown();
                        throw e;
                    }
                }
            }
        }
    }

    private List<HostAddress> hostsToTry() {
        List<HostAddress> hosts = config.getHostAddresses();
        if (custom_configuration != null) {
            for (HostAddress h : custom_configuration.getHostAddresses()) if (!hosts.contains(h)) hosts.add(h);
        }
        return hosts;
    }

    private void openStream() throws XMPPException {
        XMPPException last = null;
        for (HostAddress h : hostsToTry()) {
            try {
                openStream(h);
                return;
            } catch (XMPPException e) {
                last = e;
            }
        }
        throw last != null ? last : new XMPPException("No host to connect to");
    }

    private void openStream(HostAddress h) throws XMPPException {
        int timeoutMs = Math.max(1, CONNECTION_TIMEOUT) * 1000;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(h.getHost(), h.getPort()), timeoutMs);
            s.setSoTimeout(1000);
            s.setKeepAlive(true);
        } catch (IOException e) {
            closeQuietly(s);
            throw new XMPPException("Could not connect to " + h + ".",
                    new XMPPError(XMPPError.Condition.remote_server_error, e.getMessage()), e);
        }
        try {
            socket = s;
            writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            featuresLatch = new CountDownLatch(1);
            authAnswers.clear();
            tempAnswers.clear();
            readerError = null;
            done = false;
            final ObservableReader reader = new ObservableReader(s.getInputStream());
            final Socket mine = s;
            readerThread = new Thread(() -> readLoop(reader, mine), "Smack Packet Reader");
            readerThread.setDaemon(true);
            readerThread.start();
            writeRaw("<?xml version=\"1.0\"?><stream:stream to=\"" + XmlNode.escape(config.getServiceName(), true)
                    + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
            if (!featuresLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new XMPPException("Connection to " + h + " timed out.",
                        new XMPPError(XMPPError.Condition.remote_server_timeout, "no stream from server"));
            }
            if (done) {
                Exception why = readerError;
                throw new XMPPException("Could not connect to " + h + ".", new XMPPError(
                        XMPPError.Condition.remote_server_error, why != null ? why.getMessage() : "stream closed"), why);
            }
        } catch (XMPPException e) {
            shutdown();
            throw e;
        } catch (IOException | InterruptedException e) {
            shutdown();
            throw new XMPPException("Could not connect to " + h + ".",
                    new XMPPError(XMPPError.Condition.remote_server_error, e.getMessage()), e);
        }
        connectedHost = h.getHost();
        connectedPort = h.getPort();
        connected = true;
        rosterRequested = false;
    }

    private void readLoop(ObservableReader reader, Socket mine) {
        XmlNode.Parser parser = new XmlNode.Parser(new java.io.BufferedReader(reader, 16384));
        Exception error = null;
        try {
            XmlNode header = parser.readStreamHeader();
            if (header.attr("from") != null) serviceName = header.attr("from");
            while (true) {
                XmlNode node = parser.next();
                if (node == null) break;
                if (config.isDebuggerEnabled()) LOG.fine("RCV " + node.toXML());
                process(node);
            }
        } catch (Exception e) {
            error = e;
        }
        boolean unexpected;
        synchronized (this) {
            // only an established stream that drops is reported; a failing connect() reports itself
            unexpected = !done && socket == mine && connected;
            if (!done && socket == mine) {
                readerError = error;
                done = true;
                connected = false;
                authenticated = false;
                closeQuietly(mine);
            }
        }
        featuresLatch.countDown();
        if (unexpected) {
            fireConnectionClosedOnError(error != null ? error : new XMPPException("Connection closed by the server"));
        }
    }

    private void process(XmlNode node) {
        switch (node.name) {
            case "stream:features":
                featuresLatch.countDown();
                return;
            case "stream:error":
                throw new IllegalStateException("Stream error: " + node.toXML());
            case "success": {
                SASLMechanism.Success s = new SASLMechanism.Success(node.getText(), node.attr("jid"));
                deliver(s);   // first: login waits for the listeners to have taken it
                authAnswers.offer(s);
                return;
            }
            case "failure": {
                SASLMechanism.Failure f = new SASLMechanism.Failure(node.attr("condition"), node.attr("message"), node.attr("arg1"));
                authAnswers.offer(f);
                deliver(f);
                return;
            }
            case "forgotpassw":
                tempAnswers.offer(node);
                return;
            default:
                if (handleElement(node)) return;
                Packet p = PacketParser.parse(node);
                if (p != null) deliver(p);
        }
    }

    // ------------------------------------------------------------------ login

    private String[] storedLogin() {
        if (loginUser != null) return new String[]{loginUser, loginPassword, loginResource};
        ConnectionConfiguration c = config.getUsername() != null ? config : custom_configuration;
        if (c == null) return new String[3];
        return new String[]{c.getUsername(), c.getPassword(), c.getResource()};
    }

    /** Logs in; on success the SASL success packet has gone to the packet listeners. */
    public void login(String username, String password, String resource) throws XMPPException {
        if (!connected) throw new IllegalStateException("Not connected to server.");
        if (authenticated) return;
        loginUser = username;
        loginPassword = password;
        loginResource = resource;
        authenticate(null);
    }

    /** Sends the e-mailed code with the credentials of the last login attempt. */
    public void loginOTP(String code) throws XMPPException {
        if (!connected) {
            synchronized (connectLock) {
                if (!connected) openStream();
            }
        }
        if (authenticated) return;
        if (loginUser == null) {
            String[] l = storedLogin();
            loginUser = l[0];
            loginPassword = l[1];
            loginResource = l[2];
        }
        authenticate(code);
    }

    private void authenticate(String otp) throws XMPPException {
        String resource = loginResource == null ? "om" : loginResource;
        authAnswers.clear();
        sendElement(SASLMechanism.authElement(loginUser, loginPassword, resource, config.getDeviceId(),
                config.getToken(), config.getDeviceInfo(), otp));
        Packet answer;
        try {
            answer = authAnswers.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answer = null;
        }
        if (answer == null) {
            if (!connected) throw new XMPPException("Connection closed during login.");
            throw new XMPPException("No response from the server.");
        }
        if (answer instanceof SASLMechanism.Failure) {
            SASLMechanism.Failure f = (SASLMechanism.Failure) answer;
            // the fork reports a server's custom error by its text alone (SigninProcess compares it)
            if ("custom-error".equals(f.getCondition()) && f.getFailureMessage() != null) throw new XMPPException(f.getFailureMessage());
            throw new XMPPException("SASL authentication failed using mechanism " + SASLMechanism.MECHANISM + ": "
                    + f.getCondition() + (f.getFailureMessage() != null ? " (" + f.getFailureMessage() + ")" : ""));
        }
        SASLMechanism.Success s = (SASLMechanism.Success) answer;
        // the app's success listener reads the sign-in record (server version, old server, settings) that
        // everything after login relies on
        awaitListeners(REPLY_TIMEOUT);
        user = s.getJid() != null ? s.getJid() : loginUser + "@" + serviceName + "/" + resource;
        if (StringUtils.parseResource(user).isEmpty()) user = user + "/" + resource;
        authenticated = true;
        wasAuthenticated = true;
        if (config.getUsername() == null) config.setLoginInfo(loginUser, loginPassword, resource);
        if (config.isSendPresence()) sendPacket(new Presence(Presence.Type.available));
        if (config.isRosterLoadedAtLogin() || oldServer) requestRoster();
    }

    // ------------------------------------------------------------------ forgot password

    private void runTempExchange() throws XMPPException {
        TempExchange temp = tempConnection;
        openStream();
        try {
            String request = temp.getTempAttributeMessage();
            XmlNode n = new XmlNode("forgotpassw").attr("xmlns", "urn:xmpp:om:forgotpassw")
                    .setText(StringUtils.encodeBase64((request == null ? "" : request).getBytes(StandardCharsets.UTF_8)));
            sendElement(n);
            XmlNode answer = tempAnswers.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            if (answer == null) throw new XMPPException("No response from the server.");
            String reply = new String(StringUtils.decodeBase64(answer.getText()), StandardCharsets.UTF_8);
            temp.setResponseTempAttributeMessage(reply);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new XMPPException("Interrupted");
        } finally {
            disconnect();
        }
    }

    // ------------------------------------------------------------------ sending

    @Override
    public void sendPacket(Packet packet) {
        if (!connected) throw new IllegalStateException("Not connected to server.");
        if (packet == null) throw new NullPointerException("Packet is null.");
        sendElement(packet.toNode());
    }

    @Override
    public void sendElement(XmlNode element) {
        String xml = element.toXML();
        if (config.isDebuggerEnabled()) LOG.fine("SENT " + xml);
        try {
            writeRaw(xml);
        } catch (IOException e) {
            LOG.log(Level.FINE, "write failed", e);
            Socket s = socket;
            if (s != null) closeQuietly(s);   // the reader then reports the drop
        }
    }

    private void writeRaw(String xml) throws IOException {
        synchronized (writeLock) {
            Writer w = writer;
            if (w == null) throw new IOException("Not connected");
            w.write(xml);
            w.flush();
        }
    }

    // ------------------------------------------------------------------ closing

    /** Closes the session; connection listeners get connectionClosed(); no reconnection follows. */
    @Override
    public void disconnect() {
        boolean was;
        closedByUser = true;
        synchronized (this) {
            was = connected;
            if (connected) {
                try {
                    if (authenticated) writeRaw(new Presence(Presence.Type.unavailable).toXML());
                    writeRaw("</stream:stream>");
                } catch (IOException ignored) {
                }
            }
            shutdown();
        }
        if (was && tempConnection == null) fireConnectionClosed();
    }

    private synchronized void shutdown() {
        done = true;
        connected = false;
        authenticated = false;
        Socket s = socket;
        socket = null;
        synchronized (writeLock) {
            writer = null;
        }
        if (s != null) closeQuietly(s);
        if (featuresLatch != null) featuresLatch.countDown();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------ state

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Logged in before and not closed by the app since (the reconnection condition). */
    boolean wasAuthenticated() {
        return wasAuthenticated && !closedByUser;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getHost() {
        return connectedHost != null ? connectedHost : config.getHost();
    }

    @Override
    public int getPort() {
        return connectedPort != 0 ? connectedPort : config.getPort();
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * The roster. Old servers (and configurations that load the roster at login) get the
     * standard roster request here once per session; newer servers are asked by the app itself
     * with a RosterPacket carrying the sync dates.
     */
    public Roster getRoster() {
        if (authenticated && !rosterRequested && (oldServer || config.isRosterLoadedAtLogin())) requestRoster();
        return roster;
    }

    private void requestRoster() {
        rosterRequested = true;
        roster.reload();
    }

    /** Prepares the connection object for use before any network (listeners, managers). */
    public void custom_initConnection() {
        getChatManager();
        if (!connected) {
            done = true;
            authenticated = false;
        }
    }

    public Collection<ConnectionListener> custom_getconnecitonListeners() {
        return new ArrayList<>(getConnectionListeners());
    }

    /** Marks the session as logged in before, so a reconnect logs in again. */
    public void enableWasAuthenticated() {
        wasAuthenticated = true;
        closedByUser = false;
    }

    /** Marking the connection as not connected drops the socket (quietly). */
    public void setConnected(boolean value) {
        if (!value) {
            if (connected || socket != null) shutdown();
        } else {
            connected = socket != null && !done;
        }
    }

    /** Makes a waiting reconnection try at once. */
    public void setForceConnect(boolean value) {
        forceConnect = value;
        if (value) ReconnectionManager.wakeUp(this);
    }

    boolean takeForceConnect() {
        boolean v = forceConnect;
        forceConnect = false;
        return v;
    }

    boolean isForceConnect() {
        return forceConnect;
    }

    /** A server older than the custom roster protocol: the library asks for the roster itself. */
    public void setOldServer(boolean value) {
        oldServer = value;
    }

    /** Reconnection attempts are skipped while the device has no network. */
    public void setNetworkAvailable(boolean value) {
        networkAvailable = value;
    }

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setUserupdateddate(String value) {
        userupdateddate = value;
    }

    public String getUserupdateddate() {
        return userupdateddate;
    }

    public void setGroupupdateddate(String value) {
        groupupdateddate = value;
    }

    public String getGroupupdateddate() {
        return groupupdateddate;
    }

    public void setRefreshdate(String value) {
        refreshdate = value;
    }

    public String getRefreshdate() {
        return refreshdate;
    }
}
