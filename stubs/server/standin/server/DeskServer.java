/*
 * Stand-in for the help-desk server of the "Output Desk" plug-in (proprietary, cannot be had): the
 * JSON-over-TCP protocol written down at the top of com/privalia/outputdesklib/DeskLogin.java (each
 * message one JSON object followed by ";EOL;", every client message carries "token"), plus, in DeskHttp,
 * its HTTP side (attachment upload and download, operator photos, and the outside world: mails and web
 * chats from contacts, alerts). The operators are the users of the stand-in messenger server
 * (MessengerServer), which starts this one and offers it in its cmd 87 plug-in list together with the app
 * code (VALAPP) this server accepts. Contacts, tickets with their messages, notes and attachments,
 * departments, statuses, tags, CC, canned responses and merges live in memory, seeded from desk.txt;
 * every reply is computed from that state. Plain java.* only.
 *
 * Tests: DeskServer.start(0) returns the bound TCP port (0 = any free port), httpPort() the HTTP port,
 * DeskServer.stop() ends both. Run alone: java -cp OUT standin.server.DeskServer [port] (starts the
 * messenger stand-in with it). Properties: standin.desk.port, standin.desk.http.port, standin.desk.appcode,
 * standin.desk.internal (0 = no contact sign-in), standin.desk.data, standin.desk.ping (seconds).
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class DeskServer {
    static final String EOL = ";EOL;", ENTITY = "1", ALL = "OPHCST", PRIMARY = "OPH";
    static final String PHOTOS = "/photos/", EMAIL_UPLOAD = "/upload/reply/", CHAT_UPLOAD = "/upload/chat/", ATTACHMENTS = "/attachments/";
    static final int PAGE = 20, MSG_PAGE = 20, MAX_MESSAGE = 4 << 20;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Requests a contact (the "not an operator" sign-in) may send; every other one is for operators. */
    static final Set<String> CONTACT_TYPES = new HashSet<>(Arrays.asList("GCONTL", "GCONTLREP", "SAVREP", "RMS", "RSEN", "DREP", "GDL", "TN"));
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM-yyyy").withZone(ZoneOffset.UTC);
    private static final String END = new String("end");
    private static final SecureRandom RND = new SecureRandom();

    static final class Dept { String id, name, parent; }
    static final class Contact {
        String id, name, email, mobile = "", company = "", address = "", country = "", website = "";
        final Set<String> tags = new LinkedHashSet<>();
    }
    static final class Ticket {
        String id, contact, src, status, subject, pid = "", sub = "", assignee = "", mergedWith = "", opTyping = "";
        int code;
        long updated, cUpdated, opTypingAt;
        final List<Msg> msgs = new ArrayList<>();
        final Set<String> tags = new LinkedHashSet<>(), cc = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
    }
    static final class Msg {
        String id, src, content, from, cmsgid = "", before = "", after = "", pendingStatus = "";
        Ticket ticket;
        boolean op, note, html, notification, sent = true;
        long time;
        final List<Object> att = new ArrayList<>();
        final Map<String, Long> seen = new LinkedHashMap<>();   // reader id -> time
        final Set<String> mentions = new HashSet<>();
    }
    static final class Canned { String id, title, text; }
    static final class Fail extends Exception { Fail(String m) { super(m); } }

    // ---- state (guarded by this) ----------------------------------------------------------------
    static volatile DeskServer instance;
    final String appCode;
    final boolean internal;
    final Map<String, Dept> depts = new LinkedHashMap<>();
    final Map<String, Contact> contacts = new LinkedHashMap<>();
    final Map<String, String> contactTokens = new HashMap<>();   // contact token -> contact id
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Msg> messages = new HashMap<>();
    final Map<String, Canned> canned = new LinkedHashMap<>();
    final Map<String, String> opStatus = new HashMap<>();        // operator id -> "1" available / "A1" away
    final Map<String, List<String>> recent = new HashMap<>();    // operator id -> ticket ids, latest first
    final Map<String, String> pendingAlerts = new HashMap<>();   // user -> alert for the next sign-in
    final Set<String> visitorsOnline = new HashSet<>();          // contact ids in a web chat
    final Map<String, byte[]> files = new HashMap<>();           // <entity>/<MM-YYYY>/<file> -> data
    final List<Conn> conns = new ArrayList<>();
    int nextCode = 1001, nextId = 1;
    long lastTime;
    private ServerSocket server;
    private DeskHttp http;

    private DeskServer(String appCode, boolean internal) {
        this.appCode = appCode;
        this.internal = internal;
    }

    // ---- start / stop -------------------------------------------------------------------------
    public static void main(String[] args) throws IOException {
        if (args.length > 0) System.setProperty("standin.desk.port", args[0]);
        MessengerServer.main(new String[0]);
    }

    /** Starts the shared instance (TCP on port, 0 = any free port; HTTP on -Dstandin.desk.http.port or a free one); returns the TCP port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        String code = System.getProperty("standin.desk.appcode", hex(8));
        DeskServer d = new DeskServer(code, !"0".equals(System.getProperty("standin.desk.internal", "1")));
        d.load();
        InetAddress bind = InetAddress.getByName(System.getProperty("standin.bind", "0.0.0.0"));
        d.server = new ServerSocket(port, 50, bind);
        try {
            d.http = new DeskHttp(d, bind, Integer.getInteger("standin.desk.http.port", 0));
        } catch (IOException e) {
            d.server.close();
            throw e;
        }
        instance = d;
        daemon(d::acceptLoop, "desk-accept");
        daemon(d::pingLoop, "desk-ping");
        return d.server.getLocalPort();
    }

    public static synchronized void stop() {
        DeskServer d = instance;
        instance = null;
        if (d == null) return;
        d.http.stop();
        try { d.server.close(); } catch (IOException ignored) { }
        List<Conn> all;
        synchronized (d) { all = new ArrayList<>(d.conns); }
        for (Conn c : all) try { c.sock.close(); } catch (IOException ignored) { }
    }

    public static int port() { DeskServer d = instance; return d == null ? -1 : d.server.getLocalPort(); }
    public static int httpPort() { DeskServer d = instance; return d == null ? -1 : d.http.port(); }

    /** MoreDetails of the desk plug-in entry: webport||attachment URL||mail upload path||chat upload path||||app code||internal ticketing. */
    static String moreDetails(String host) {
        DeskServer d = instance;
        if (d == null) return "";
        return d.http.port() + "||http://" + host + ":" + d.http.port() + "||" + EMAIL_UPLOAD + "||" + CHAT_UPLOAD + "||||" + d.appCode + "||" + (d.internal ? 1 : 0);
    }

    /** The host a client reached the messenger at (the desk runs there too); "localhost" for IPv6. */
    static String hostFor(Socket messengerSocket) {
        String h = System.getProperty("standin.desk.host");
        if (h != null && !h.isEmpty()) return h;
        h = messengerSocket.getLocalAddress().getHostAddress();
        return h.contains(":") ? "localhost" : h;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                synchronized (this) { conns.add(c); }
                daemon(c, "desk-session");
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The server asks signed-in clients for a PONG now and then, which keeps idle connections open. */
    private void pingLoop() {
        long every = Long.getLong("standin.desk.ping", 60) * 1000;
        while (instance == this) {
            try { Thread.sleep(every); } catch (InterruptedException e) { return; }
            synchronized (this) { for (Conn c : conns) if (c.authed()) c.send(m("type", "PING")); }
        }
    }

    // ---- data file ----------------------------------------------------------------------------
    void load() throws IOException {
        String path = System.getProperty("standin.desk.data");
        InputStream in = path != null ? Files.newInputStream(Paths.get(path)) : DeskServer.class.getResourceAsStream("desk.txt");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/server/standin/server/desk.txt"));
        Map<Integer, Ticket> byCode = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "department": {
                        Dept d = new Dept();
                        d.id = f[1]; d.name = f[2]; d.parent = f[3];
                        depts.put(d.id, d);
                        break;
                    }
                    case "contact": {
                        Contact c = contact(f[2], f[1]);
                        c.mobile = f[3]; c.company = f[4];
                        for (String t : f[5].split(",")) if (!t.isBlank()) c.tags.add(t.trim());
                        break;
                    }
                    case "canned": {
                        Canned c = new Canned();
                        c.id = "cr" + (canned.size() + 1); c.title = f[1]; c.text = f[2];
                        canned.put(c.id, c);
                        break;
                    }
                    case "ticket": {
                        Contact c = contactByEmail(f[2]);
                        if (c == null) throw new IOException("desk.txt: unknown contact in " + line);
                        Ticket t = newTicket(c, f[3], f[7], Integer.parseInt(f[1]));
                        t.status = f[4];
                        try { setDept(t, f[5]); } catch (Fail e) { throw new IOException("desk.txt: " + e.getMessage()); }
                        t.assignee = opId(f[6]);
                        if (!t.assignee.isEmpty()) t.followers.add(t.assignee);
                        for (String g : f[8].split(",")) if (!g.isBlank()) t.tags.add(g.trim());
                        byCode.put(t.code, t);
                        break;
                    }
                    case "message": {
                        Ticket t = byCode.get(Integer.parseInt(f[1]));
                        if (t == null) throw new IOException("desk.txt: message before its ticket: " + line);
                        Contact c = contactByEmail(f[2]);
                        boolean note = "N".equals(f[3]);
                        Msg x = newMsg(t, note ? "N" : f[3], c == null ? opId(f[2]) : c.id, c == null, f[5]);
                        x.note = note;
                        x.html = !note;
                        x.time = System.currentTimeMillis() - Long.parseLong(f[4]) * 60_000;
                        x.seen.clear();
                        x.seen.put(x.from, x.time);
                        t.updated = x.time;                     // messages come in posting order
                        if (c != null) t.cUpdated = x.time; else t.followers.add(x.from);
                        break;
                    }
                    default: System.err.println("desk.txt: unknown line " + line);
                }
            }
        }
        for (Ticket t : tickets.values()) if (t.msgs.isEmpty()) throw new IOException("desk.txt: ticket " + t.code + " has no message");
    }

    // ---- connection ---------------------------------------------------------------------------
    final class Conn implements Runnable {
        final Socket sock;
        private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        private volatile boolean closed;
        boolean appOk;
        String token, access, op, contact, dept = "";   // op = operator id, contact = contact id (one of them once signed in)
        final List<Map<String, Object>> afterReply = new ArrayList<>();   // pushes that must follow the reply

        Conn(Socket sock) { this.sock = sock; }

        boolean authed() { return token != null; }
        String me() { return op != null ? op : contact; }
        void send(Map<String, Object> json) { if (!closed) out.add(WallServer.Json.write(json) + EOL); }

        /** Ends the session once what is queued has been written. */
        void finish() {
            if (closed) return;
            closed = true;
            out.add(END);
            synchronized (DeskServer.this) { conns.remove(this); }
        }

        @Override public void run() {
            daemon(this::writeLoop, "desk-writer");
            try (Reader in = new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder buf = new StringBuilder();
                char[] chunk = new char[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.append(chunk, 0, n);
                    for (int end; (end = buf.indexOf(EOL)) >= 0; ) {
                        String text = buf.substring(0, end).trim();
                        buf.delete(0, end + EOL.length());
                        if (!text.isEmpty()) received(this, text);
                    }
                    if (buf.length() > MAX_MESSAGE) break;
                }
            } catch (IOException ignored) {
            } finally {
                finish();
            }
        }

        private void writeLoop() {
            try {
                OutputStream os = sock.getOutputStream();
                for (String s; (s = out.take()) != END; ) {
                    os.write(s.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            } catch (IOException | InterruptedException ignored) {
            }
            finish();
            try { sock.close(); } catch (IOException ignored) { }
        }
    }

    private void received(Conn c, String text) {
        Map<String, Object> q;
        try {
            q = WallServer.Json.object(text);
        } catch (RuntimeException e) {
            c.send(m("type", "ERROR", "message", "Not a JSON object"));
            return;
        }
        synchronized (this) { handle(c, q); }
    }

    /** Answers every request: the reply has the request's type; a failed one echoes the request with "error". */
    private void handle(Conn c, Map<String, Object> q) {
        String type = s(q, "type");
        switch (type) {
            case "VALAPP": case "CRTCON": case "AUTH":
                handshake(c, type, q);
                return;
            case "PING": c.send(m("type", "PONG")); return;
            case "PONG": return;
            default:
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("type", type);
        try {
            if (!c.authed() || !c.token.equals(s(q, "token"))) throw new Fail("Not signed in");
            if (c.op == null && !CONTACT_TYPES.contains(type)) throw new Fail("Not allowed for a contact");
            reply.putAll(request(c, type, q));
        } catch (Fail f) {
            reply.putAll(q);
            reply.remove("token");
            reply.put("error", f.getMessage());
        }
        c.send(reply);
        for (Map<String, Object> push : c.afterReply) c.send(push);
        c.afterReply.clear();
    }

    private void handshake(Conn c, String type, Map<String, Object> q) {
        if (type.equals("VALAPP")) {
            c.appOk = appCode.equals(s(q, "appcode"));
            c.send(c.appOk ? m("type", "VALAPP_SUCCESS") : refusal(type, "Invalid desk app code"));
            return;
        }
        if (!c.appOk) { c.send(refusal(type, "The app code has not been validated")); return; }
        boolean operator = !s(q, "username").isEmpty();
        if (!operator && !internal) { c.send(refusal(type, "This desk takes no contact sign-in")); return; }
        if (type.equals("CRTCON")) {
            String email = s(q, "email").trim().toLowerCase();
            if (!EMAIL.matcher(email).matches()) { c.send(refusal(type, "A valid e-mail address is needed")); return; }
            Contact ct = contact(email, s(q, "displayname"));
            if (ct.mobile.isEmpty()) ct.mobile = s(q, "mobileno");
            if (ct.company.isEmpty()) ct.company = s(q, "company");
            if (ct.address.isEmpty()) ct.address = s(q, "address");
            if (ct.country.isEmpty()) ct.country = s(q, "country");
            if (ct.website.isEmpty()) ct.website = s(q, "website");
            String token = hex(16);
            contactTokens.put(token, ct.id);
            c.send(m("type", "CRTCON", "contacttoken", token));
            return;
        }
        String name, email, role, signature = "", alert;
        if (operator) {
            MessengerServer.User u = user(s(q, "username").trim().toLowerCase());
            if (u == null || !u.password.equals(s(q, "password"))) { c.send(refusal(type, "Wrong user name or password")); return; }
            c.op = u.id;
            name = u.name; email = u.email; role = "A".equals(u.role) ? "A" : "O";
            signature = signature(u);
            alert = pendingAlerts.remove(u.id);
        } else {
            Contact ct = contacts.get(contactTokens.get(s(q, "contacttoken")));
            if (ct == null) { c.send(refusal(type, "Unknown contact")); return; }
            c.contact = ct.id;
            name = ct.name; email = ct.email; role = "C";
            alert = pendingAlerts.remove(ct.email);
        }
        c.token = hex(16);
        c.access = hex(16);
        c.send(m("type", "AUTH_SUCCESS", "token", c.token, "user_id", c.me(), "name", name, "email", email, "role", role,
                "filepath", PHOTOS, "signature", signature, "accesstoken", c.access, "alert", alert == null ? "" : alert));
    }

    private static Map<String, Object> refusal(String type, String message) {
        return m("type", "ERROR", "for", type, "message", message);
    }

    // ---- requests -----------------------------------------------------------------------------
    private Map<String, Object> request(Conn c, String type, Map<String, Object> q) throws Fail {
        switch (type) {
            case "GTL": return ticketList(c, q);
            case "GTC":
                c.dept = s(q, "department");
                return m("counts", counts(c.dept));
            case "GOL": return m("operators", operators(c));
            case "GDL": {
                List<Object> l = new ArrayList<>();
                for (Dept d : depts.values()) l.add(m("_id", d.id, "name", d.name, "parent_id", d.parent));
                return m("departments", l);
            }
            case "GCRL": {
                List<Object> l = new ArrayList<>();
                for (Canned r : canned.values()) l.add(m("_id", r.id, "title", r.title));
                return m("cannedresponses", l);
            }
            case "GCRD": {
                Canned r = canned.get(s(q, "cannedid"));
                if (r == null) throw new Fail("No such canned response");
                return m("cannedid", r.id, "title", r.title, "description", r.text);
            }
            case "GTD": {
                Ticket t = ticket(c, q);
                List<String> mine = recent.computeIfAbsent(c.op, k -> new ArrayList<>());
                mine.remove(t.id);
                mine.add(0, t.id);
                return detail(c, t);
            }
            case "GCONTLREP": case "GREP": {
                Ticket t = ticket(c, q);
                int page = Math.max(1, num(q, "pageno", 1));
                if (page == 1) return detail(c, t);
                return m("ticketid", t.id, "pageno", page, "messages", messagePage(c, t, page));
            }
            case "STD": return change(c, ticket(c, q), q);
            case "SAVREP": {
                Ticket t = ticket(c, q);
                String content = s(q, "content");
                String status = c.op != null ? s(q, "status") : "";
                if (content.isBlank()) throw new Fail("The reply is empty");
                if (!status.isEmpty() && (status.length() != 1 || ALL.indexOf(status) < 0)) throw new Fail("Unknown status " + status);
                Msg x = newMsg(t, "E", c.me(), c.op != null, content);
                x.html = true;
                x.sent = false;
                x.cmsgid = s(q, "cmsgid");
                x.pendingStatus = status;
                for (String cc : strings(q.get("cc"))) if (EMAIL.matcher(cc).matches()) t.cc.add(cc);
                return m("ticketid", t.id, "cmsgid", x.cmsgid, "messageid", x.id);
            }
            case "RMS": return mail(c, ownDraft(c, s(q, "replyid")), "1".equals(s(q, "signature")));
            case "DREP": {
                Msg x = ownDraft(c, s(q, "replyid"));
                x.ticket.msgs.remove(x);
                messages.remove(x.id);
                for (Object a : x.att) files.remove(ENTITY + "/" + MONTH.format(Instant.ofEpochMilli(x.time)) + "/" + s(cast(a), "file"));
                return m("ticketid", x.ticket.id, "replyid", x.id);
            }
            case "SNOT": {
                Ticket t = ticket(c, q);
                if (s(q, "content").isBlank()) throw new Fail("The note is empty");
                Msg x = newMsg(t, "N", c.op, true, s(q, "content"));
                x.note = true;
                x.cmsgid = s(q, "cmsgid");
                for (MessengerServer.User u : users())
                    if (x.content.contains("@" + u.id) || x.content.contains("@" + u.name)) x.mentions.add(u.id);
                t.followers.add(c.op);
                t.updated = x.time;
                delivered(t, x, c);
                return m("ticketid", t.id, "cmsgid", x.cmsgid, "messageid", x.id);
            }
            case "STT": case "RTT": {
                Ticket t = ticket(c, q);
                List<String> tags = strings(q.get("tags"));
                if (tags.isEmpty()) throw new Fail("No tag given");
                if (type.equals("STT")) t.tags.addAll(tags); else t.tags.removeAll(tags);
                return m("ticketid", t.id, "tags", tags);
            }
            case "SAVFOL": {
                Ticket t = ticket(c, q);
                List<String> cc = strings(q.get("CC"));
                for (String e : cc) if (!EMAIL.matcher(e).matches()) throw new Fail("Not an e-mail address: " + e);
                t.cc.clear();
                t.cc.addAll(cc);
                return m("ticketid", t.id, "CC", new ArrayList<>(t.cc));
            }
            case "SCT": case "RCT": {
                Contact ct = contacts.get(s(q, "contactid"));
                List<String> tags = strings(q.get("tags"));
                if (ct == null || tags.isEmpty())
                    return m("contactid", s(q, "contactid"), "tags", tags, "success", false, "error", ct == null ? "No such contact" : "No tag given");
                if (type.equals("SCT")) ct.tags.addAll(tags); else ct.tags.removeAll(tags);
                return m("contactid", ct.id, "tags", tags, "success", true);
            }
            case "SEARTIC": {
                String v = s(q, "searchval").trim().toLowerCase();
                String code = v.startsWith("#") ? v.substring(1) : v;
                List<Ticket> l = select(t -> !v.isEmpty() && (String.valueOf(t.code).contains(code) || t.subject.toLowerCase().contains(v)
                        || contacts.get(t.contact).name.toLowerCase().contains(v) || contacts.get(t.contact).email.contains(v)
                        || t.msgs.stream().anyMatch(x -> x.sent && text(x.content).toLowerCase().contains(v))));
                int page = num(q, "pageno", 0);
                return m("searchval", s(q, "searchval"), "pageno", page, "tickets", json(c, page(l, page)), "nomoretickets", !more(l, page));
            }
            case "GLMT": {
                String status = status(s(q, "status"));
                String dept = s(q, "department");
                if (q.containsKey("mindate")) {
                    long before = date(s(q, "mindate"));
                    List<Ticket> l = select(t -> t.status.equals(status) && inDept(t, dept) && t.updated < before);
                    return m("status", status, "tickets", json(c, page(l, 0)), "nomoretickets", !more(l, 0));
                }
                List<Ticket> l = select(t -> t.status.equals(status) && inDept(t, dept));
                int page = num(q, "pageno", 0);
                return m("status", status, "pageno", page, "tickets", json(c, page(l, page)), "nomoretickets", !more(l, page));
            }
            case "GMENTL": {
                String dept = s(q, "department");
                List<Ticket> l = select(t -> inDept(t, dept) && t.msgs.stream().anyMatch(x -> x.mentions.contains(c.op)));
                int page = num(q, "pageno", 1) - 1;
                return m("pageno", page + 1, "tickets", json(c, page(l, page)), "nomoretickets", !more(l, page));
            }
            case "DCALLHIS": {
                List<Ticket> l = new ArrayList<>();
                for (String id : recent.getOrDefault(c.op, new ArrayList<>())) if (tickets.containsKey(id)) l.add(tickets.get(id));
                int page = num(q, "pageno", 1) - 1;
                return m("pageno", page + 1, "tickets", json(c, page(l, page)), "nomoretickets", !more(l, page));
            }
            case "GCONT": {
                String id = s(q, "ticketid"), cid = s(q, "cid");
                List<Ticket> l = select(t -> t.contact.equals(cid) && !t.id.equals(id));
                int page = num(q, "pageno", 1) - 1;
                List<Object> out = new ArrayList<>();
                for (Ticket t : page(l, page))
                    out.add(m("_id", t.id, "ticket_code", t.code, "subject", t.subject, "status", t.status, "updatedon", iso(t.updated)));
                return m("ticketid", id, "pageno", page + 1, "tickets", out, "nomoretickets", !more(l, page));
            }
            case "GCONTL": {
                String status = s(q, "status");
                if (!status.equals("O") && !status.equals("C")) throw new Fail("Unknown status " + status);
                String dept = s(q, "department");
                List<Ticket> l = select(t -> t.contact.equals(c.contact) && contactStatus(t.status).equals(status) && inDept(t, dept));
                int page = num(q, "pageno", 1) - 1;
                return m("status", status, "pageno", page + 1, "tickets", json(c, page(l, page)), "completed", !more(l, page));
            }
            case "RSEN": {
                Ticket t = ticket(c, q);
                List<String> ids = strings(q.get("reply_ids"));
                long now = now();
                for (Msg x : visible(c, t)) if (ids.contains(x.id)) x.seen.putIfAbsent(c.me(), now);
                return m("ticketid", t.id, "reply_ids", ids);
            }
            case "GMTL": {
                Contact ct = contactByEmail(s(q, "email"));
                String v = s(q, "tcode").trim().toLowerCase();
                String code = v.startsWith("#") ? v.substring(1) : v;
                List<Ticket> l = ct == null ? new ArrayList<>() : select(t -> t.contact.equals(ct.id) && t.mergedWith.isEmpty()
                        && (String.valueOf(t.code).contains(code) || t.subject.toLowerCase().contains(v)));
                int page = num(q, "pageno", 1) - 1;
                List<Object> out = new ArrayList<>();
                for (Ticket t : page(l, page)) out.add(m("_id", t.id, "ticket_code", t.code, "subject", t.subject, "status", t.status));
                return m("pageno", page + 1, "tickets", out, "nomoretickets", !more(l, page));
            }
            case "SAVMER": return merge(c, q);
            case "CS": {
                String status = s(q, "status");
                if (!status.equals("1") && !status.equals("A1")) throw new Fail("Unknown availability " + status);
                opStatus.put(c.op, status);
                return m("status", status);
            }
            case "PRY": {
                Ticket t = ticket(c, q);
                List<Object> att = new ArrayList<>();
                if (Boolean.TRUE.equals(q.get("file")) && q.get("content") instanceof List)
                    for (Object o : (List<?>) q.get("content"))
                        if (o instanceof Map && files.containsKey(ENTITY + "/" + MONTH.format(Instant.now()) + "/" + s(cast(o), "file"))) att.add(o);
                if (s(q, "msg").isBlank() && att.isEmpty()) throw new Fail("Nothing to send");
                Msg x = newMsg(t, "C", c.op, true, s(q, "msg"));
                x.att.addAll(att);
                t.followers.add(c.op);
                t.updated = x.time;
                t.opTyping = "";
                delivered(t, x, null);
                return m("ticketid", t.id, "messageid", x.id, "visitor_online", visitorsOnline.contains(t.contact));
            }
            case "TN": {
                Ticket t = ticket(c, q);
                if (c.op != null) {
                    t.opTyping = name(c.op);
                    t.opTypingAt = System.currentTimeMillis();
                } else {
                    for (Conn o : conns)
                        if (o.authed() && o.op != null) o.send(m("type", "TN", "ticketid", t.id, "sender", "V", "msg", name(c.contact) + " is typing"));
                }
                return m("ticketid", t.id);
            }
            default: throw new Fail("Unknown request " + type);
        }
    }

    /** GTL: no status = the first page of each open queue, or with a date every ticket changed since; a status = the page before the date. */
    private Map<String, Object> ticketList(Conn c, Map<String, Object> q) throws Fail {
        String status = s(q, "status_id"), date = s(q, "date");
        if (q.containsKey("department")) c.dept = s(q, "department");
        String dept = c.dept;
        List<Ticket> out = new ArrayList<>();
        if (status.isEmpty() && date.isEmpty()) {
            for (char p : PRIMARY.toCharArray()) out.addAll(page(select(t -> t.status.equals(String.valueOf(p)) && inDept(t, dept)), 0));
            return m("status_id", status, "tickets", json(c, out));
        }
        if (status.isEmpty()) {
            long since = date(date);
            return m("status_id", status, "tickets", json(c, select(t -> t.updated > since && inDept(t, dept))));
        }
        String st = status(status);
        long before = date.isEmpty() ? Long.MAX_VALUE : date(date);
        List<Ticket> l = select(t -> t.status.equals(st) && inDept(t, dept) && t.updated < before);
        return m("status_id", st, "tickets", json(c, page(l, 0)), "nomoretickets", !more(l, 0));
    }

    /** First page of a ticket; everything in it counts as read by the asker afterwards. */
    private Map<String, Object> detail(Conn c, Ticket t) {
        Map<String, Object> r = m("ticketid", t.id, "ticket", ticketJson(c, t), "messages", messagePage(c, t, 1),
                "visitor_online", "C".equals(t.src) && visitorsOnline.contains(t.contact));
        long now = now();
        for (Msg x : visible(c, t)) x.seen.putIfAbsent(c.me(), now);
        return r;
    }

    /** STD: a status change, a department move or an assignment. */
    private Map<String, Object> change(Conn c, Ticket t, Map<String, Object> q) throws Fail {
        if (q.containsKey("assignee")) {
            String a = s(q, "assignee");
            if (!a.isEmpty() && user(a) == null) return m("ticketid", t.id, "assignee", a, "success", false, "error", "No such operator");
            t.assignee = a;
            if (!a.isEmpty()) t.followers.add(a);
            t.updated = now();
            changed(t, c);
            return m("ticketid", t.id, "assignee", a, "success", true);
        }
        if (q.get("status") instanceof Map) {
            String before = t.status, after = status(s(cast(q.get("status")), "after"));
            Map<String, Object> r = m("ticketid", t.id, "status", m("before", before, "after", after));
            if (!before.equals(after)) {
                Msg x = newMsg(t, "", c.op, true, "");
                x.before = before;
                x.after = after;
                t.status = after;
                t.updated = x.time;
                changed(t, c);
                r.put("message", messageJson(t, x));
            }
            return r;
        }
        if (q.containsKey("deptid")) {
            setDept(t, s(q, "deptid"));
            t.updated = now();
            changed(t, c);
            return m("ticketid", t.id, "deptid", s(q, "deptid"), "department_pid", t.pid, "department_id", t.sub);
        }
        throw new Fail("Nothing to change");
    }

    /** RMS: the held reply goes out (with the sender's signature when asked), with its status change. */
    private Map<String, Object> mail(Conn c, Msg x, boolean signature) {
        Ticket t = x.ticket;
        MessengerServer.User u = c.op == null ? null : user(c.op);
        if (signature && u != null) x.content += signature(u);
        x.sent = true;
        x.time = now();
        t.updated = x.time;
        if (c.op == null) t.cUpdated = x.time; else t.followers.add(c.op);
        boolean statusChanged = !x.pendingStatus.isEmpty() && !x.pendingStatus.equals(t.status);
        if (statusChanged) {
            x.before = t.status;
            x.after = x.pendingStatus;
            t.status = x.after;
        }
        delivered(t, x, c);
        if (statusChanged) changed(t, null);
        return m("ticketid", t.id, "replyid", x.id);
    }

    /** SAVMER: the messages of the merged ticket move to the primary one; the merged ticket is closed. */
    private Map<String, Object> merge(Conn c, Map<String, Object> q) throws Fail {
        Ticket p = tickets.get(s(q, "primaryid")), g = tickets.get(s(q, "mergeid"));
        if (p == null || g == null) throw new Fail("No such ticket");
        if (p == g || !g.mergedWith.isEmpty() || !p.mergedWith.isEmpty()) throw new Fail("These tickets cannot be merged");
        for (Msg x : g.msgs) { x.ticket = p; p.msgs.add(x); }
        g.msgs.clear();
        p.msgs.sort(Comparator.comparingLong(x -> x.time));
        p.tags.addAll(g.tags);
        p.cc.addAll(g.cc);
        p.followers.addAll(g.followers);
        newMsg(p, "", c.op, true, "Ticket #" + g.code + " (" + g.subject + ") was merged into this ticket").notification = true;
        Msg x = newMsg(g, "", c.op, true, "Merged into ticket #" + p.code);
        x.notification = true;
        x.before = g.status;
        x.after = "C";
        g.status = "C";
        g.mergedWith = p.id;
        p.updated = g.updated = now();
        changed(g, null);
        changed(p, c);
        return m("primaryid", p.id, "mergeid", g.id, "success", true);
    }

    // ---- pushes -------------------------------------------------------------------------------
    /** NTIC to the others who see the ticket, and fresh counts to every operator (to the asker after its reply, which it counts by too). */
    private void changed(Ticket t, Conn except) {
        for (Conn o : conns) {
            if (!o.authed()) continue;
            if (o != except && sees(o, t)) o.send(m("type", "NTIC", "ticket", ticketJson(o, t)));
            if (o.op == null) continue;
            Map<String, Object> gtc = m("type", "GTC", "counts", counts(o.dept));
            if (o == except) o.afterReply.add(gtc); else o.send(gtc);
        }
    }

    /** NREP to the others who may read the message. */
    private void delivered(Ticket t, Msg x, Conn except) {
        for (Conn o : conns)
            if (o.authed() && o != except && sees(o, t) && visible(o, t).contains(x))
                o.send(m("type", "NREP", "ticket", ticketJson(o, t), "message", messageJson(t, x)));
    }

    // ---- the outside world (DeskHttp /standin/...) --------------------------------------------
    /** A mail (src E) or web chat line (src C) from a contact: a new ticket, or a message on the contact's ticket of this code. */
    synchronized Map<String, Object> incoming(String src, Map<String, Object> b) throws Fail {
        String email = s(b, "email").trim().toLowerCase();
        if (!EMAIL.matcher(email).matches()) throw new Fail("A valid e-mail address is needed");
        if (s(b, "content").isBlank()) throw new Fail("The message is empty");
        Contact ct = contact(email, s(b, "name"));
        Ticket t;
        if (b.get("ticket") != null) {
            t = byCode(b);
            if (!t.contact.equals(ct.id)) throw new Fail("Not a ticket of " + email);
            Msg x = newMsg(t, src, ct.id, false, s(b, "content"));
            x.html = src.equals("E");
            t.updated = t.cUpdated = x.time;
            delivered(t, x, null);
        } else {
            String subject = s(b, "subject").isBlank() ? text(s(b, "content")).trim() : s(b, "subject");
            if (!s(b, "department").isEmpty() && !depts.containsKey(s(b, "department"))) throw new Fail("No such department " + s(b, "department"));
            t = newTicket(ct, src, subject.length() > 80 ? subject.substring(0, 80) : subject, nextCode);
            setDept(t, s(b, "department"));
            Msg x = newMsg(t, src, ct.id, false, s(b, "content"));
            x.html = src.equals("E");
            t.updated = t.cUpdated = x.time;
            changed(t, null);
        }
        if (src.equals("C") && visitorsOnline.add(ct.id)) visitor(t, true);
        return ticketView(t);
    }

    /** A web visitor comes or goes ("online") or types ("typing"). */
    synchronized Map<String, Object> visitorEvent(Map<String, Object> b) throws Fail {
        Ticket t = byCode(b);
        if (b.get("online") instanceof Boolean) {
            boolean online = (Boolean) b.get("online");
            if (online ? visitorsOnline.add(t.contact) : visitorsOnline.remove(t.contact)) visitor(t, online);
        }
        if (!s(b, "typing").isEmpty())
            for (Conn o : conns) if (o.authed() && o.op != null) o.send(m("type", "TN", "ticketid", t.id, "sender", "V", "msg", s(b, "typing")));
        return ticketView(t);
    }

    private void visitor(Ticket t, boolean online) {
        for (Conn o : conns)
            if (o.authed() && o.op != null) o.send(m("type", "VON", "ticketid", t.id, "visitor_id", t.contact, "online", online));
    }

    /** The ticket as its contact sees it, with every message, and whether an operator is typing. */
    synchronized Map<String, Object> ticketView(Map<String, Object> b) throws Fail { return ticketView(byCode(b)); }

    private Map<String, Object> ticketView(Ticket t) {
        List<Object> l = new ArrayList<>();
        for (Msg x : visible(null, t)) l.add(messageJson(t, x));
        boolean typing = !t.opTyping.isEmpty() && System.currentTimeMillis() - t.opTypingAt < 10_000;
        return m("ticket", ticketJson(null, t), "messages", l, "operator_typing", typing ? t.opTyping : "");
    }

    /** ALERT or LOGOFF to the sessions of a user (operator id or contact e-mail; "" = everyone); an alert for nobody online waits for the next sign-in. */
    synchronized Map<String, Object> alert(Map<String, Object> b) throws Fail {
        String user = s(b, "user").trim().toLowerCase(), message = s(b, "message");
        boolean logoff = Boolean.TRUE.equals(b.get("logoff"));
        if (message.isBlank() && !logoff) throw new Fail("The message is empty");
        int n = 0;
        for (Conn o : new ArrayList<>(conns)) {
            if (!o.authed() || !(user.isEmpty() || user.equals(o.op) || (o.contact != null && user.equals(contacts.get(o.contact).email)))) continue;
            o.send(m("type", logoff ? "LOGOFF" : "ALERT", "message", message));
            if (logoff) o.finish();
            n++;
        }
        if (n == 0 && !logoff && !user.isEmpty()) pendingAlerts.put(user, message);
        return m("delivered", n, "pending", n == 0 && !logoff && !user.isEmpty());
    }

    /** The session of an upload's "accesstoken" header, or null. */
    Conn byAccess(String access) {
        for (Conn c : conns) if (c.authed() && c.access.equals(access)) return c;
        return null;
    }

    /** Keeps an uploaded file under <entity>/<MM-YYYY of the message>/, renamed when the name is taken; returns its name. */
    String store(String name, byte[] data, long time) {
        String dir = ENTITY + "/" + MONTH.format(Instant.ofEpochMilli(time)) + "/";
        name = name.replaceAll("[/\\\\]", "_");
        String file = name;
        for (int i = 2; files.containsKey(dir + file); i++) file = i + "_" + name;
        files.put(dir + file, data);
        return file;
    }

    // ---- model helpers ------------------------------------------------------------------------
    private Contact contact(String email, String name) {
        Contact c = contactByEmail(email);
        if (c != null) return c;
        c = new Contact();
        c.id = "ct" + (contacts.size() + 1);
        c.email = email.toLowerCase();
        c.name = name == null || name.isBlank() ? email.substring(0, email.indexOf('@')) : name;
        contacts.put(c.id, c);
        return c;
    }

    private Contact contactByEmail(String email) {
        for (Contact c : contacts.values()) if (c.email.equalsIgnoreCase(email.trim())) return c;
        return null;
    }

    private Ticket newTicket(Contact c, String src, String subject, int code) {
        Ticket t = new Ticket();
        t.code = code;
        nextCode = Math.max(nextCode, code + 1);
        t.id = "tk" + code;
        t.contact = c.id;
        t.src = src;
        t.status = "O";
        t.subject = subject;
        t.updated = t.cUpdated = now();
        tickets.put(t.id, t);
        return t;
    }

    private Msg newMsg(Ticket t, String src, String from, boolean op, String content) {
        Msg x = new Msg();
        x.id = "msg" + nextId++;
        x.ticket = t;
        x.src = src;
        x.from = from;
        x.op = op;
        x.content = content;
        x.time = now();
        x.seen.put(from, x.time);
        t.msgs.add(x);
        messages.put(x.id, x);
        return x;
    }

    /** "" = no department; a sub-department keeps its parent in pid. */
    private void setDept(Ticket t, String id) throws Fail {
        Dept d = depts.get(id);
        if (!id.isEmpty() && d == null) throw new Fail("No such department " + id);
        t.pid = d == null ? "" : d.parent.isEmpty() ? d.id : d.parent;
        t.sub = d == null || d.parent.isEmpty() ? "" : d.id;
    }

    private Ticket ticket(Conn c, Map<String, Object> q) throws Fail {
        Ticket t = tickets.get(s(q, "ticketid"));
        if (t == null || !sees(c, t)) throw new Fail("No such ticket");
        return t;
    }

    private Ticket byCode(Map<String, Object> b) throws Fail {
        for (Ticket t : tickets.values()) if (String.valueOf(t.code).equals(s(b, "ticket"))) return t;
        throw new Fail("No such ticket " + s(b, "ticket"));
    }

    private Msg ownDraft(Conn c, String id) throws Fail {
        Msg x = messages.get(id);
        if (x == null || !x.from.equals(c.me()) || x.sent) throw new Fail("No unsent reply of yours with this id");
        return x;
    }

    /** Operators see every ticket; a contact sees its own ones except spam and trash. */
    private static boolean sees(Conn c, Ticket t) {
        return c.op != null || (t.contact.equals(c.contact) && !contactStatus(t.status).isEmpty());
    }

    /** What a reader may see: no unsent reply of someone else; a contact (or c == null, the visitor) no note and no status line. */
    private List<Msg> visible(Conn c, Ticket t) {
        boolean op = c != null && c.op != null;
        List<Msg> l = new ArrayList<>();
        for (Msg x : t.msgs)
            if ((x.sent || (c != null && x.from.equals(c.me()))) && (op || (!x.note && !x.src.isEmpty()))) l.add(x);
        return l;
    }

    /** A contact's tickets are open ("O": open, in progress, pending) or closed ("C"); spam and trash are hidden. */
    private static String contactStatus(String status) {
        return "OPH".contains(status) ? "O" : "C".equals(status) ? "C" : "";
    }

    private List<Ticket> select(Predicate<Ticket> p) {
        List<Ticket> l = new ArrayList<>();
        for (Ticket t : tickets.values()) if (p.test(t)) l.add(t);
        l.sort((a, b) -> Long.compare(b.updated, a.updated));
        return l;
    }

    private static boolean inDept(Ticket t, String dept) { return dept.isEmpty() || dept.equals(t.pid) || dept.equals(t.sub); }
    private static <T> List<T> page(List<T> l, int index) { return index < 0 ? new ArrayList<>() : l.subList(Math.min(l.size(), index * PAGE), Math.min(l.size(), (index + 1) * PAGE)); }
    private static boolean more(List<?> l, int index) { return l.size() > (index + 1) * PAGE; }

    private Map<String, Object> counts(String dept) {
        Map<String, Object> counts = new LinkedHashMap<>();
        for (char st : ALL.toCharArray()) counts.put(String.valueOf(st), select(t -> t.status.equals(String.valueOf(st)) && inDept(t, dept)).size());
        return counts;
    }

    private List<Object> operators(Conn c) {
        List<Object> l = new ArrayList<>();
        for (MessengerServer.User u : users()) {
            List<Object> ds = new ArrayList<>();
            for (Dept d : depts.values()) if (d.name.equalsIgnoreCase(u.dept)) ds.add(d.id);
            boolean online = false;
            for (Conn o : conns) online |= o.authed() && u.id.equals(o.op);
            l.add(m("_id", u.id, "username", u.name, "email", u.email, "role", "A".equals(u.role) ? "A" : "O",
                    "status", opStatus.getOrDefault(u.id, "1"), "online", online ? "1" : "0", "accessToken", u.id.equals(c.op) ? c.access : "",
                    "photo", u.avatar == null ? "" : u.id + ".png", "signature", signature(u), "departments", ds));
        }
        return l;
    }

    private List<Object> json(Conn c, List<Ticket> l) {
        List<Object> out = new ArrayList<>();
        for (Ticket t : l) out.add(ticketJson(c, t));
        return out;
    }

    /** The ticket object for a reader (c == null: the contact, as the outside world sees it). */
    private Map<String, Object> ticketJson(Conn c, Ticket t) {
        boolean op = c != null && c.op != null;
        Contact ct = contacts.get(t.contact);
        Msg last = null;
        int count = 0;
        for (Msg x : visible(c, t)) if (!x.src.isEmpty() && !x.notification) { last = x; count++; }
        Map<String, Object> lastReplied = last == null ? m() : m("seen", new ArrayList<>(last.seen.keySet()), "content", last.content, "id", last.from);
        long others = tickets.values().stream().filter(o -> o != t && o.contact.equals(t.contact)).count();
        List<Object> none = new ArrayList<>();
        return m("_id", t.id, "ticket_code", t.code, "reply_count", Math.max(0, count - 1), "name", ct.name, "subject", t.subject,
                "src", t.src, "status", op ? t.status : contactStatus(t.status), "assignee", t.assignee, "entity_id", ENTITY,
                "updatedon", iso(t.updated), "c_updatedon", iso(t.cUpdated), "from", m("id", ct.id, "email", ct.email, "name", ct.name),
                "last_replied", lastReplied, "cc", new ArrayList<>(t.cc), "tags", op ? new ArrayList<>(t.tags) : none,
                "followers", op ? new ArrayList<>(t.followers) : none, "contacttags", op ? new ArrayList<>(ct.tags) : none,
                "department_id", t.sub, "department_pid", t.pid, "otherticketcnt", String.valueOf(others), "mergedwith", t.mergedWith);
    }

    private Map<String, Object> messageJson(Ticket t, Msg x) {
        List<Object> seen = new ArrayList<>();
        for (Map.Entry<String, Long> e : x.seen.entrySet()) seen.add(m("id", e.getKey(), "readon", iso(e.getValue())));
        return m("_id", x.id, "ticketid", t.id, "cmsgid", x.cmsgid, "src", x.src, "content", x.content, "postedon", iso(x.time),
                "isop", x.op, "from", m("id", x.from, "name", name(x.from), "email", email(x.from)), "att", x.att, "seen", seen,
                "status_before", x.before, "status_after", x.after, "is_internal_note", x.note, "html", x.html,
                "notification", x.notification, "sent", x.sent);
    }

    /** Page 1 = the latest messages, page 2 the ones before them, ... (each in posting order). */
    private List<Object> messagePage(Conn c, Ticket t, int page) {
        List<Msg> l = visible(c, t);
        int end = l.size() - (page - 1) * MSG_PAGE;
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, end - MSG_PAGE); i < end; i++) out.add(messageJson(t, l.get(i)));
        return out;
    }

    // ---- operators (the messenger stand-in's users) -------------------------------------------
    private static List<MessengerServer.User> users() {
        MessengerServer ms = MessengerServer.instance;
        if (ms == null) return new ArrayList<>();
        synchronized (ms) { return new ArrayList<>(ms.users.values()); }
    }

    private static MessengerServer.User user(String id) {
        MessengerServer ms = MessengerServer.instance;
        if (ms == null) return null;
        synchronized (ms) { return ms.users.get(id); }
    }

    /** desk.txt names operators by sign-in name; the desk knows them by user id, as GOL and AUTH_SUCCESS give it. */
    private static String opId(String login) {
        MessengerServer.User u = login.isEmpty() ? null : user(login);
        return u == null ? login : u.id;
    }

    private static String signature(MessengerServer.User u) {
        MessengerServer ms = MessengerServer.instance;
        return "<p>Regards,<br>" + Xml.esc(u.name) + (ms == null ? "" : "<br>" + Xml.esc(ms.company)) + "</p>";
    }

    private String name(String id) {
        Contact c = contacts.get(id);
        MessengerServer.User u = c == null ? user(id) : null;
        return c != null ? c.name : u != null ? u.name : id;
    }

    private String email(String id) {
        Contact c = contacts.get(id);
        MessengerServer.User u = c == null ? user(id) : null;
        return c != null ? c.email : u != null ? u.email : "";
    }

    // ---- small helpers ------------------------------------------------------------------------
    static Map<String, Object> m(Object... kv) { return WallServer.map(kv); }
    static String s(Map<String, Object> q, String key) { return WallServer.str(q.get(key)); }
    @SuppressWarnings("unchecked") static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static int num(Map<String, Object> q, String key, int dflt) throws Fail {
        Object o = q.get(key);
        if (o == null || s(q, key).isEmpty()) return dflt;
        try { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(s(q, key).trim()); }
        catch (NumberFormatException e) { throw new Fail("Bad number " + o); }
    }

    /** A JSON array of texts, or one text. */
    static List<String> strings(Object o) {
        List<String> l = new ArrayList<>();
        if (o instanceof List) { for (Object x : (List<?>) o) if (!WallServer.str(x).isBlank()) l.add(WallServer.str(x).trim()); }
        else if (o != null && !WallServer.str(o).isBlank()) l.add(WallServer.str(o).trim());
        return l;
    }

    static String status(String s) throws Fail {
        if (s.length() != 1 || ALL.indexOf(s) < 0) throw new Fail("Unknown status " + s);
        return s;
    }

    static long date(String s) throws Fail {
        try { return Instant.parse(s).toEpochMilli(); } catch (RuntimeException e) { throw new Fail("Bad date " + s); }
    }

    static String iso(long t) { return ISO.format(Instant.ofEpochMilli(t)); }
    static String text(String html) { return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "); }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return MessengerServer.hex(b); }

    /** A clock that never repeats a value, so that paging by update time misses no ticket. */
    long now() { lastTime = Math.max(lastTime + 1, System.currentTimeMillis()); return lastTime; }
}
