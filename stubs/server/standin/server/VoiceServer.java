/*
 * Stand-in for the TeamTalk-style voice server (which cannot be had) that the app's voice calls log in
 * to on the messenger host, port 14124 (XmppClient.PORT_NO_VOICECHAT). It keeps the logged-in users and
 * the channels and tells each client who joins and leaves; it carries no audio (the client stand-in,
 * stubs/libs/dk/galbemex/TeamTalkBase, has no sound device) and no encryption. Plain java.* only.
 *
 * Start: MessengerServer.start() starts it (port -Dstandin.voice.port, default 14124, or a free port
 * when the messenger server itself asked for a free port) and sets the system property
 * standin.voice.port to the port it got, which the client stand-in reads in the same JVM. Alone:
 * java -cp OUT standin.server.VoiceServer [port]. Account: user "guest", password
 * -Dstandin.voice.password (default empty, which is what the app sends to servers newer than 1.9.22).
 *
 * Protocol: UTF-8 text over TCP, one message per line, fields separated by TAB; inside a field
 * backslash, TAB, LF and CR are written as \\ \t \n \r.
 *   on connect   S: WELCOME <rootChannelId>
 *   C: LOGIN <cmd> <nickname> <username> <password>
 *   C: JOIN <cmd> <parentId> <name> <password> <topic> <opPassword> <maxUsers> <type>
 *        joins the channel of that name under parentId, creating it first when there is none
 *        (type bit 1 = permanent; otherwise it is removed when its last user leaves)
 *   C: JOINID <cmd> <channelId> <password>      C: LEAVE <cmd>
 *   C: REMOVE <cmd> <channelId>   (its users are moved out first)      C: LOGOUT <cmd>
 *   S: OK <cmd>  |  ERROR <cmd> <code> <message>
 *   S: CHANNEL <id> <parentId> <name> <topic> <hasPassword 0|1> <maxUsers> <type>   (new channel; all
 *        existing ones right after login, before LOGGEDIN)        S: CHANNELGONE <id>
 *   S: LOGGEDIN <userId> <nickname> <username>   (the client itself)
 *   S: JOINED|LEFT <userId> <nickname> <username> <channelId>
 *   S: LOGGEDOUT <userId> <nickname> <username>
 * Who is told: channel news go to every logged-in client. A join or leave goes to the users of that
 * channel (on joining, the newcomer is first told of each user already there); in the root channel,
 * where everyone passes through on the way to a call, only the user itself is told. A user who logs out
 * (or whose connection ends) leaves its channel, and the users of the last call channel it joined get LOGGEDOUT,
 * also when it left that channel just before (as the app does on hanging up).
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class VoiceServer {
    static final int DEFAULT_PORT = 14124;
    static final int ROOT_ID = 1;
    static final String PORT_PROPERTY = "standin.voice.port";

    private static VoiceServer instance;
    private static String portPropertyBefore;

    /** Told the name of every channel that goes away (MessengerServer ends the group call of that name). */
    static volatile Consumer<String> channelGone;

    static final class Chan {
        int id, parent, maxUsers, type;
        String name, topic, password, opPassword;
        final Set<Conn> users = new LinkedHashSet<>();
    }

    private final ServerSocket server;
    private final String guestPassword = System.getProperty("standin.voice.password", "");
    private final Map<Integer, Chan> channels = new LinkedHashMap<>();
    private final Set<Conn> conns = new LinkedHashSet<>();
    private int nextUser = 1, nextChannel = ROOT_ID + 1;

    private VoiceServer(ServerSocket server) {
        this.server = server;
        Chan root = new Chan();
        root.id = ROOT_ID;
        root.name = root.topic = root.password = root.opPassword = "";
        root.type = 1;
        channels.put(ROOT_ID, root);
    }

    // ---- start / stop -------------------------------------------------------------------------
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        System.out.println("stand-in voice server: port " + start(port));
    }

    /** Starts the shared instance (0 = any free port), sets standin.voice.port, returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("standin.bind", "0.0.0.0")));
        VoiceServer v = new VoiceServer(ss);
        instance = v;
        Thread t = new Thread(v::acceptLoop, "standin-voice-accept");
        t.setDaemon(!isMain());
        t.start();
        portPropertyBefore = System.getProperty(PORT_PROPERTY);
        System.setProperty(PORT_PROPERTY, String.valueOf(ss.getLocalPort()));
        return ss.getLocalPort();
    }

    private static boolean isMain() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
            if (e.getMethodName().equals("main") && e.getClassName().equals(VoiceServer.class.getName())) return true;
        return false;
    }

    public static synchronized void stop() {
        VoiceServer v = instance;
        instance = null;
        if (v == null) return;
        if (portPropertyBefore == null) System.clearProperty(PORT_PROPERTY); else System.setProperty(PORT_PROPERTY, portPropertyBefore);
        try { v.server.close(); } catch (IOException ignored) { }
        List<Conn> all;
        synchronized (v) { all = new ArrayList<>(v.conns); }
        for (Conn c : all) c.close();
    }

    public static int port() { VoiceServer v = instance; return v == null ? -1 : v.server.getLocalPort(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket so = server.accept();
                Conn c = new Conn(so);
                synchronized (this) { conns.add(c); }
                Thread t = new Thread(c, "standin-voice-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    // ---- one client ---------------------------------------------------------------------------
    final class Conn implements Runnable {
        final Socket so;
        Writer out;
        int userId;            // 0 = not logged in
        String nick = "", username = "";
        Chan channel;
        Chan call;             // the last channel it joined other than the root

        Conn(Socket so) { this.so = so; }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
                send("WELCOME", String.valueOf(ROOT_ID));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = split(line);
                    if (f.length < 2) continue;
                    synchronized (VoiceServer.this) {
                        try {
                            command(this, f);
                        } catch (RuntimeException e) {
                            send("ERROR", f[1], "1000", "Malformed command");
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (VoiceServer.this) {
                    dropped(this);
                    conns.remove(this);
                }
                close();
            }
        }

        void send(String... fields) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) sb.append(sb.length() > 0 ? "\t" : "").append(escape(f));
            try {
                synchronized (this) {
                    out.write(sb.append('\n').toString());
                    out.flush();
                }
            } catch (IOException | RuntimeException ignored) {
                close();
            }
        }

        void close() { try { so.close(); } catch (IOException ignored) { } }
    }

    // ---- commands (under the server's lock) ---------------------------------------------------
    private void command(Conn c, String[] f) {
        String cmd = f[1];
        String verb = f[0];
        if (!verb.equals("LOGIN") && c.userId == 0) { c.send("ERROR", cmd, "2004", "Not logged in"); return; }
        switch (verb) {
            case "LOGIN": {
                if (c.userId != 0) { c.send("ERROR", cmd, "2002", "Already logged in"); return; }
                if (!"guest".equals(f[3]) || !guestPassword.equals(f[4])) { c.send("ERROR", cmd, "2001", "Invalid username or password"); return; }
                c.userId = nextUser++;
                c.nick = f[2];
                c.username = f[3];
                for (Chan ch : channels.values()) c.send(channelLine(ch));
                c.send("LOGGEDIN", String.valueOf(c.userId), c.nick, c.username);
                c.send("OK", cmd);
                System.out.println("voice: " + c.nick + " logged in (user " + c.userId + ")");
                return;
            }
            case "JOIN": {
                int parent = Integer.parseInt(f[2]);
                String name = f[3];
                if (!channels.containsKey(parent)) { c.send("ERROR", cmd, "3004", "Channel not found"); return; }
                if (name.isEmpty() || name.contains("/")) { c.send("ERROR", cmd, "3005", "Invalid channel name"); return; }
                Chan ch = null;
                for (Chan x : channels.values()) if (x.parent == parent && x.name.equals(name)) ch = x;
                if (ch == null) {
                    ch = new Chan();
                    ch.id = nextChannel++;
                    ch.parent = parent;
                    ch.name = name;
                    ch.password = f[4];
                    ch.topic = f[5];
                    ch.opPassword = f[6];
                    ch.maxUsers = Integer.parseInt(f[7]);
                    ch.type = Integer.parseInt(f[8]);
                    channels.put(ch.id, ch);
                    for (Conn o : conns) if (o.userId != 0) o.send(channelLine(ch));
                } else if (!ch.password.isEmpty() && !ch.password.equals(f[4])) {
                    c.send("ERROR", cmd, "3001", "Incorrect channel password"); return;
                }
                join(c, ch, cmd);
                return;
            }
            case "JOINID": {
                Chan ch = channels.get(Integer.parseInt(f[2]));
                if (ch == null) { c.send("ERROR", cmd, "3004", "Channel not found"); return; }
                if (!ch.password.isEmpty() && !ch.password.equals(f.length > 3 ? f[3] : "")) { c.send("ERROR", cmd, "3001", "Incorrect channel password"); return; }
                join(c, ch, cmd);
                return;
            }
            case "LEAVE":
                if (c.channel == null) { c.send("ERROR", cmd, "3003", "Not in a channel"); return; }
                leave(c);
                c.send("OK", cmd);
                return;
            case "REMOVE": {
                Chan ch = channels.get(Integer.parseInt(f[2]));
                if (ch == null || ch.id == ROOT_ID) { c.send("ERROR", cmd, "3004", "Channel not found"); return; }
                for (Conn u : new ArrayList<>(ch.users)) leave(u);
                if (channels.containsKey(ch.id)) removeChannel(ch);
                c.send("OK", cmd);
                return;
            }
            case "LOGOUT":
                logout(c);
                c.send("OK", cmd);
                return;
            default:
                c.send("ERROR", cmd, "1001", "Unknown command");
        }
    }

    private void join(Conn c, Chan ch, String cmd) {
        if (c.channel == ch) { c.send("OK", cmd); return; }
        if (ch.maxUsers > 0 && ch.users.size() >= ch.maxUsers) { c.send("ERROR", cmd, "3002", "Channel is full"); return; }
        if (c.channel != null) leave(c);
        if (ch.id != ROOT_ID) for (Conn o : ch.users) c.send(userLine("JOINED", o, ch));
        ch.users.add(c);
        c.channel = ch;
        if (ch.id != ROOT_ID) c.call = ch;
        for (Conn o : audience(c, ch)) o.send(userLine("JOINED", c, ch));
        c.send("OK", cmd);
    }

    private void leave(Conn c) {
        Chan ch = c.channel;
        if (ch == null) return;
        for (Conn o : audience(c, ch)) o.send(userLine("LEFT", c, ch));
        ch.users.remove(c);
        c.channel = null;
        if (ch.id != ROOT_ID && ch.users.isEmpty() && (ch.type & 1) == 0) removeChannel(ch);
    }

    private void logout(Conn c) {
        if (c.userId == 0) return;
        leave(c);
        if (c.call != null) for (Conn o : c.call.users) o.send("LOGGEDOUT", String.valueOf(c.userId), c.nick, c.username);
        System.out.println("voice: " + c.nick + " logged out (user " + c.userId + ")");
        c.userId = 0;
        c.call = null;
    }

    private void dropped(Conn c) { logout(c); }

    private void removeChannel(Chan ch) {
        channels.remove(ch.id);
        for (Conn o : conns) if (o.userId != 0) o.send("CHANNELGONE", String.valueOf(ch.id));
        Consumer<String> hook = channelGone;
        if (hook != null) hook.accept(ch.name);
    }

    /** Who hears of a join or leave: the channel's users, or only the user itself in the root. */
    private static List<Conn> audience(Conn c, Chan ch) {
        List<Conn> l = new ArrayList<>();
        if (ch.id == ROOT_ID) l.add(c);
        else l.addAll(ch.users);
        if (!l.contains(c)) l.add(c);
        return l;
    }

    private static String[] channelLine(Chan ch) {
        return new String[] {"CHANNEL", String.valueOf(ch.id), String.valueOf(ch.parent), ch.name, ch.topic,
                ch.password.isEmpty() ? "0" : "1", String.valueOf(ch.maxUsers), String.valueOf(ch.type)};
    }

    private static String[] userLine(String verb, Conn u, Chan ch) {
        return new String[] {verb, String.valueOf(u.userId), u.nick, u.username, String.valueOf(ch.id)};
    }

    // ---- fields -------------------------------------------------------------------------------
    static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String[] split(String line) {
        String[] parts = line.split("\t", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.indexOf('\\') < 0) continue;
            StringBuilder sb = new StringBuilder(p.length());
            for (int k = 0; k < p.length(); k++) {
                char ch = p.charAt(k);
                if (ch == '\\' && k + 1 < p.length()) {
                    char n = p.charAt(++k);
                    sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
                } else sb.append(ch);
            }
            parts[i] = sb.toString();
        }
        return parts;
    }
}
