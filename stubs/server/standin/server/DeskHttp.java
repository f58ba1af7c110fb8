/*
 * Stand-in for the HTTP side of the help-desk server (proprietary, cannot be had); part of DeskServer,
 * whose state it serves. Paths (the desk plug-in entry hands the app the base URL and the upload paths):
 *   POST /upload/reply/<message id>   multipart part "attachments", header accesstoken: a file of the
 *        caller's unsent mail reply; answers the JSON array of that reply's attachments [{"file","size"}..]
 *   POST /upload/chat/<ticket id>     the same for a chat reply (PRY) to come; answers [{"file","size"}]
 *   GET  /attachments/<entity id>/<MM-YYYY>/<file>   a stored file
 *   GET  /photos/<operator id>.png    an operator's picture (the messenger stand-in's avatar)
 * and the outside world, with JSON bodies:
 *   POST /standin/mail  {email, name, subject, content[, ticket (code)][, department]}   a contact's mail
 *   POST /standin/chat  {the same}   a web visitor's chat line (the visitor counts as online)
 *   POST /standin/visitor {ticket, online: bool | typing: text}   a visitor comes, goes or types
 *   GET  /standin/ticket?ticket=<code>   the ticket and its messages as its contact sees them
 *   POST /standin/alert {user (operator id or contact e-mail, "" = all), message[, logoff: true]}
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

final class DeskHttp {
    private final DeskServer desk;
    private final HttpServer http;

    DeskHttp(DeskServer desk, InetAddress bind, int port) throws IOException {
        this.desk = desk;
        http = HttpServer.create(new InetSocketAddress(bind, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "desk-http"); t.setDaemon(true); return t; }));
        http.start();
    }

    int port() { return http.getAddress().getPort(); }
    void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        boolean post = ex.getRequestMethod().equals("POST");
        try {
            if (post && path.startsWith(DeskServer.EMAIL_UPLOAD)) upload(ex, path.substring(DeskServer.EMAIL_UPLOAD.length()), false);
            else if (post && path.startsWith(DeskServer.CHAT_UPLOAD)) upload(ex, path.substring(DeskServer.CHAT_UPLOAD.length()), true);
            else if (path.startsWith(DeskServer.ATTACHMENTS)) {
                byte[] data;
                synchronized (desk) { data = desk.files.get(path.substring(DeskServer.ATTACHMENTS.length())); }
                if (data == null) throw new WallServer.Reply(404, "No such file");
                send(ex, 200, data, type(path));
            } else if (path.startsWith(DeskServer.PHOTOS)) {
                String id = path.substring(DeskServer.PHOTOS.length()).replaceFirst("\\.png$", "");
                MessengerServer ms = MessengerServer.instance;
                byte[] data = null;
                if (ms != null) synchronized (ms) { MessengerServer.User u = ms.users.get(id); data = u == null ? null : u.avatar; }
                if (data == null) throw new WallServer.Reply(404, "No picture");
                send(ex, 200, data, data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg" : "image/png");
            } else if (path.equals("/standin/ticket")) {
                String code = "";
                for (String kv : query == null ? new String[0] : query.split("&"))
                    if (kv.startsWith("ticket=")) code = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
                json(ex, desk.ticketView(DeskServer.m("ticket", code)));
            } else if (post && path.startsWith("/standin/")) {
                Map<String, Object> body = WallServer.Json.object(new String(read(ex), StandardCharsets.UTF_8));
                switch (path) {
                    case "/standin/mail": json(ex, desk.incoming("E", body)); break;
                    case "/standin/chat": json(ex, desk.incoming("C", body)); break;
                    case "/standin/visitor": json(ex, desk.visitorEvent(body)); break;
                    case "/standin/alert": json(ex, desk.alert(body)); break;
                    default: throw new WallServer.Reply(404, "Not found");
                }
            } else {
                throw new WallServer.Reply(404, "Not found");
            }
        } catch (WallServer.Reply r) {
            send(ex, r.code, WallServer.Json.write(DeskServer.m("error", r.getMessage())).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (DeskServer.Fail | RuntimeException e) {
            send(ex, 400, WallServer.Json.write(DeskServer.m("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    /** A file of the caller's unsent mail reply (by message id) or for a chat reply (by ticket id). */
    private void upload(HttpExchange ex, String id, boolean chat) throws IOException, WallServer.Reply {
        String access = ex.getRequestHeaders().getFirst("accesstoken");
        Object[] file = multipart(ex, "attachments");
        byte[] data = (byte[]) file[1];
        String result;
        synchronized (desk) {
            DeskServer.Conn c = access == null ? null : desk.byAccess(access);
            if (c == null) throw new WallServer.Reply(401, "Not signed in");
            if (chat) {
                DeskServer.Ticket t = desk.tickets.get(id);
                if (t == null || c.op == null) throw new WallServer.Reply(404, "No such ticket");
                result = WallServer.Json.write(List.of(DeskServer.m("file", desk.store((String) file[0], data, System.currentTimeMillis()), "size", data.length)));
            } else {
                DeskServer.Msg x = desk.messages.get(id);
                if (x == null || !x.from.equals(c.me()) || x.sent) throw new WallServer.Reply(404, "No unsent reply of yours with this id");
                x.att.add(DeskServer.m("file", desk.store((String) file[0], data, x.time), "size", data.length));
                result = WallServer.Json.write(x.att);
            }
        }
        send(ex, 200, result.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** {file name, bytes} of the first file in the multipart part of this name. */
    private static Object[] multipart(HttpExchange ex, String part) throws IOException, WallServer.Reply {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new WallServer.Reply(400, "Not a multipart body");
        byte[] body = read(ex);
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = find(body, boundary, 0), next; start >= 0; start = next) {
            int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            next = find(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int fn = headers.indexOf("filename=\"");
            if (headers.contains("name=\"" + part + "\"") && fn >= 0)
                return new Object[]{headers.substring(fn + 10, headers.indexOf('"', fn + 10)), Arrays.copyOfRange(body, headersEnd + 4, next - 2)};
        }
        throw new WallServer.Reply(400, "No file in part " + part);
    }

    private static int find(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return in.readAllBytes(); }
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".gif") ? "image/gif"
                : p.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, WallServer.Json.write(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
