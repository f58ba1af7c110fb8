/*
 * Stand-in for the proprietary messenger server (which cannot be had): notes and reminders (a reminder
 * is a note of Type "R"). Private notes sync with cmd 109, shared notes with cmd 110, in three steps
 * (answers in the "privalia" body); cmd 145 stars a note; the old servers' web
 * API /ntapi/notes and /ntapi/sharednotes (POST = step 1, GET ?revision&userid = step 2) is served on
 * the wall stand-in's HTTP port. A note is kept as the client's JSON object; each change takes the next
 * revision (per user for private notes, one counter for shared notes) and a sync answers every note
 * newer than the client's revision. Changes push cmd 139 to the owner's other sessions and the users a
 * note is shared with. Called under the server's lock (the HTTP handler takes it).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.MessengerServer.User;

final class Notes {
    /** Fields the server keeps itself; every other field of a note is stored as the client sent it. */
    static final Set<String> OWN = Set.of("MessageID", "UserID", "Revision", "IsDeleted", "IsStar", "NotesUserList", "LastModifiedBy");

    static final class Note {
        String id, owner, by;              // owner: the private note's user, or the shared note's creator
        Map<String, Object> json = new LinkedHashMap<>();
        int revision; boolean deleted, star;
        final Map<String, Member> users = new LinkedHashMap<>(); // shared notes: user id -> member
    }

    static final class Member { String role = "R"; boolean active = true, star; long id; }

    final MessengerServer srv;
    final Map<String, Map<String, Note>> mine = new HashMap<>();   // user id -> message id -> private note
    final Map<String, Integer> revisions = new HashMap<>();        // user id -> private revision
    final Map<String, Note> shared = new LinkedHashMap<>();        // message id -> shared note
    int sharedRevision;
    long nextMember = 1;

    Notes(MessengerServer srv) { this.srv = srv; }

    // ---- XMPP ---------------------------------------------------------------------------------
    /** cmd 109 / 110, steps 1-3: apply the notes sent, answer everything newer than the client's revision. */
    void sync(Session s, Xml m) {
        boolean isShared = "110".equals(m.a("cmd"));
        Map<String, Object> req = obj(m.childText("body"));
        Set<String> touched = new LinkedHashSet<>();
        Object list = req.get("notes");
        if (list instanceof List) for (Object o : (List<?>) list) if (o instanceof Map) apply(s.user.id, cast(o), isShared, touched);
        String answer = answer(s.user.id, (int) num(req.get("revision")), isShared);
        s.send(Commands.reply(srv, m, m.a("cmd")).attr("step", m.a("step")).attr("rsid", m.a("rsid"))
                .add(new Xml("body").attr("xml:lang", "privalia").text(answer)));
        if (!touched.isEmpty()) Pushes.push(srv, s, touched, "139", m.a("rsid"));
    }

    /** cmd 145 (id = note id, [sharenote="1"], body "1"/"0"): my star on a note. */
    void star(Session s, Xml m) {
        String me = s.user.id;
        boolean on = "1".equals(m.childText("body")) || "true".equalsIgnoreCase(m.childText("body"));
        Note n = "1".equals(m.a("sharenote")) ? shared.get(m.a("id")) : mine.getOrDefault(me, Map.of()).get(m.a("id"));
        Member my = n == null ? null : n.users.get(me);
        boolean ok = n != null && (!"1".equals(m.a("sharenote")) || my != null);
        if (ok) {
            if (my != null) my.star = on; else n.star = on;
            n.revision = my != null ? ++sharedRevision : next(me);
            Pushes.push(srv, s, Set.of(me), "139", m.a("rsid"));
        }
        s.send(Commands.reply(srv, m, "145").attr("success", ok ? "1" : "0").addText("body", ok ? (on ? "1" : "0") : "Note not found"));
    }

    int next(String user) { int r = revisions.getOrDefault(user, 0) + 1; revisions.put(user, r); return r; }

    /** One note from a client: a private note of mine, or a shared note I may change. */
    void apply(String me, Map<String, Object> in, boolean isShared, Set<String> touched) {
        String id = str(in.get("MessageID"));
        if (id.isEmpty()) return;
        boolean delete = bool(in.get("IsDeleted"));
        Note n = isShared ? shared.get(id) : mine.computeIfAbsent(me, k -> new LinkedHashMap<>()).get(id);
        if (n == null) {
            if (delete) return;
            n = new Note();
            n.id = id; n.owner = me;
            if (isShared) shared.put(id, n); else mine.get(me).put(id, n);
        }
        Member my = n.users.get(me);
        if (isShared && my == null && !n.users.isEmpty()) return;                 // not shared with me
        if (isShared && my != null && (!my.active || "R".equalsIgnoreCase(my.role))) return; // read only
        touched.add(me);
        touched.addAll(n.users.keySet());
        if (delete && isShared && my != null && !"O".equalsIgnoreCase(my.role)) my.active = false; // a user leaves the note
        else if (delete) n.deleted = true;
        else {
            for (Map.Entry<String, Object> e : in.entrySet()) if (!OWN.contains(e.getKey())) n.json.put(e.getKey(), e.getValue());
            if (str(n.json.get("LastModifiedDate")).isEmpty()) n.json.put("LastModifiedDate", MessengerServer.fmt(System.currentTimeMillis()));
            if (!isShared) n.star = bool(in.get("IsStar"));
            n.by = me;
        }
        if (isShared && !delete && (my == null || "O".equalsIgnoreCase(my.role)) && in.get("NotesUserList") instanceof List) {
            Set<String> listed = new LinkedHashSet<>();
            for (Object o : (List<?>) in.get("NotesUserList")) {
                Map<String, Object> u = cast(o);
                User user = srv.users.get(str(u.get("UserID")));
                if (user == null) continue;
                Member mb = n.users.computeIfAbsent(user.id, k -> { Member x = new Member(); x.id = nextMember++; return x; });
                mb.role = str(u.get("Role")).isEmpty() ? mb.role : str(u.get("Role"));
                mb.active = !u.containsKey("IsActive") || bool(u.get("IsActive"));
                if (mb.active) listed.add(user.id);
            }
            for (Map.Entry<String, Member> e : n.users.entrySet()) if (!listed.contains(e.getKey()) && !e.getKey().equals(n.owner)) e.getValue().active = false;
            touched.addAll(n.users.keySet());
        }
        if (isShared) {
            Member owner = n.users.computeIfAbsent(n.owner, k -> { Member x = new Member(); x.id = nextMember++; return x; });
            if (n.owner.equals(me)) { owner.role = "O"; owner.active = true; }
            n.revision = ++sharedRevision;
        } else n.revision = next(me);
    }

    /** The sync answer: {"Revision", "Notes":[...], "DeletedNotes":[ids]} with every change after revision since. */
    String answer(String me, int since, boolean isShared) {
        List<Object> notes = new ArrayList<>(), gone = new ArrayList<>();
        Iterable<Note> all = isShared ? shared.values() : mine.getOrDefault(me, Map.of()).values();
        for (Note n : all) {
            if (n.revision <= since) continue;
            Member my = n.users.get(me);
            if (isShared && my == null) continue;
            if (n.deleted || (isShared && !my.active)) { gone.add(n.id); continue; }
            notes.add(json(n, me, isShared));
        }
        int rev = isShared ? sharedRevision : revisions.getOrDefault(me, 0);
        return WallServer.Json.write(WallServer.map("Revision", (long) rev, "Notes", notes, "DeletedNotes", gone));
    }

    Map<String, Object> json(Note n, String me, boolean isShared) {
        Map<String, Object> j = new LinkedHashMap<>(n.json);
        Member my = n.users.get(me);
        j.put("MessageID", n.id);
        j.put("UserID", isShared ? 0L : uid(n.owner));            // the client keeps shared notes under user id 0
        j.put("LastModifiedBy", uid(n.by == null ? n.owner : n.by));
        j.put("Revision", (long) n.revision);
        j.put("IsDeleted", false);
        j.put("IsStar", my != null ? my.star : n.star);
        if (isShared) {
            List<Object> users = new ArrayList<>();
            for (Map.Entry<String, Member> e : n.users.entrySet()) {
                User u = srv.users.get(e.getKey());
                Member mb = e.getValue();
                users.add(WallServer.map("UserID", uid(e.getKey()), "MessageID", n.id, "Role", mb.role, "IsActive", mb.active,
                        "NoteUserID", mb.id, "IsStar", mb.star, "UserDisplayName", u == null ? e.getKey() : u.name));
            }
            j.put("NotesUserList", users);
        }
        return j;
    }

    // ---- web API (old servers): /ntapi/notes, /ntapi/sharednotes --------------------------------
    static void http(HttpExchange ex) throws IOException {
        MessengerServer srv = MessengerServer.instance;
        String path = ex.getRequestURI().getPath();
        boolean isShared = path.endsWith("/sharednotes");
        int code = 200;
        String reply;
        if (srv == null || !(isShared || path.endsWith("/notes"))) { code = 404; reply = "{\"message\":\"Not found\"}"; }
        else synchronized (srv) {
            Map<String, Object> req;
            if ("POST".equals(ex.getRequestMethod())) req = obj(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            else {
                req = new HashMap<>();
                String q = ex.getRequestURI().getRawQuery();
                for (String kv : q == null ? new String[0] : q.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) req.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            User u = srv.users.get(str(req.get("userid")));
            if (u == null) { code = 401; reply = "{\"message\":\"Unknown user\"}"; }
            else {
                Notes n = srv.notes;
                Set<String> touched = new LinkedHashSet<>();
                if (req.get("notes") instanceof List) for (Object o : (List<?>) req.get("notes")) if (o instanceof Map) n.apply(u.id, cast(o), isShared, touched);
                reply = n.answer(u.id, (int) num(req.get("revision")), isShared);
                if (!touched.isEmpty()) Pushes.push(srv, null, touched, "139", null);
            }
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // ---- JSON helpers (shared by Tasks and Drive) ---------------------------------------------
    static Map<String, Object> obj(String text) {
        try { return WallServer.Json.object(text == null || text.trim().isEmpty() ? "{}" : text); }
        catch (RuntimeException e) { return new LinkedHashMap<>(); }
    }

    static List<Object> arr(String text) {
        Object o = obj("{\"v\":" + (text == null || text.trim().isEmpty() ? "[]" : text) + "}").get("v");
        return o instanceof List ? cast(o) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) { return (T) o; }

    static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }

    static long num(Object o) {
        try { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o).trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    static boolean bool(Object o) { return o instanceof Boolean ? (Boolean) o : "1".equals(str(o)) || "true".equalsIgnoreCase(str(o)); }

    /** A user id as the client reads it: a JSON number when it is one. */
    static Object uid(String id) { return id != null && id.matches("-?\\d{1,18}") ? (Object) Long.parseLong(id) : id; }
}
