/*
 * Stand-in for the wall server of the "Output Wall" plug-in (which cannot be had): the JSON-over-HTTP
 * API that backend/OutputWallHandler talks to (/api/v1/wall/..., headers Authorization-ot and
 * wall_type), the web API's wall user list (/wapi/wall/get_details) and the uploaded files. Its users
 * and the access tokens it accepts are those of the stand-in messenger server (MessengerServer), which
 * starts it and offers it in its cmd 87 plug-in list. Posts, comments, likes, acknowledgements, poll
 * votes and files live in memory; every reply is computed from that state. Plain java.* only.
 *
 * Tests: WallServer.start(0) returns the bound port (0 = any free port), WallServer.stop() ends it.
 * Run alone: java -cp OUT standin.server.WallServer [port]   (starts the messenger stand-in with it)
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class WallServer {
    static final String API = "/api/v1/wall/";
    /** Posts per page of the feed and of one user's posts; comments per post and per page. */
    static final int PAGE = 10, COMMENTS = 5;

    static final class Post {
        long id, date;                       // date in seconds
        String by, type, subject, message, content, input;
        final Set<String> liked = new LinkedHashSet<>(), acked = new LinkedHashSet<>();
        final Map<String, List<String>> votes = new LinkedHashMap<>(); // user id -> answer ids
        final List<FileRec> files = new ArrayList<>();
    }

    static final class Comment {
        long id, post, date;
        String by, message;
        final Set<String> liked = new LinkedHashSet<>();
    }

    static final class FileRec {
        String name, type, path = "", key = "";
        byte[] data;
    }

    static volatile WallServer instance;
    private final HttpServer http;
    private final MessengerServer messenger;
    final Map<String, String> tokens = new HashMap<>();         // wall token -> user id
    final TreeMap<Long, Post> posts = new TreeMap<>();
    final TreeMap<Long, Comment> comments = new TreeMap<>();
    final Map<String, FileRec> uploads = new HashMap<>();       // tmp_key -> upload not yet in a post
    final Map<String, FileRec> files = new HashMap<>();         // file_path and encrypt_key -> file
    long nextPost = 1, nextComment = 1;

    private WallServer(HttpServer http, MessengerServer messenger) {
        this.http = http;
        this.messenger = messenger;
    }

    // ---- start / stop -------------------------------------------------------------------------
    public static void main(String[] args) throws IOException {
        if (args.length > 0) System.setProperty("standin.wall.port", args[0]);
        MessengerServer.main(new String[0]);
    }

    /** Starts the shared instance for the running messenger stand-in; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        HttpServer http = HttpServer.create(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("standin.bind", "0.0.0.0")), port), 50);
        WallServer w = new WallServer(http, MessengerServer.instance);
        http.createContext("/", w::handle);
        http.createContext("/ntapi/", Notes::http); // the messenger's notes web API shares this port (sign-in field 45)
        http.start();
        instance = w;
        return http.getAddress().getPort();
    }

    public static synchronized void stop() {
        WallServer w = instance;
        instance = null;
        if (w != null) w.http.stop(0);
    }

    public static int port() { WallServer w = instance; return w == null ? -1 : w.http.getAddress().getPort(); }

    // ---- HTTP ---------------------------------------------------------------------------------
    static final class Reply extends Exception {
        final int code;
        Reply(int code, String message) { super(message); this.code = code; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            int api = path.indexOf(API);
            int upload = path.indexOf("/uploads/1/wall/");
            if (path.endsWith("/wapi/wall/get_details")) {
                user(ex);
                send(ex, 200, Json.write(map("users", users(ex))));
            } else if (path.contains("/wapi/wall/avatar/")) {
                MessengerServer.User u = messengerUser(path.substring(path.lastIndexOf('/') + 1));
                if (u == null || u.avatar == null) throw new Reply(404, "No picture");
                sendBytes(ex, u.avatar, "image/png", null);
            } else if (upload >= 0) {
                // /uploads/1/wall/<size>/<file_path>: the stored file, whatever size is asked
                String rest = path.substring(upload + "/uploads/1/wall/".length());
                FileRec f = files.get(rest.substring(rest.indexOf('/') + 1));
                if (f == null) throw new Reply(404, "No such file");
                sendBytes(ex, f.data, contentType(f.type), null);
            } else if (api >= 0) {
                api(ex, path.substring(api + API.length()));
            } else {
                throw new Reply(404, "Not found");
            }
        } catch (Reply r) {
            send(ex, r.code, Json.write(map("message", r.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 400, Json.write(map("message", "Bad request: " + e.getMessage())));
        }
    }

    private void api(HttpExchange ex, String call) throws IOException, Reply {
        String[] p = call.split("/");
        String method = ex.getRequestMethod();
        if (call.startsWith("download/")) {                       // a post file, by its key
            FileRec f = files.get(p[1]);
            if (f == null) throw new Reply(404, "No such file");
            sendBytes(ex, f.data, contentType(f.type), f.name + "." + f.type);
            return;
        }
        if (call.equals("token")) {
            Map<String, Object> body = jsonBody(ex);
            send(ex, 200, Json.write(map("data", token(str(body.get("auth_token"))))));
            return;
        }
        String me = user(ex);
        if (method.equals("GET")) {
            Object data;
            if (call.startsWith("list/all")) data = feed(me, p.length > 2 ? Integer.parseInt(p[2]) : 0);
            else if (p[0].equals("user") && p.length > 1) data = userPosts(me, p[1], p.length > 2 ? Long.parseLong(p[2]) : 0);
            else if (p[0].equals("comments") && p.length > 1) data = olderComments(me, post(Long.parseLong(p[1])), p.length > 2 ? Long.parseLong(p[2]) : 0);
            else throw new Reply(404, "Not found");
            send(ex, 200, Json.write(map("data", data)));
            return;
        }
        if (call.equals("attachment")) {
            FileRec f = multipartFile(ex, "posts_attachment");
            String key = MessengerServer.hex(random(8));
            uploads.put(key, f);
            send(ex, 200, Json.write(Arrays.asList(map("status", "success"),
                    map("file_type", f.type, "file_size", f.data.length), map("file_name", key))));
            return;
        }
        Map<String, Object> body = jsonBody(ex);
        Object data;
        switch (call) {
            case "post_save": data = savePost(me, body); break;
            case "comment_save": data = saveComment(me, body); break;
            case "like": case "unlike": data = like(me, post(num(body.get("post_id"))), call.equals("like")); break;
            case "acknowledge": data = acknowledge(me, post(num(body.get("post_id")))); break;
            case "poll_vote": data = vote(me, post(num(body.get("post_id"))), body); break;
            case "delete": data = deletePost(me, post(num(body.get("post_id")))); break;
            case "comment_like": case "comment_unlike": data = likeComment(me, comment(num(body.get("comment_id"))), call.equals("comment_like")); break;
            case "comment_delete": data = deleteComment(me, comment(num(body.get("comment_id")))); break;
            default: throw new Reply(404, "Not found");
        }
        send(ex, 200, Json.write(map("data", data)));
    }

    // ---- users and tokens ---------------------------------------------------------------------
    private MessengerServer.User messengerUser(String id) {
        if (messenger == null) return null;
        synchronized (messenger) { return messenger.users.get(id); }
    }

    /** The messenger's access token of a user buys a wall token for that user. */
    private Map<String, Object> token(String accessToken) throws Reply {
        String uid = null;
        if (messenger != null) synchronized (messenger) { uid = messenger.tokens.get(accessToken); }
        MessengerServer.User u = uid == null ? null : messengerUser(uid);
        if (u == null) throw new Reply(401, "Invalid token");
        String token = MessengerServer.hex(random(16));
        tokens.put(token, u.id);
        return map("auth_token", token, "user_role", u.role, "user_id", u.id);
    }

    /** The user of the request's Authorization-ot token. */
    private String user(HttpExchange ex) throws Reply {
        String uid = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization-ot")));
        if (uid == null || messengerUser(uid) == null) throw new Reply(401, "Unauthorized");
        return uid;
    }

    private String role(String uid) { MessengerServer.User u = messengerUser(uid); return u == null ? "" : u.role; }

    private String name(String uid) { MessengerServer.User u = messengerUser(uid); return u == null ? uid : u.name; }

    private List<Object> users(HttpExchange ex) {
        List<Object> list = new ArrayList<>();
        List<MessengerServer.User> all;
        synchronized (messenger) { all = new ArrayList<>(messenger.users.values()); }
        String host = ex.getRequestHeaders().getFirst("Host");
        for (int i = 0; i < all.size(); i++) {
            MessengerServer.User u = all.get(i);
            list.add(map("user_id", u.id, "group_name", u.dept, "uid", String.valueOf(i + 1), "email", u.email,
                    "first_name", u.name, "user_image", u.avatar == null ? "" : "http://" + host + "/wapi/wall/avatar/" + u.id,
                    "user_role", u.role));
        }
        return list;
    }

    // ---- reading --------------------------------------------------------------------------------
    private Post post(long id) throws Reply {
        Post p = posts.get(id);
        if (p == null) throw new Reply(404, "Post not found");
        return p;
    }

    private Comment comment(long id) throws Reply {
        Comment c = comments.get(id);
        if (c == null) throw new Reply(404, "Comment not found");
        return c;
    }

    /** Page level of the whole wall, newest first; an empty page is an empty array (no more pages). */
    private Object feed(String me, int level) {
        List<Post> all = new ArrayList<>(posts.descendingMap().values());
        int from = Math.min(level * PAGE, all.size());
        return page(me, all.subList(from, Math.min(from + PAGE, all.size())));
    }

    /** A user's posts older than the post before (0: the newest), one page. */
    private Object userPosts(String me, String uid, long before) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.descendingMap().values())
            if (p.by.equals(uid) && (before == 0 || p.id < before) && list.size() < PAGE) list.add(p);
        return page(me, list);
    }

    private Object page(String me, List<Post> list) {
        if (list.isEmpty()) return new ArrayList<>();
        List<Object> json = new ArrayList<>(), atts = new ArrayList<>(), comms = new ArrayList<>();
        for (Post p : list) {
            json.add(postJson(me, p));
            for (FileRec f : p.files) atts.add(fileJson(p, f));
            comms.addAll(commentsJson(me, p, 0));
        }
        return map("posts", json, "posts_attachments", atts, "comments", comms);
    }

    /** The comments of a post before the comment before (0: the latest). */
    private Object olderComments(String me, Post p, long before) {
        return map("comments", commentsJson(me, p, before));
    }

    private List<Object> commentsJson(String me, Post p, long before) {
        List<Comment> of = new ArrayList<>();
        for (Comment c : comments.values()) if (c.post == p.id) of.add(c);
        List<Object> list = new ArrayList<>();
        int count = 0;
        for (int i = of.size() - 1; i >= 0 && count < COMMENTS; i--) {
            Comment c = of.get(i);
            if (before != 0 && c.id >= before) continue;
            list.add(0, map("attachments", "", "comment_id", c.id, "comment_number", i + 1, "created_by", c.by,
                    "created_date", c.date, "is_liked", c.liked.contains(me) ? 1 : 0, "like_count", c.liked.size(),
                    "liked", String.join(",", c.liked), "message", c.message, "module_id", c.post, "module_type", "O",
                    "reply_count", 0));
            count++;
        }
        return list;
    }

    private int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) if (c.post == p.id) n++;
        return n;
    }

    private Map<String, Object> postJson(String me, Post p) {
        String input = p.input;
        if (p.type.equals("P")) {       // the votes: userid#answerid,...
            List<String> votes = new ArrayList<>();
            for (Map.Entry<String, List<String>> v : p.votes.entrySet()) for (String a : v.getValue()) votes.add(v.getKey() + "#" + a);
            input = String.join(",", votes);
        }
        List<Object> awarded = new ArrayList<>();
        if (p.type.equals("W")) for (String uid : p.input.split(",")) if (!uid.isEmpty()) awarded.add(uid + ":" + name(uid));
        return map("post_id", p.id, "post_by", p.by, "post_type", p.type, "post_subject", p.subject,
                "post_message", p.message, "post_content", p.content, "post_input", input, "post_date", p.date,
                "comments_count", commentCount(p), "like_count", p.liked.size(), "is_liked", p.liked.contains(me) ? 1 : 0,
                "liked", String.join(",", p.liked), "is_voted", p.votes.containsKey(me) ? 1 : 0,
                "award_username", Json.write(awarded), "ack_count", p.acked.size(),
                "is_acknowledge", p.acked.contains(me) ? 1 : 0, "ack", String.join(",", p.acked));
    }

    private static Map<String, Object> fileJson(Post p, FileRec f) {
        return map("file_name", f.name, "file_type", f.type, "file_size", f.data.length, "file_path", f.path,
                "encrypt_key", f.key, "module_id", p.id);
    }

    // ---- writing --------------------------------------------------------------------------------
    private Object savePost(String me, Map<String, Object> b) throws Reply {
        Post p = new Post();
        p.by = me;
        p.type = str(b.get("post_type"));
        p.subject = str(b.get("post_subject"));
        p.message = str(b.get("post_message"));
        p.content = str(b.get("post_content"));
        p.input = str(b.get("post_input"));
        if (p.message.trim().isEmpty()) throw new Reply(400, "Message is empty");
        switch (p.type) {
            case "M": break;
            case "A":
                if (!role(me).equals("A")) throw new Reply(403, "Only an administrator can post an announcement");
                break;
            case "P": {
                Map<String, Object> c = Json.object(p.content);
                if (((List<?>) c.get("answers")).size() < 2) throw new Reply(400, "A poll needs two answers");
                break;
            }
            case "W":
                for (String uid : p.input.split(","))
                    if (messengerUser(uid) == null) throw new Reply(400, "Unknown recipient " + uid);
                break;
            default: throw new Reply(400, "Unknown post type " + p.type);
        }
        List<FileRec> attached = new ArrayList<>();
        Object list = b.get("attachments");
        if (list instanceof List) for (Object o : (List<?>) list) {
            Map<?, ?> a = (Map<?, ?>) o;
            FileRec f = uploads.get(str(a.get("tmp_key")));
            if (f == null) throw new Reply(400, "Unknown upload " + a.get("tmp_key"));
            if (a.get("file_name") != null) f.name = str(a.get("file_name"));
            attached.add(f);
        }
        p.id = nextPost++;
        p.date = System.currentTimeMillis() / 1000;
        List<Object> atts = new ArrayList<>();
        for (FileRec f : attached) {
            uploads.values().remove(f);
            f.key = MessengerServer.hex(random(12));
            f.path = p.id + "_" + MessengerServer.hex(random(4)) + "." + f.type;
            files.put(f.key, f);
            files.put(f.path, f);
            p.files.add(f);
            atts.add(fileJson(p, f));
        }
        posts.put(p.id, p);
        return map("post", postJson(me, p), "posts_attachments", atts);
    }

    private Object saveComment(String me, Map<String, Object> b) throws Reply {
        Post p = post(num(b.get("module_id")));
        String message = str(b.get("message"));
        if (message.trim().isEmpty()) throw new Reply(400, "Comment is empty");
        Comment c = new Comment();
        c.id = nextComment++;
        c.post = p.id;
        c.by = me;
        c.message = message;
        c.date = System.currentTimeMillis() / 1000;
        comments.put(c.id, c);
        return map("comment_id", c.id, "module_id", p.id, "comments_count", commentCount(p));
    }

    private Object like(String me, Post p, boolean like) {
        if (like) p.liked.add(me); else p.liked.remove(me);
        return map("post_id", p.id, "like_count", p.liked.size(), "liked", String.join(",", p.liked));
    }

    private Object acknowledge(String me, Post p) throws Reply {
        if (!p.type.equals("A")) throw new Reply(400, "Not an announcement");
        p.acked.add(me);
        return map("post_id", p.id, "ack_count", p.acked.size(), "ack", String.join(",", p.acked));
    }

    /** answer_post_<id>: one answer id, or a list of them for a multiple-choice poll. */
    private Object vote(String me, Post p, Map<String, Object> b) throws Reply {
        if (!p.type.equals("P")) throw new Reply(400, "Not a poll");
        if (p.votes.containsKey(me)) throw new Reply(400, "Already voted");
        Map<String, Object> content = Json.object(p.content);
        Set<String> ids = new LinkedHashSet<>();
        for (Object a : (List<?>) content.get("answers")) ids.add(str(((Map<?, ?>) a).get("id")));
        Object given = b.get("answer_post_" + p.id);
        List<String> chosen = new ArrayList<>();
        if (given instanceof List) for (Object o : (List<?>) given) chosen.add(str(o));
        else if (given != null) chosen.add(str(given));
        Object multiple = content.get("multiple_choice");
        boolean many = multiple instanceof Boolean ? (Boolean) multiple : !"0".equals(str(multiple));
        if (chosen.isEmpty()) throw new Reply(400, "No answer chosen");
        if (chosen.size() > 1 && !many) throw new Reply(400, "Only one answer may be chosen");
        for (String a : chosen) if (!ids.contains(a)) throw new Reply(400, "Unknown answer " + a);
        p.votes.put(me, new ArrayList<>(new LinkedHashSet<>(chosen)));
        Map<String, Object> post = postJson(me, p);
        return map("post_id", p.id, "post_input", post.get("post_input"), "is_voted", 1);
    }

    /** The author, or anyone whose role is not U. */
    private boolean mayDelete(String me, String author) {
        String role = role(me);
        return me.equals(author) || !(role.isEmpty() || role.equals("U"));
    }

    private Object deletePost(String me, Post p) throws Reply {
        if (!mayDelete(me, p.by)) throw new Reply(403, "You cannot delete this post");
        posts.remove(p.id);
        comments.values().removeIf(c -> c.post == p.id);
        for (FileRec f : p.files) { files.remove(f.key); files.remove(f.path); }
        return map("post_id", p.id);
    }

    private Object likeComment(String me, Comment c, boolean like) {
        if (like) c.liked.add(me); else c.liked.remove(me);
        return map("comment_id", c.id, "like_count", c.liked.size(), "liked", String.join(",", c.liked));
    }

    private Object deleteComment(String me, Comment c) throws Reply {
        if (!mayDelete(me, c.by)) throw new Reply(403, "You cannot delete this comment");
        comments.remove(c.id);
        return map("comment_id", c.id);
    }

    // ---- helpers --------------------------------------------------------------------------------
    private static final SecureRandom RND = new SecureRandom();

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static long num(Object o) throws Reply {
        try { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o).trim()); }
        catch (NumberFormatException e) { throw new Reply(400, "Bad number " + o); }
    }

    private static String contentType(String type) {
        switch (type.toLowerCase()) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static Map<String, Object> jsonBody(HttpExchange ex) throws IOException, Reply {
        String text = new String(read(ex), StandardCharsets.UTF_8);
        try {
            return Json.object(text.isEmpty() ? "{}" : text);
        } catch (RuntimeException e) {
            throw new Reply(400, "The body is not a JSON object");
        }
    }

    /** The file sent in the multipart part of this name. */
    private static FileRec multipartFile(HttpExchange ex, String part) throws IOException, Reply {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new Reply(400, "Not a multipart body");
        byte[] body = read(ex);
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int fn = headers.indexOf("filename=\"");
            if (headers.contains("name=\"" + part + "\"") && fn >= 0) {
                FileRec f = new FileRec();
                String file = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                int dot = file.lastIndexOf('.');
                f.name = dot > 0 ? file.substring(0, dot) : file;
                f.type = dot > 0 ? file.substring(dot + 1).toLowerCase() : "";
                f.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);   // less the CRLF before the boundary
                return f;
            }
            start = next;
        }
        throw new Reply(400, "No file in part " + part);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static void sendBytes(HttpExchange ex, byte[] data, String type, String downloadName) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (downloadName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    /** JSON text to maps, lists, strings, numbers (Long or Double), booleans and null, and back. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object o = new Json(text).value();
            if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
            return (Map<String, Object>) o;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') { i++; return m; }
                while (true) {
                    String key = (String) value();
                    if (next() != ':') throw new IllegalArgumentException("':' expected at " + i);
                    i++;
                    m.put(key, value());
                    if (next() == ',') { i++; continue; }
                    if (next() == '}') { i++; return m; }
                    throw new IllegalArgumentException("',' or '}' expected at " + i);
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (next() == ',') { i++; continue; }
                    if (next() == ']') { i++; return l; }
                    throw new IllegalArgumentException("',' or ']' expected at " + i);
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { sb.append(ch); continue; }
                    ch = s.charAt(++i);
                    switch (ch) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    sb.append(sb.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                return sb.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object x : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(write(x));
                return sb.append(']').toString();
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
