/*
 * Stand-in for the proprietary messenger server (which cannot be had): one client connection -- the
 * stream, sign-in, the forgot-password exchange, and the in-band file streams of stubs/smack/WIRE.md.
 * Every stanza is handled under the server's lock; output goes through a per-session writer thread.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

final class Session implements Runnable {
    static final String SI = "http://jabber.org/protocol/si", IBB = "http://jabber.org/protocol/ibb";
    static final String END = "\u0000end";
    static final int CHUNK = 16 * 1024;

    final MessengerServer srv;
    final Socket sock;
    private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    // set under the server lock
    MessengerServer.User user;
    String jid, deviceId, mode;
    volatile boolean ready;
    boolean available, rosterLoaded, flushed;
    long presenceTime;
    final Map<String, Upload> uploads = new HashMap<>();   // by stream id
    final Map<String, Offer> offers = new HashMap<>();     // by iq id

    static final class Upload {
        String sid, name, to; long size;
        Map<String, String> flags = new LinkedHashMap<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    static final class Offer { String sid; byte[] data; Runnable onAccept; }

    Session(MessengerServer srv, Socket sock) { this.srv = srv; this.sock = sock; }

    void send(Xml x) { send(x.toString()); }
    void send(String raw) { if (!closed) out.add(raw); }

    void close() {
        ready = false;
        if (closed) return;
        out.add("</stream:stream>");
        out.add(END);
        closed = true;
    }

    @Override public void run() {
        Thread w = new Thread(this::writeLoop, "standin-writer");
        w.setDaemon(true);
        w.start();
        try {
            Xml.StanzaReader in = new Xml.StanzaReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            Xml head = in.next();
            if (head == null) return;
            send("<?xml version='1.0'?><stream:stream from=\"" + Xml.esc(srv.domain) + "\" id=\"" + srv.randomHex(4)
                    + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\"><stream:features/>");
            Xml x;
            while (!closed && (x = in.next()) != null) {
                try { handle(x); }
                catch (RuntimeException e) { System.err.println("stanza failed: " + x + "\n  " + e); e.printStackTrace(); }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            synchronized (srv) { srv.sessionClosed(this); ready = false; }
            close();
        }
    }

    private void writeLoop() {
        try (Socket s = sock; OutputStream os = s.getOutputStream()) {
            while (true) {
                String x = out.take();
                if (x == END) break;
                os.write(x.getBytes(StandardCharsets.UTF_8));
                if (out.isEmpty()) os.flush();
            }
            os.flush();
        } catch (IOException | InterruptedException e) {
            // peer gone
        } finally {
            closed = true;
        }
    }

    private void handle(Xml x) {
        String n = Xml.local(x.name);
        if (n.equals("auth")) { auth(x); return; }
        if (n.equals("forgotpassw")) { forgot(x); return; }
        if (!ready) { // nothing but sign-in before authentication
            if (!n.equals("presence")) send(MessengerServer.error(x, "401", "not-authorized", "Not signed in"));
            return;
        }
        synchronized (srv) {
            switch (n) {
                case "message": srv.onMessage(this, x); break;
                case "presence": srv.onPresence(this, x); break;
                case "iq": srv.onIq(this, x); break;
                case "data": data(x); break;
                case "close": closeStream(x); break;
                default: // ignored
            }
        }
    }

    private void auth(Xml a) {
        if (ready) return;
        String pw;
        try { pw = new String(Base64.getMimeDecoder().decode(a.text.trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { pw = ""; }
        Xml res;
        synchronized (srv) { res = srv.authenticate(this, a.a("user"), pw, a.a("deviceid"), a.a("deviceinfo"), a.a("otp")); }
        send(res);
        if (res.name.equals("success")) ready = true;
    }

    private void forgot(Xml f) {
        String req = new String(Base64.getMimeDecoder().decode(f.text.trim()), StandardCharsets.UTF_8);
        String rep;
        synchronized (srv) { rep = srv.forgotPassword(req); }
        send(new Xml("forgotpassw").attr("xmlns", "urn:xmpp:om:forgotpassw")
                .text(Base64.getEncoder().encodeToString(rep.getBytes(StandardCharsets.UTF_8))));
        close();
    }

    // ---- uploads (client -> server) -----------------------------------------------------------
    void uploadOffer(Xml iq, Xml si) {
        String to = iq.a("to") == null ? "" : iq.a("to");
        Upload up = new Upload();
        up.sid = si.a("id"); up.name = si.a("name"); up.to = to;
        try { up.size = Long.parseLong(si.a("size")); } catch (Exception e) { up.size = -1; }
        for (Map.Entry<String, String> e : si.attrs.entrySet())
            if (!e.getKey().equals("xmlns") && !e.getKey().equals("id") && !e.getKey().equals("name") && !e.getKey().equals("size"))
                up.flags.put(e.getKey(), e.getValue());
        String refuse = null;
        if (up.sid == null || up.name == null) refuse = "Bad file offer";
        else if (srv.isRoomJid(to)) {
            MessengerServer.Room r = srv.rooms.get(MessengerServer.bare(to));
            if (r == null || !(r.isMember(user.id) || r.occupants.containsKey(this))) refuse = "Not a member of the group";
        } else if (!to.isEmpty() && !MessengerServer.bare(to).equals(srv.domain) && srv.userOf(to) == null) refuse = "Unknown user";
        boolean drive = refuse == null && "1".equals(up.flags.get("drivefile"));
        if (drive) refuse = srv.drive.check(this, up);
        if (refuse != null) { send(MessengerServer.error(iq, "403", "forbidden", refuse)); return; }
        uploads.put(up.sid, up);
        srv.fileAnnounced(this, up);
        send(new Xml("iq").attr("type", "result").attr("id", iq.a("id")).attr("to", jid).add(new Xml("si").attr("xmlns", SI).attr("id", up.sid)));
        if (drive) srv.drive.offered(this, up); // the drive's conflict message (cmd 124), if any
    }

    private void data(Xml d) {
        Upload up = uploads.get(d.a("sid"));
        if (up == null) return;
        byte[] b = Base64.getMimeDecoder().decode(d.text.trim());
        up.data.write(b, 0, b.length);
    }

    private void closeStream(Xml c) {
        Upload up = uploads.remove(c.a("sid"));
        if (up == null || "1".equals(c.a("cancel"))) { if (up != null) srv.drive.pending.remove(up.sid); return; }
        if (up.size >= 0 && up.data.size() != up.size) {
            send(new Xml("close").attr("xmlns", IBB).attr("sid", up.sid).attr("error", "Incomplete file"));
            return;
        }
        if ("1".equals(up.flags.get("drivefile"))) { srv.drive.uploaded(this, up); return; } // Drive confirms when stored
        send(new Xml("close").attr("xmlns", IBB).attr("sid", up.sid));
        srv.fileUploaded(this, up);
    }

    // ---- offers (server -> client) ------------------------------------------------------------
    /** Offers a stored file to this client; the bytes follow once it accepts. */
    void offerFile(MessengerServer.FileRec f, Map<String, String> flags, String from) {
        offer(f.name, f.data, flags, from, null);
    }

    void offer(String name, byte[] data, Map<String, String> flags, String from, Runnable onAccept) { offer(name, data, flags, from, jid, onAccept); }

    void offer(String name, byte[] data, Map<String, String> flags, String from, String to, Runnable onAccept) {
        String id = "ft" + srv.randomHex(5);
        Offer o = new Offer();
        o.sid = srv.randomHex(8); o.data = data; o.onAccept = onAccept;
        Xml si = new Xml("si").attr("xmlns", SI).attr("id", o.sid).attr("name", name).attr("size", String.valueOf(data == null ? 0 : data.length));
        for (Map.Entry<String, String> e : flags.entrySet()) si.attr(e.getKey(), e.getValue());
        offers.put(id, o);
        send(new Xml("iq").attr("type", "set").attr("id", id).attr("from", from).attr("to", to).add(si));
    }

    /** A result/error answering one of our offers (or any other iq we sent). */
    void iqAnswer(Xml iq) {
        Offer o = offers.remove(iq.a("id"));
        if (o == null) {
            uploads.remove(iq.a("id")); // an iq error carrying a stream id cancels that upload
            return;
        }
        if (!"result".equals(iq.a("type"))) return;
        byte[] d = o.data == null ? new byte[0] : o.data;
        for (int i = 0, seq = 0; i < d.length; i += CHUNK, seq++) {
            int n = Math.min(CHUNK, d.length - i);
            send(new Xml("data").attr("xmlns", IBB).attr("sid", o.sid).attr("seq", String.valueOf(seq))
                    .text(Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(d, i, i + n))));
        }
        send(new Xml("close").attr("xmlns", IBB).attr("sid", o.sid));
        if (o.onAccept != null) o.onAccept.run();
    }
}
