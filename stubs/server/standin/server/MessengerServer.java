/*
 * Stand-in for the proprietary messenger server (which cannot be had). Speaks the XMPP-like wire format
 * of stubs/smack/WIRE.md over TCP and computes every reply from its own state: the users, rooms, network
 * names and preset messages of its data file (users.txt), plus what clients tell it while it runs
 * (presence, messages, files, vCards, devices). Plain java.* only; state lives in memory.
 *
 * Run: java -cp OUT standin.server.MessengerServer [port]   (or -Dstandin.port=N; 0 = any free port)
 * Tests: MessengerServer.start(0) returns the bound port, MessengerServer.stop() ends it.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessengerServer {
    static final String VERSION = "2.0.33";
    static final int DEFAULT_PORT = 14121;
    static final int EDIT_MINUTES = 60;
    static final long CODE_MILLIS = 5 * 60_000L;
    static final String EV = "jabber:x:event";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    // ---- model -------------------------------------------------------------------------------
    static final class User {
        String id, login, domain, password, name, dept, email, phone, role, title = "", mobile, gender = "";   // id = JID node (a number), login = sign-in name
        boolean twoWay;
        byte[] avatar;
        String photoKey = "", personal = "";
        long updated;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<Session> sessions = new ArrayList<>();
        final List<Xml> offline = new ArrayList<>();
        final List<FileRec> offlineFiles = new ArrayList<>();
        String otp; long otpUntil;          // e-mail two-way code
        String resetCode; long resetUntil;  // forgot password code
        final Set<String> secureWith = new HashSet<>();
        final Set<String> muted = new HashSet<>();
        String appearance = "", appearanceDate = "";
        final Map<Integer, MyGroup> groups = new LinkedHashMap<>();
        final List<String> statusHistory = new ArrayList<>(); // newest first (Pushes, cmd 116)
        long groupsUpdated, groupsRefresh;
        String jid() { return id + "@" + domain + "/om"; }
        String bare() { return id + "@" + domain; }
    }

    static final class Device {
        String id, token, info = "", os = "", push = "", network = "1";
        long lastLogin; boolean keep = true;
        final Map<String, String> vcard = new LinkedHashMap<>();
    }

    static final class MyGroup {
        int id; String name, fav = "0", desc = "", image = "";
        final List<String> chats = new ArrayList<>();
    }

    static final class Room {
        String jid, name, owner, pin = "", photoKey = "";
        String rsid = "";   // the remote server the room belongs to (users.txt room field 8; "" = this server)
        byte[] photo;
        boolean persistent, adminOnly;
        final Set<String> admins = new LinkedHashSet<>(), members = new LinkedHashSet<>();
        final Map<Session, String> occupants = new LinkedHashMap<>();
        final List<Msg> history = new ArrayList<>();
        Set<String> all() { Set<String> s = new LinkedHashSet<>(); if (owner != null) s.add(owner); s.addAll(admins); s.addAll(members); return s; }
        boolean isMember(String uid) { return uid.equals(owner) || admins.contains(uid) || members.contains(uid); }
        String role(String uid) { return uid.equals(owner) ? "owner" : admins.contains(uid) ? "admin" : members.contains(uid) ? "member" : "none"; }
    }

    /** One logged message (1:1 or group), kept in its latest state. */
    static final class Msg {
        String id, from, to, room, body, type;   // from/to = user ids; room = room JID for group messages
        Xml stanza;                              // as relayed (attributes of the fork)
        long time;
        boolean edited, deleted, file, ack;
        FileRec fileRec;
        final Map<String, Long> delivered = new LinkedHashMap<>(), displayed = new LinkedHashMap<>(), acked = new LinkedHashMap<>();
        final Map<String, String> reactions = new LinkedHashMap<>(), votes = new LinkedHashMap<>();
    }

    static final class FileRec {
        String hash, name, from, to, room, fdesc = "", sid; // to = user id (1:1), room = room JID
        byte[] data; long time;
        Map<String, String> flags = new LinkedHashMap<>();
    }

    // ---- state --------------------------------------------------------------------------------
    static volatile MessengerServer instance;
    final String domain, conference;
    String company = "Stand-in Company";
    /** By user id (the JID node, a number as the client expects); get() also takes a sign-in name (users.txt, desk.txt). */
    final Map<String, User> users = new LinkedHashMap<String, User>() {
        @Override public User get(Object k) {
            User u = super.get(k);
            if (u == null && k != null) for (User x : values()) if (k.equals(x.login)) return x;
            return u;
        }
    };
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, String> networks = new LinkedHashMap<>();
    final List<String> presets = new ArrayList<>();
    final List<String[]> leave = new ArrayList<>();      // leavetype / holiday / nonworking lines
    final List<String[]> taskData = new ArrayList<>();   // taskstatus / project lines
    final Notes notes = new Notes(this);
    final Tasks tasks = new Tasks(this);
    final Drive drive = new Drive(this);
    final List<Msg> log = new ArrayList<>();
    final Map<String, Msg> byId = new HashMap<>();
    final Map<String, FileRec> files = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();   // token -> user id
    final Map<String, String> revoked = new HashMap<>();  // revoked token -> user id
    final List<Session> sessions = new ArrayList<>();
    final Map<String, List<Object[]>> pendingFiles = new HashMap<>(); // hash -> waiting {session, chatroomkey}
    final Map<String, String[]> voiceCalls = new LinkedHashMap<>(); // room JID -> ongoing group call {channel K, caller room/nick, start ms}
    final long started = System.currentTimeMillis();
    final String refreshDate;
    long groupUpdated;
    String networksDate, presetsDate;
    int nextGroupId = 1;
    // remote servers (users.txt remoteserver lines): cmd 141 names them to every user; requests tagged with
    // one's id (rsid) are answered from its rooms (room lines naming it) and its own notes and tasks
    final Map<String, Notes> remoteNotes = new LinkedHashMap<>();  // server id -> its notes
    final Map<String, Tasks> remoteTasks = new LinkedHashMap<>();  // server id -> its tasks, meetings, leave requests
    boolean keepFiles = true;   // keepfiles|0: uploads are not kept; a download request goes to the uploader (sign-in field 27)
    final SecureRandom rnd = new SecureRandom();
    private ServerSocket server;
    private Thread acceptor;

    MessengerServer(String domain) {
        this.domain = domain;
        this.conference = "conference." + domain;
        this.refreshDate = fmtMs(started);
        this.groupUpdated = started;
        this.networksDate = fmt(started);
        this.presetsDate = fmt(started);
    }

    // ---- start / stop -------------------------------------------------------------------------
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        int bound = start(port);
        System.out.println("stand-in messenger server: XMPP port " + bound + " (domain " + instance.domain + ")");
        System.out.println("ports: xmpp=" + bound + (WallServer.port() > 0 ? " wall=" + WallServer.port() : "")
                + (VoiceServer.port() > 0 ? " voice=" + VoiceServer.port() : "")
                + (DeskServer.port() > 0 ? " desk=" + DeskServer.port() + " desk-http=" + DeskServer.httpPort() : "")
                + (WallpaperServer.port() > 0 ? " wallpaper-proxy=" + WallpaperServer.port() : ""));
    }

    /** Starts the shared instance (port 0 = any free port) and returns the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (instance != null) stop();
        MessengerServer s = new MessengerServer(System.getProperty("standin.domain", "standin.local"));
        s.load();
        s.server = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("standin.bind", "0.0.0.0")));
        instance = s;
        s.acceptor = new Thread(s::acceptLoop, "standin-accept");
        s.acceptor.setDaemon(!Boolean.getBoolean("standin.foreground") && !isMain());
        s.acceptor.start();
        // the wall stand-in (the "Output Wall" plug-in of cmd 87); -Dstandin.wall=off leaves it out
        // it also serves the notes web API (/ntapi/...), on 14125 (the app's fixed web API port) when this server took a fixed port
        if (!"off".equals(System.getProperty("standin.wall"))) startWall(Integer.getInteger("standin.wall.port", port == 0 ? 0 : 14125));
        // the voice stand-in on 14124 (the app's fixed voice port), or a free port when this server took one;
        // it sets -Dstandin.voice.port, which the voice client stand-in reads. -Dstandin.voice=off leaves it out
        if (!"off".equals(System.getProperty("standin.voice"))) startVoice(s, Integer.getInteger(VoiceServer.PORT_PROPERTY, port == 0 ? 0 : VoiceServer.DEFAULT_PORT));
        // the help-desk stand-in (the "Output Desk" plug-in of cmd 87; HTTP on -Dstandin.desk.http.port); -Dstandin.desk=off leaves it out
        if (!"off".equals(System.getProperty("standin.desk"))) DeskServer.start(Integer.getInteger("standin.desk.port", 0));
        // the wallpaper server (the phone's HTTPS proxy to wallpaper.example) on 14126, or a free port; -Dstandin.wallpaper=off leaves it out
        if (!"off".equals(System.getProperty("standin.wallpaper"))) startWallpaper(Integer.getInteger("standin.wallpaper.port", port == 0 ? 0 : 14126));
        return s.server.getLocalPort();
    }

    private static void startWall(int port) throws IOException {
        try { WallServer.start(port); }
        catch (java.net.BindException e) { System.out.println("web API port " + port + " is taken; the wall stand-in takes a free port"); WallServer.start(0); }
    }

    private static void startWallpaper(int port) throws IOException {
        try { WallpaperServer.start(port); }
        catch (java.net.BindException e) { System.out.println("wallpaper proxy port " + port + " is taken; it takes a free port (give it to the phone as https.proxyPort)"); WallpaperServer.start(0); }
    }

    private static void startVoice(MessengerServer s, int port) throws IOException {
        try {
            VoiceServer.start(port);
        } catch (java.net.BindException e) {
            System.out.println("voice port " + port + " is taken; the voice stand-in takes a free port (give it to the app with -D"
                    + VoiceServer.PORT_PROPERTY + "=N)");
            VoiceServer.start(0);
        }
        // a group call ends when its channel goes (its last member left the voice server)
        VoiceServer.channelGone = name -> { synchronized (s) { s.voiceCalls.values().removeIf(v -> v[0].equals(name)); } };
    }

    private static boolean isMain() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
            if (e.getMethodName().equals("main") && e.getClassName().equals(MessengerServer.class.getName())) return true;
        return false;
    }

    public static synchronized void stop() {
        MessengerServer s = instance;
        instance = null;
        WallServer.stop();
        VoiceServer.stop();
        DeskServer.stop();
        WallpaperServer.stop();
        if (s == null) return;
        try { s.server.close(); } catch (IOException ignored) { }
        List<Session> all;
        synchronized (s) { all = new ArrayList<>(s.sessions); }
        for (Session x : all) x.close();
    }

    public static int port() { return instance == null ? -1 : instance.server.getLocalPort(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket so = server.accept();
                Session se = new Session(this, so);
                synchronized (this) { sessions.add(se); }
                Thread t = new Thread(se, "standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    // ---- data file ----------------------------------------------------------------------------
    void load() throws IOException {
        String path = System.getProperty("standin.users");
        InputStream in = path != null ? Files.newInputStream(Paths.get(path))
                : MessengerServer.class.getResourceAsStream("users.txt");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/server/standin/server/users.txt"));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "company": company = f[1]; break;
                    case "user": {
                        User u = new User();
                        u.login = f[1].toLowerCase(); u.id = f.length > 10 && !f[10].isBlank() ? f[10].trim() : String.valueOf(users.size() + 1);
                        u.domain = domain; u.password = f[2]; u.name = f[3]; u.dept = f[4]; u.email = f[5];
                        u.phone = f[6]; u.mobile = f[6]; u.role = f[7]; u.twoWay = "1".equals(f[8]);
                        u.title = f.length > 9 ? f[9] : "";
                        u.updated = started;
                        users.put(u.id, u);
                        break;
                    }
                    case "room": {
                        Room rm = new Room();
                        rm.jid = f[1].toLowerCase() + "@" + conference; rm.name = f[2]; rm.owner = idOf(f[3]);
                        rm.persistent = true; rm.adminOnly = "1".equals(f[6]);
                        if (f.length > 7) rm.rsid = f[7].trim();
                        for (String a : f[4].split(",")) if (!a.isBlank()) rm.admins.add(idOf(a));
                        for (String m : f[5].split(",")) if (!m.isBlank()) rm.members.add(idOf(m));
                        rooms.put(rm.jid, rm);
                        break;
                    }
                    case "network": networks.put(f[1], f[2]); break;
                    case "remoteserver": remoteNotes.put(f[1].trim(), new Notes(this)); remoteTasks.put(f[1].trim(), new Tasks(this)); break;
                    case "keepfiles": keepFiles = !"0".equals(f[1].trim()); break;
                    case "preset": presets.add(f[1]); break;
                    case "leavetype": case "holiday": case "nonworking": leave.add(f); break;
                    case "taskstatus": case "project": taskData.add(f); break;
                    default: System.err.println("users.txt: unknown line " + line);
                }
            }
        }
    }

    /** The user id of a user named by id or sign-in name in the data files. */
    String idOf(String idOrLogin) { String k = idOrLogin.trim().toLowerCase(); User u = users.get(k); return u == null ? k : u.id; }

    // ---- helpers ------------------------------------------------------------------------------
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DTMS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    static String fmt(long t) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC).format(DT); }
    static String fmtMs(long t) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC).format(DTMS); }
    static long parseDate(String s, long dflt) {
        if (s == null || s.isEmpty()) return dflt;
        try { return LocalDateTime.parse(s, s.length() > 19 ? DTMS : DT).toInstant(ZoneOffset.UTC).toEpochMilli(); }
        catch (Exception e) { return dflt; }
    }

    static String node(String jid) { if (jid == null) return ""; int a = jid.indexOf('@'); return a < 0 ? "" : jid.substring(0, a).toLowerCase(); }
    static String bare(String jid) { if (jid == null) return ""; int s = jid.indexOf('/'); return (s < 0 ? jid : jid.substring(0, s)).toLowerCase(); }
    static String resource(String jid) { if (jid == null) return ""; int s = jid.indexOf('/'); return s < 0 ? "" : jid.substring(s + 1); }
    boolean isRoomJid(String jid) { return jid != null && bare(jid).contains("conference"); }
    User userOf(String jid) { return users.get(node(jid)); }
    Session sessionOf(User u, String device) { for (Session s : u.sessions) if (device.equals(s.deviceId)) return s; return null; }

    String randomHex(int bytes) { byte[] b = new byte[bytes]; rnd.nextBytes(b); return hex(b); }
    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    static String sha1(String s) {
        try { return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String sizeText(long n) {
        if (n < 1024) return n + " Bytes";
        if (n < 1024 * 1024) return String.format("%.2f KB", n / 1024.0);
        return String.format("%.2f MB", n / (1024.0 * 1024));
    }

    static Xml msg(String type, String from, String to) { return new Xml("message").attr("type", type).attr("from", from).attr("to", to); }
    static Xml custom(String cmd, String from, String to) { return msg("custom", from, to).attr("mt", "5").attr("cmd", cmd).attr("id", "s" + Long.toHexString(System.nanoTime())); }

    /** Sends to every session of the user, or keeps it for the next sign-in. */
    void deliver(User u, Xml stanza, boolean keepIfOffline, Session except) {
        boolean sent = false;
        for (Session s : u.sessions) {
            if (s == except) continue;
            if (s.ready && s.flushed) { s.send(withTo(stanza, u.jid())); sent = true; }
        }
        if (!sent && keepIfOffline) u.offline.add(withTo(stanza, u.jid()));
    }

    static Xml withTo(Xml x, String to) { Xml c = x.copy(); c.attrs.put("to", to); return c; }

    boolean online(User u) { for (Session s : u.sessions) if (s.ready && s.available) return true; return false; }

    /** Current presence of a user as a stanza (null = unavailable). */
    Xml presenceOf(User u) {
        Session best = null;
        for (Session s : u.sessions) if (s.ready && s.available && (best == null || s.presenceTime > best.presenceTime)) best = s;
        Xml p = new Xml("presence").attr("from", u.jid());
        if (best == null) return p.attr("type", "unavailable");
        if (best.mode != null && !best.mode.equals("available")) p.addText("show", best.mode);
        if (!u.personal.isEmpty()) p.addText("status", u.personal);
        Device d = u.devices.get(best.deviceId);
        p.attr("nid", d == null ? "1" : d.network);
        return p;
    }

    void broadcastPresence(User u) {
        Pushes.statusChanged(this, u);
        Xml p = presenceOf(u);
        for (User o : users.values()) {
            if (o == u) continue;
            for (Session s : o.sessions) if (s.ready) s.send(withTo(p, o.jid()));
        }
    }

    /** cmd 46: every online user as jid^mode^personal message^^nid^remote. */
    Xml bulkPresence(User to) {
        StringBuilder sb = new StringBuilder();
        for (User u : users.values()) {
            Xml p = presenceOf(u);
            if ("unavailable".equals(p.a("type"))) continue;
            String show = p.childText("show");
            String mode = show == null ? "" : show.equals("mobile") ? "F" : show;
            if (sb.length() > 0) sb.append('|');
            sb.append(u.jid()).append('^').append(mode).append('^').append(u.personal.replace("|", " ").replace("^", " "))
              .append('^').append('^').append(p.a("nid")).append('^').append('0');
        }
        return custom("46", domain, to.jid()).addText("body", sb.toString());
    }

    // ---- sign-in ------------------------------------------------------------------------------
    /** Returns the success/failure stanza for an auth attempt; on success binds the session. */
    Xml authenticate(Session s, String username, String password, String deviceId, String deviceInfo, String otp) {
        String ns = "urn:ietf:params:xml:ns:xmpp-sasl";
        User u = users.get(username == null ? "" : username.trim().toLowerCase());
        if (u == null) return fail("not-authorized", "SASL authentication failed: not-authorized", null);
        boolean byToken = password != null && u.id.equals(tokens.get(password));
        Device dev = byToken ? u.devices.values().stream().filter(d -> password.equals(d.token)).findFirst().orElse(null) : null;
        if (!byToken) {
            if (!u.password.equals(password)) {
                // a token of this user that was revoked (device signed out) signs the device out
                if (password != null && u.id.equals(revoked.get(password))) return fail("invalid-authzid", "Signed out", null);
                return fail("not-authorized", "SASL authentication failed: not-authorized", null);
            }
            if (u.twoWay) {
                if (u.email == null || u.email.isEmpty()) return fail("custom-error", "Email required. Please contact your administrator", null);
                if (otp == null || otp.isEmpty()) {
                    u.otp = String.format("%06d", rnd.nextInt(1_000_000));
                    u.otpUntil = System.currentTimeMillis() + CODE_MILLIS;
                    System.out.println("[e-mail to " + u.email + "] two-way authentication code for " + u.id + ": " + u.otp);
                    return fail("custom-error", "Required Two Way Authentication", u.email);
                }
                if (u.otp == null || System.currentTimeMillis() > u.otpUntil) { u.otp = null; return fail("custom-error", "Authentication Code Expired!", u.email); }
                if (!u.otp.equals(otp.trim())) return fail("custom-error", "Authentication Code Mismatched!", u.email);
                u.otp = null;
            }
        }
        if (dev == null) {
            dev = deviceId != null && !deviceId.isEmpty() && u.devices.containsKey(deviceId) ? u.devices.get(deviceId) : new Device();
            if (dev.id == null) dev.id = deviceId != null && !deviceId.isEmpty() ? deviceId : "D" + randomHex(6);
            u.devices.put(dev.id, dev);
        }
        if (dev.token == null) { dev.token = randomHex(16); tokens.put(dev.token, u.id); }
        dev.keep = true;
        dev.lastLogin = System.currentTimeMillis();
        if (deviceInfo != null && !deviceInfo.isEmpty()) dev.info = deviceInfo;
        Session old = sessionOf(u, dev.id);
        if (old != null && old != s) old.close();
        s.user = u; s.deviceId = dev.id; s.jid = u.jid();
        u.sessions.add(s);
        Pushes.signedIn(this, s, dev);
        String[] f = new String[56];
        Arrays.fill(f, "");
        f[0] = "1"; f[1] = u.id; f[2] = u.bare(); f[4] = u.name; f[7] = u.email; f[8] = u.mobile; f[9] = u.personal;
        f[11] = company; f[12] = u.role; f[13] = "0"; f[15] = "0"; f[16] = "1"; f[17] = "1";
        f[19] = "1"; f[20] = "1"; f[21] = "1"; f[22] = "1"; f[23] = "true"; f[24] = "0"; f[26] = VERSION;
        f[27] = "1"; f[31] = "0"; f[32] = "1"; f[34] = "1"; f[35] = "1"; f[36] = "1"; f[37] = dev.network;
        f[38] = "0"; f[39] = "1"; f[41] = "0"; f[44] = "0"; f[45] = WallServer.port() > 0 ? String.valueOf(WallServer.port()) : "14125"; f[47] = "1"; f[48] = dev.id; f[49] = dev.token;
        f[51] = "0"; f[52] = String.valueOf(EDIT_MINUTES); f[53] = "0"; f[55] = "1";
        f[27] = keepFiles ? "1" : "0";
        for (int i = 0; i < f.length; i++) f[i] = f[i].replace("^", " ");
        System.out.println("sign-in: " + u.id + " device " + dev.id + (byToken ? " (token)" : ""));
        return new Xml("success").attr("xmlns", ns).attr("jid", u.jid()).text(String.join("^", f));
    }

    static Xml fail(String cond, String message, String arg1) {
        return new Xml("failure").attr("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl").attr("condition", cond).attr("message", message).attr("arg1", arg1);
    }

    /** TempConnection forgot-password exchange; returns the NUL-separated reply. */
    String forgotPassword(String req) {
        String[] f = req.split("\u0000", -1);
        String step = f.length > 1 ? f[1] : "";
        String ok = "FORGOTPASSW\u0000" + step + "\u0000" + "1";
        String no = "FORGOTPASSW\u0000" + step + "\u0000" + "0\u0000";
        if (!"FORGOTPASSW".equals(f[0]) || f.length < 3) return no + "Invalid request";
        User u = null;
        for (User x : users.values()) if (x.email != null && x.email.equalsIgnoreCase(f[2].trim())) u = x;
        if (u == null) return no + "E-mail address not found";
        long now = System.currentTimeMillis();
        switch (step) {
            case "1":
                u.resetCode = String.format("%06d", rnd.nextInt(1_000_000));
                u.resetUntil = now + CODE_MILLIS;
                System.out.println("[e-mail to " + u.email + "] password reset code for " + u.id + ": " + u.resetCode);
                return ok;
            case "2":
            case "3":
                if (f.length < (step.equals("2") ? 4 : 5)) return no + "Invalid request";
                if (u.resetCode == null || now > u.resetUntil) return no + "Code expired";
                if (!u.resetCode.equals(f[3].trim())) return no + "Invalid code";
                if (step.equals("3")) {
                    if (f[4].isEmpty()) return no + "Password required";
                    u.password = f[4];
                    u.resetCode = null;
                    revokeTokens(u, null);
                    System.out.println("password reset: " + u.id);
                }
                return ok;
            default:
                return no + "Invalid request";
        }
    }

    void revokeTokens(User u, String deviceOnly) {
        for (Device d : u.devices.values()) {
            if (deviceOnly != null && !deviceOnly.equals(d.id)) continue;
            if (d.token != null) { tokens.remove(d.token); revoked.put(d.token, u.id); }
            d.token = null;
        }
    }

    /** The session's first roster/presence: offline messages, offline files (a room's once the session joins it), device vCard request. */
    void sessionReady(Session s) {
        if (s.flushed) return;
        s.flushed = true;
        if (!remoteNotes.isEmpty()) s.send(custom("141", domain, s.jid).addText("body", String.join(",", remoteNotes.keySet()))); // the remote servers
        User u = s.user;
        List<Xml> q = new ArrayList<>(u.offline);
        u.offline.clear();
        for (Xml x : q) s.send(x);
        for (FileRec f : new ArrayList<>(u.offlineFiles)) {
            if (Groups.awaitsJoin(this, s, f)) continue; // a room's: offered once this session joins the room (Groups.presence)
            u.offlineFiles.remove(f);
            if (f.room != null) Groups.offerFile(this, s, f, true); else s.offerFile(f, offerFlags(f, u, true), fromOf(f));
        }
        Pushes.clientUpdate(this, s);
    }

    // ---- stanzas ------------------------------------------------------------------------------
    void onPresence(Session s, Xml p) {
        String to = p.a("to");
        if (to != null && isRoomJid(to)) { Groups.presence(this, s, p); return; }
        if ("unavailable".equals(p.a("type"))) {
            s.available = false;
        } else {
            boolean first = !s.available;
            s.available = true;
            s.mode = p.childText("show");
            s.presenceTime = System.nanoTime();
            String st = p.childText("status");
            if (st != null && !st.equals(s.user.personal)) { s.user.personal = st; s.user.updated = System.currentTimeMillis(); }
            if (first) { sessionReady(s); s.send(bulkPresence(s.user)); }
        }
        broadcastPresence(s.user);
    }

    void sessionClosed(Session s) {
        sessions.remove(s);
        if (s.user == null) return;
        s.user.sessions.remove(s);
        Groups.sessionGone(this, s);
        Pushes.devicesChanged(this, s.user);
        broadcastPresence(s.user);
    }

    void onMessage(Session s, Xml m) {
        m.attrs.put("from", s.jid);
        String to = m.a("to");
        Xml muc = m.get("x", MUC_USER);
        if (muc != null && to != null) { Groups.inviteOrDecline(this, s, m, muc); return; }
        if (m.a("cmd") != null || "15".equals(m.a("mt"))) { Commands.handle(this, s, m); return; }
        if (to == null || to.isEmpty() || bare(to).equals(domain)) return;
        if (isRoomJid(to)) { Groups.message(this, s, m); return; }
        chat(s, m);
    }

    /** One-to-one message, event, typing or secure-chat toggle. */
    void chat(Session s, Xml m) {
        User from = s.user, to = userOf(m.a("to"));
        if (to == null) { s.send(error(m, "404", "item-not-found", "Unknown user")); return; }
        m.attrs.put("to", to.jid());
        Xml ev = m.get("x", EV);
        String body = m.childText("body");
        String type = m.a("type") == null ? "normal" : m.a("type");
        if (ev != null && ev.get("id") != null) { event(s, m, ev, to); return; }
        if (body == null && m.a("existpacketid") == null) {
            String se = m.a("se");
            if (se != null || "securechat".equals(type)) {
                if ("0".equals(se)) { from.secureWith.remove(to.id); to.secureWith.remove(from.id); }
                else { from.secureWith.add(to.id); to.secureWith.add(from.id); }
            }
            deliver(to, m, false, null); // typing / secure toggle: live only
            return;
        }
        String exist = m.a("existpacketid");
        long now = System.currentTimeMillis();
        if (m.a("dt") == null) m.attrs.put("dt", fmt(now));
        if (exist != null) {
            Msg orig = byId.get(exist);
            if (orig != null && now - orig.time > EDIT_MINUTES * 60_000L) {
                s.send(custom(null, to.jid(), from.jid()).attr("cmd", null).attr("id", m.a("id")).attr("existpacketid", exist)
                        .attr("errmsg", "Message Edit,Delete Time Expired."));
                return;
            }
            if (orig != null) {
                orig.body = body == null ? "" : body;
                orig.edited = true;
                orig.deleted = orig.body.isEmpty();
                if (m.a("rid") != null) orig.stanza.attrs.put("rid", m.a("rid"));
            }
        } else {
            Msg old = byId.get(m.a("id"));
            if (old == null) record(m, from.id, to.id, null, body, now);
        }
        if (to == from) { // a note to myself: my other devices only
            for (Session o : from.sessions) if (o != s && o.ready) o.send(m.copy());
            s.send(msg("chat", to.jid(), from.jid()).attr("id", m.a("id"))
                    .add(new Xml("x").attr("xmlns", EV).add(new Xml("serverdelivered")).addText("id", exist != null ? exist : m.a("id"))));
            return;
        }
        // the server took it: serverdelivered (stanza id = request id, for the by-id edit reply)
        String evId = exist != null ? exist : m.a("id");
        s.send(msg("chat", to.jid(), from.jid()).attr("id", m.a("id") != null ? m.a("id") : "sd" + randomHex(4))
                .add(new Xml("x").attr("xmlns", EV).add(new Xml("serverdelivered")).addText("id", evId)));
        deliver(to, m, true, null);
        for (Session o : from.sessions) if (o != s && o.ready) o.send(m.copy()); // copy for my other devices
    }

    Msg record(Xml m, String from, String to, String room, String body, long now) {
        Msg r = new Msg();
        r.id = m.a("id") != null ? m.a("id") : "m" + randomHex(6);
        r.from = from; r.to = to; r.room = room; r.body = body == null ? "" : body; r.time = now;
        r.type = m.a("type"); r.stanza = m.copy(); r.ack = "1".equals(m.a("ack")) || "true".equals(m.a("ack"));
        log.add(r);
        byId.put(r.id, r);
        return r;
    }

    /** Receipts and events (delivered, displayed, acknowledged, reacted, voted) between two users. */
    void event(Session s, Xml m, Xml ev, User to) {
        String ids = ev.childText("id");
        long now = System.currentTimeMillis();
        for (String id : ids.split(",")) {
            Msg r = byId.get(id.trim());
            if (r == null) continue;
            String me = s.user.id;
            if (ev.get("delivered") != null) r.delivered.putIfAbsent(me, now);
            if (ev.get("displayed") != null) r.displayed.putIfAbsent(me, now);
            if (ev.get("acknowledged") != null) r.acked.putIfAbsent(me, now);
            if (ev.get("reacted") != null) { String rm = m.a("rm"); if (rm == null || rm.isEmpty()) r.reactions.remove(me); else r.reactions.put(me, rm); }
            if (ev.get("voted") != null) { String vm = m.a("vm"); if (vm == null || vm.isEmpty()) r.votes.remove(me); else r.votes.put(me, vm); }
        }
        if (m.a("dt") == null) m.attrs.put("dt", fmt(now));
        deliver(to, m, true, null);
        // a reaction or acknowledgement comes back to its session too: the app shows its own reaction, and ends its
        // pending acknowledgement (the spinner in the bubble), only from it
        boolean echo = ev.get("reacted") != null || ev.get("acknowledged") != null;
        for (Session o : s.user.sessions) if ((o != s || echo) && o.ready) o.send(m.copy());
    }

    static Xml error(Xml req, String code, String cond, String text) {
        Xml e = new Xml(req.name).attr("type", "error").attr("id", req.a("id")).attr("from", req.a("to")).attr("to", req.a("from"));
        e.add(new Xml("error").attr("code", code).attr("condition", cond).text(text));
        return e;
    }

    void onIq(Session s, Xml iq) {
        iq.attrs.put("from", s.jid);
        String type = iq.a("type");
        Xml q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null ? "" : String.valueOf(q.a("xmlns"));
        Xml res = new Xml("iq").attr("type", "result").attr("id", iq.a("id")).attr("to", s.jid).attr("from", iq.a("to"));
        if (("result".equals(type) || "error".equals(type))) {
            if (q != null && "vCard".equals(q.name) && "result".equals(type)) deviceVcard(s, q);
            else s.iqAnswer(iq);
            return;
        }
        if (q == null) { s.send(res); return; }
        switch (ns) {
            case "jabber:iq:roster": roster(s, iq, q); return;
            case "jabber:iq:register": register(s, iq, q, res); return;
            case "vcard-temp": vcard(s, iq, q, res); return;
            case "http://jabber.org/protocol/muc#admin":
            case "http://jabber.org/protocol/muc#owner": Groups.iq(this, s, iq, q, res); return;
            case "http://jabber.org/protocol/si": s.uploadOffer(iq, q); return;
            default: s.send(error(iq, "501", "feature-not-implemented", ""));
        }
    }

    void roster(Session s, Xml iq, Xml q) {
        User me = s.user;
        String ud = q.a("userupdateddate"), rd = q.a("refreshdate");
        int count = -1;
        try { count = Integer.parseInt(q.a("userscount")); } catch (Exception ignored) { }
        boolean full = ud == null || ud.isEmpty() || !refreshDate.equals(rd) || (count >= 0 && count != users.size() && count != users.size() - 1);
        long since = full ? Long.MIN_VALUE : parseDate(ud, Long.MIN_VALUE);
        long max = started;
        Xml rq = new Xml("query").attr("xmlns", "jabber:iq:roster");
        for (User u : users.values()) {
            max = Math.max(max, u.updated);
            if (u == me || u.updated <= since) continue;
            rq.add(rosterItem(u));
        }
        rq.attr("userupdateddate", fmtMs(max)).attr("groupupdateddate", fmtMs(groupUpdated)).attr("refreshdate", refreshDate)
          .attr("fullrefresh", full ? "1" : "0");
        s.send(new Xml("iq").attr("type", "result").attr("id", iq.a("id")).attr("to", s.jid).add(rq));
        s.rosterLoaded = true;
        sessionReady(s);
    }

    Xml rosterItem(User u) {
        Xml it = new Xml("item").attr("jid", u.jid()).attr("name", u.name).attr("photokey", u.photoKey)
                .attr("personalmessage", u.personal).attr("hd", "0").attr("subscription", "both");
        it.addText("group", u.dept);
        return it;
    }

    /** A changed user goes out as a roster push to everyone who loaded the roster. */
    void userChanged(User u) {
        u.updated = System.currentTimeMillis();
        Xml q = new Xml("query").attr("xmlns", "jabber:iq:roster").attr("userupdateddate", fmtMs(u.updated))
                .attr("groupupdateddate", fmtMs(groupUpdated)).attr("refreshdate", refreshDate).attr("fullrefresh", "0").add(rosterItem(u));
        for (User o : users.values())
            for (Session x : o.sessions)
                if (x.rosterLoaded && o != u) x.send(new Xml("iq").attr("type", "set").attr("id", "push" + randomHex(4)).attr("to", x.jid).add(q.copy()));
    }

    void register(Session s, Xml iq, Xml q, Xml res) {
        User u = s.user;
        String old = q.childText("oldpassword"), nw = q.childText("password");
        if (old == null || !(old.equals(u.password) || u.id.equals(tokens.get(old)))) { s.send(error(iq, "406", "not-acceptable", "Old password is wrong")); return; }
        if (nw == null || nw.isEmpty()) { s.send(error(iq, "406", "not-acceptable", "New password is empty")); return; }
        u.password = nw;
        revokeTokens(u, null);
        System.out.println("password changed: " + u.id);
        s.send(res);
    }

    void vcard(Session s, Xml iq, Xml q, Xml res) {
        User me = s.user;
        if ("set".equals(iq.a("type"))) {
            boolean changed = false;
            for (Xml c : q.children) {
                String n = c.name.toUpperCase();
                switch (n) {
                    case "PHOTO":
                        String b64 = c.text.trim();
                        me.avatar = b64.isEmpty() ? null : java.util.Base64.getMimeDecoder().decode(b64);
                        me.photoKey = me.avatar == null ? "" : sha1(b64).substring(0, 16);
                        changed = true; break;
                    case "EMAIL": me.email = c.text; break;
                    case "MOBILE": case "MOBILE_PHONE": me.mobile = c.text; break;
                    case "TITLE": me.title = c.text; break;
                    case "GENDER": me.gender = c.text; break;
                    case "NICKNAME": if (!c.text.isEmpty() && !c.text.equals(me.name)) { me.name = c.text; changed = true; } break;
                    default: { // device details (USERNAME Mobile/Tablet, HOSTNAME, HOSTIP, OS ...)
                        Device d = me.devices.get(s.deviceId);
                        if (d != null) d.vcard.put(n, c.text);
                    }
                }
            }
            if (changed) userChanged(me);
            s.send(res);
            // the app saves its device kind (USERNAME) once it has loaded the user list and its own vCard: only
            // then can it answer the request for the rest of its device details (it signs them with its name)
            if (q.get("USERNAME") != null)
                s.send(new Xml("iq").attr("type", "get").attr("id", "dev" + randomHex(4)).attr("to", s.jid).attr("from", domain)
                        .add(new Xml("vCard").attr("xmlns", "vcard-temp")));
            return;
        }
        String to = iq.a("to");
        User u = to == null || to.isEmpty() ? me : userOf(to);
        if (u == null) { s.send(error(iq, "404", "item-not-found", "")); return; }
        Xml v = new Xml("vCard").attr("xmlns", "vcard-temp");
        v.addText("NICKNAME", u.name).addText("EMAIL", u.email).addText("MOBILE", u.mobile).addText("TITLE", u.title)
         .addText("GROUPNAME", u.dept).addText("GENDER", u.gender).addText("PHOTOKEY", u.photoKey).addText("USERNAME", u.id);
        Session any = u.sessions.isEmpty() ? null : u.sessions.get(u.sessions.size() - 1);
        Device d = any == null ? null : u.devices.get(any.deviceId);
        if (d != null) { v.addText("HOSTNAME", d.vcard.getOrDefault("HOSTNAME", "")); v.addText("HOSTIP", d.vcard.getOrDefault("HOSTIP", "")); }
        if (u.avatar != null) v.add(new Xml("PHOTO").attr("type", "image/png").text(java.util.Base64.getEncoder().encodeToString(u.avatar)));
        res.attrs.put("from", u.bare());
        s.send(res.add(v));
    }

    /** The client's answer to the server's device vCard request. */
    void deviceVcard(Session s, Xml v) {
        Device d = s.user.devices.get(s.deviceId);
        if (d == null) return;
        for (Xml c : v.children) if (!c.text.isEmpty()) d.vcard.put(c.name.toUpperCase(), c.text);
    }

    // ---- files --------------------------------------------------------------------------------
    /** The file message id of an upload (see WIRE.md 7). */
    String uploadHash(Session s, Session.Upload up) {
        Map<String, String> fl = up.flags;
        if (fl.containsKey("orghash")) return fl.get("orghash");
        if (isRoomJid(up.to)) return sha1(up.sid);
        return sha1(up.sid + s.jid + (up.to == null ? "" : up.to));
    }

    /** An accepted offer: the file is known (without bytes) until the upload completes. */
    void fileAnnounced(Session s, Session.Upload up) {
        if (up.flags.containsKey("newhash") || "1".equals(up.flags.get("uploadroomprofile")) || "1".equals(up.flags.get("drivefile"))
                || "1".equals(up.flags.get("calendarfile"))) return;
        String h = uploadHash(s, up);
        if (files.containsKey(h)) return;
        FileRec f = new FileRec();
        f.hash = h; f.name = up.name; f.from = s.user.id; f.time = System.currentTimeMillis(); f.sid = up.sid;
        if (isRoomJid(up.to)) f.room = bare(up.to); else { User p = userOf(up.to); f.to = p == null ? s.user.id : p.id; }
        files.put(h, f);
    }

    /** A completed upload: store it and pass it on to the peer / room members / users an announcement goes to. */
    void fileUploaded(Session s, Session.Upload up) {
        User me = s.user;
        Map<String, String> fl = up.flags;
        String to = up.to == null ? "" : up.to;
        long now = System.currentTimeMillis();
        FileRec f = new FileRec();
        f.name = up.name; f.data = up.data.toByteArray(); f.from = me.id; f.time = parseDate(fl.get("dt"), now);
        f.fdesc = fl.getOrDefault("fdescription", ""); f.sid = up.sid; f.flags = fl;
        String newHash = fl.get("newhash");
        if ("1".equals(fl.get("calendarfile"))) { tasks.attachmentUploaded(s, up); return; } // a task / event attachment
        if ("1".equals(fl.get("uploadroomprofile"))) { Groups.roomPhoto(this, s, bare(to), f); return; }
        f.hash = uploadHash(s, up);
        if ("1".equals(fl.get("silent")) && fl.containsKey("dest")) { // an announcement's attachment: to each user in dest
            for (String uid : split(fl.get("dest"), "[;,]")) {
                User u = users.get(node(uid.contains("@") ? uid : uid + "@x"));
                if (u != null && u != me) offerOrQueue(u, f);
            }
            return;
        }
        if (isRoomJid(to)) f.room = bare(to);
        else { User peer = to.isEmpty() ? me : userOf(to); f.to = peer == null ? me.id : peer.id; }
        if (newHash != null) { // re-upload asked with cmd 57
            FileRec old = files.get(newHash);
            if (old != null) { old.data = f.data; Commands.servePending(this, old); }
            files.put(newHash, old != null ? old : f);
            return;
        }
        files.put(sha1(up.sid), f);
        FileRec known = files.get(f.hash);
        if ("1".equals(fl.get("downloadresponse"))) { // a peer answering a cmd 66 that was relayed to it
            if (known != null && known.data == null) { known.data = f.data; f = known; }
            else if (known == null) files.put(f.hash, f);
            Commands.servePending(this, f);
            if (!keepFiles) f.data = null;
            return;
        }
        if (known != null && known.data != null && byId.containsKey(f.hash)) return; // a retry of a file already here
        if (known != null && known.from.equals(f.from)) { f.to = known.to; f.room = known.room; }
        files.put(f.hash, f);
        Commands.servePending(this, f);
        Room room = f.room == null ? null : rooms.get(f.room);
        String lineFrom = room == null ? s.jid : room.jid + "/" + room.occupants.getOrDefault(s, me.name);
        Xml line = msg(f.room != null ? "groupchat" : "chat", lineFrom, f.room != null ? f.room : users.get(f.to).jid()).attr("id", f.hash)
                .attr("fi", "1").attr("dt", fmt(f.time)).attr("fdescription", f.fdesc).attr("filename", f.name)
                .addText("body", "[File: " + f.name + " - " + sizeText(f.data.length) + "]");
        Msg r = record(line, me.id, f.to, f.room, line.childText("body"), f.time);
        r.file = true; r.fileRec = f;
        if (room != null) { room.history.add(r); Groups.fileToRoom(this, s, f); return; }
        User peer = users.get(f.to);
        for (Session o : me.sessions) // my other devices list it as sent
            if (o != s && o.ready && o.flushed) o.offer(f.name, f.data, offerFlags(f, peer, false), me.jid(), peer.jid(), null);
        if (peer == me) return;
        if (offerOrQueue(peer, f) && !keepFiles) f.data = null; // offered: not kept here (an offline peer's copy waits in its queue)
    }

    /** f offered to each of u's ready sessions, or (none) queued for u's next sign-in; whether it was offered. */
    boolean offerOrQueue(User u, FileRec f) {
        boolean live = false;
        for (Session o : u.sessions) if (o.ready && o.flushed) { o.offerFile(f, offerFlags(f, u, false), fromOf(f)); live = true; }
        if (!live) u.offlineFiles.add(f);
        return live;
    }

    /** The offer's sender: the uploader's JID; for an announcement's attachment the domain, "/", the uploader's JID. */
    String fromOf(FileRec f) { return (f.flags.containsKey("dest") ? domain + "/" : "") + users.get(f.from).jid(); }

    Map<String, String> offerFlags(FileRec f, User to, boolean offline) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("hash", f.hash);
        m.put("dt", fmt(f.time));
        if (!f.fdesc.isEmpty()) m.put("fdescription", f.fdesc);
        m.put("serverfirst", keepFiles ? "1" : "0");
        m.put("offline", offline ? "1" : "0");
        if ("1".equals(f.flags.get("silent"))) { m.put("silent", "1"); if (f.flags.get("messageid") != null) m.put("messageid", f.flags.get("messageid")); }
        for (String k : new String[]{"rsid", "remoteserver", "otr"}) if (f.flags.containsKey(k)) m.put(k, f.flags.get(k));
        return m;
    }

    static List<String> split(String s, String re) {
        if (s == null || s.isEmpty()) return Collections.emptyList();
        List<String> r = new ArrayList<>();
        for (String x : s.split(re)) if (!x.trim().isEmpty()) r.add(x.trim());
        return r;
    }
}
