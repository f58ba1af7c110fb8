/*
 * Stand-in for the proprietary messenger server (which cannot be had): the custom messages (mt/cmd) of
 * the messenger core, history replay (mt 15 -> cmd 62 / 11, then 61) and the history download zip.
 * Every reply is computed from the server's state. Called under the server's lock.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.MessengerServer.Device;
import standin.server.MessengerServer.FileRec;
import standin.server.MessengerServer.Msg;
import standin.server.MessengerServer.MyGroup;
import standin.server.MessengerServer.Room;
import standin.server.MessengerServer.User;

final class Commands {
    private Commands() { }

    static final String NOT_FOUND = "File does not exists!";

    static void handle(MessengerServer srv, Session s, Xml m) {
        String cmd = m.a("cmd");
        User me = s.user;
        String to = m.a("to");
        if (cmd == null) { log(srv, s, m); return; }
        if (Pushes.handle(srv, s, m, cmd)) return;
        if (remoteServer(srv, s, m, cmd)) return;
        switch (cmd) {
            case "8": announcement(srv, s, m); return;
            case "42": { Device d = me.devices.get(s.deviceId); if (d != null) { d.os = String.valueOf(m.a("os")); d.push = "1".equals(m.a("clear")) ? "" : String.valueOf(m.childText("body")); } return; }
            case "44": {
                StringBuilder sb = new StringBuilder();
                for (Room r : srv.rooms.values()) if (r.persistent && r.isMember(me.id) && !r.history.isEmpty()) sb.append(sb.length() > 0 ? "," : "").append(r.jid);
                s.send(reply(srv, m, "44").addText("body", sb.toString()));
                return;
            }
            case "47": { User u = srv.userOf(to); if (u != null && u != me) srv.deliver(u, m, true, null); return; }
            case "56": voice(srv, s, m); return;
            case "65": s.send(Groups.roomList(srv, me, m.a("id"), m.a("rsid"))); return;
            case "66": download(srv, s, m); return;
            case "67": { User u = srv.userOf(to); if (u != null) { srv.deliver(u, m, false, null); answerPending(srv, m.a("hash"), m.childText("body")); } return; }
            case "68": Groups.admin(srv, s, m); return;
            case "69": s.send(reply(srv, m, "69").addText("body", openGroupChats(srv, me))); return;
            case "70": s.send(reply(srv, m, "71").addText("body", String.join(",", me.secureWith))); return;
            case "74": sync(srv, s, m); return;
            case "80": members(srv, s, m); return;
            case "86": {
                String room = MessengerServer.bare(to);
                if ("0".equals(m.childText("body"))) me.muted.add(room); else me.muted.remove(room);
                Xml echo = MessengerServer.custom("86", s.jid, room).attr("id", m.a("id")).addText("body", m.childText("body"));
                for (Session o : me.sessions) if (o != s && o.ready) o.send(echo.copy());
                return;
            }
            case "87": s.send(reply(srv, m, "87").add(new Xml("body").attr("xml:lang", "privalia").text(plugins(s)))); return;
            case "89": roomAcks(srv, s, m); return;
            case "90": history(srv, s, m); return;
            case "98": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : srv.networks.entrySet()) sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append("||").append(e.getValue());
                s.send(reply(srv, m, "98").attr("udate", srv.networksDate).addText("body", sb.toString()));
                return;
            }
            case "103": signOutDevice(srv, s, m.childText("body")); return;
            case "104": myGroups(srv, s, m); return;
            case "105": editMyGroup(srv, s, m); return;
            case "115": roomPhotos(srv, s, m); return;
            case "120": videoConference(srv, s, m); return;
            case "126": seenBy(srv, s, m); return;
            case "135": devices(srv, s, m); return;
            case "136": {
                User u = srv.userOf(to) == null ? me : srv.userOf(to);
                if (u != me && !"A".equals(me.role)) return;
                Device d = u.devices.get(m.a("id"));
                if (d != null) { d.keep = false; srv.revokeTokens(u, d.id); Pushes.devicesChanged(srv, u); }
                return;
            }
            case "137": return; // the stand-in holds no licence key: no answer
            case "142": pin(srv, s, m); return;
            case "143": settings(srv, s, m); return;
            case "109": case "110": srv.notes.sync(s, m); return;         // notes and reminders (Notes)
            case "145": srv.notes.star(s, m); return;
            case "118": srv.tasks.handle(s, m); return;                    // tasks, meetings, leave requests (Tasks)
            case "123": srv.tasks.attachment(s, m); return;
            case "134": srv.tasks.leave(s, m); return;                     // USERSETTINGS: Pushes
            case "138": srv.tasks.calendarSettings(s, m); return;
            case "124": case "125": case "127": case "128": case "131": case "132": srv.drive.handle(s, m); return; // Drive
            default: { // anything else addressed to a user is passed on unchanged
                User u = srv.userOf(to);
                if (u != null && !srv.isRoomJid(to)) srv.deliver(u, m, false, u == me ? s : null);
            }
        }
    }

    /** Notes and tasks requests tagged with a remote server's id (rsid): answered from that server's own ones. */
    static boolean remoteServer(MessengerServer srv, Session s, Xml m, String cmd) {
        String rsid = m.a("rsid") == null ? "" : m.a("rsid");
        Notes notes = srv.remoteNotes.get(rsid);
        Tasks tasks = srv.remoteTasks.get(rsid);
        if (notes == null) return false;
        switch (cmd) {
            case "109": case "110": notes.sync(s, m); return true;
            case "145": notes.star(s, m); return true;
            case "118": tasks.handle(s, m); return true;
            case "123": tasks.attachment(s, m); return true;
            case "134": tasks.leave(s, m); return true;
            default: return false;
        }
    }

    /**
     * cmd 69: the group chats (not rooms) I am still a member of, whose chats the client exits and joins
     * again after a reconnect (its session left them when the old one ended); desk chats are among them.
     */
    static String openGroupChats(MessengerServer srv, User me) {
        List<String> gcs = new ArrayList<>();
        for (Room r : srv.rooms.values()) if (!r.persistent && r.isMember(me.id)) gcs.add(r.jid);
        return String.join(",", gcs);
    }

    /** A reply to a custom request: same id (for by-id collectors), from the request's target. */
    static Xml reply(MessengerServer srv, Xml req, String cmd) {
        String from = req.a("to") == null || req.a("to").isEmpty() ? srv.domain : req.a("to");
        Xml r = MessengerServer.custom(cmd, from, req.a("from"));
        if (req.a("id") != null) r.attrs.put("id", req.a("id"));
        return r;
    }

    static String plugins(Session s) {
        String url = System.getProperty("standin.conference");
        StringBuilder sb = new StringBuilder("<Plugins>");
        if (url != null && !url.isEmpty())
            sb.append("<Plugin><Name>Video Conference Integration</Name><URL>").append(Xml.esc(url))
              .append("</URL><NotificationCountURL></NotificationCountURL><MoreDetails></MoreDetails></Plugin>");
        // the client puts the messenger host in place of this one
        MessengerServer srv = MessengerServer.instance;
        // task (tasks, meetings, leave; Tasks) and drive (Drive) plug-ins run over this connection: no URL of their own
        for (String name : new String[]{"Output Task", "Output Drive"})
            sb.append("<Plugin><Name>").append(name).append("</Name><URL></URL><NotificationCountURL></NotificationCountURL><MoreDetails></MoreDetails></Plugin>");
        if (WallServer.port() > 0 && srv != null)
            sb.append("<Plugin><Name>Output Wall</Name><URL>http://").append(srv.domain).append(':').append(WallServer.port())
              .append("/output/index.php</URL><NotificationCountURL></NotificationCountURL><MoreDetails></MoreDetails></Plugin>");
        // the desk stand-in on the host this client reached the messenger at: URL host:port, MoreDetails with
        // the attachment URL, upload paths, the app code it accepts and internal ticketing (DeskServer.moreDetails)
        if (DeskServer.port() > 0) {
            String host = DeskServer.hostFor(s.sock);
            sb.append("<Plugin><Name>Output Desk</Name><URL>").append(Xml.esc(host)).append(':').append(DeskServer.port())
              .append("</URL><NotificationCountURL></NotificationCountURL><MoreDetails>").append(Xml.esc(DeskServer.moreDetails(host)))
              .append("</MoreDetails></Plugin>");
        }
        return sb.append("</Plugins>").toString();
    }

    // ---- announcements ------------------------------------------------------------------------
    static void announcement(MessengerServer srv, Session s, Xml m) {
        long now = System.currentTimeMillis();
        String mid = m.a("messageid") != null ? m.a("messageid") : m.a("id");
        Xml a = MessengerServer.msg("custom", s.jid, null).attr("id", m.a("id")).attr("mt", "13").attr("cmd", "8").attr("mail", "A")
                .attr("messageid", mid).attr("dt", MessengerServer.fmt(now)).attr("rsid", "").attr("files", m.a("files"))
                .attr("pluginid", m.a("pluginid")).attr("dest", m.a("dest")).addText("body", m.childText("body"));
        Msg rec = srv.record(a, s.user.id, null, null, m.childText("body"), now);
        rec.type = "announcement";
        for (String uid : MessengerServer.split(m.a("dest"), "[;,]")) {
            User u = srv.users.get(MessengerServer.node(uid.contains("@") ? uid : uid + "@x"));
            if (u != null && u != s.user) srv.deliver(u, a, true, null);
        }
        for (Session o : s.user.sessions) if (o != s && o.ready) o.send(a.copy().attr("to", o.jid));
    }

    static boolean announcedTo(Msg r, String uid) {
        if (r.from.equals(uid)) return true;
        for (String d : MessengerServer.split(r.stanza.a("dest"), "[;,]")) if (MessengerServer.node(d.contains("@") ? d : d + "@x").equals(uid)) return true;
        return false;
    }

    // ---- voice / video ------------------------------------------------------------------------
    // cmd 56 signalling is relayed as it is. A group request (R=1, K) to a room is kept as the room's
    // ongoing call until a group hang-up (C=1) or until its voice channel goes (VoiceServer.channelGone).
    // A cmd 56 to the server itself (no to) asks for the ongoing calls of my rooms: the reply (mt 5,
    // cmd 56) has the body [{"gkey":room JID,"K":channel,"from":room JID/caller nick,"time":start ms},...].
    static void voice(MessengerServer srv, Session s, Xml m) {
        String to = m.a("to");
        if (to == null || to.isEmpty() || to.equals(srv.domain)) {
            StringBuilder sb = new StringBuilder("[");
            for (Map.Entry<String, String[]> e : srv.voiceCalls.entrySet()) {
                Room r = srv.rooms.get(e.getKey());
                if (r == null || !r.isMember(s.user.id)) continue;
                String[] v = e.getValue();
                sb.append(sb.length() > 1 ? "," : "").append("{\"gkey\":").append(Groups.q(e.getKey())).append(",\"K\":").append(Groups.q(v[0]))
                  .append(",\"from\":").append(Groups.q(v[1])).append(",\"time\":").append(v[2]).append('}');
            }
            s.send(reply(srv, m, "56").addText("body", sb.append(']').toString()));
            return;
        }
        if (srv.isRoomJid(to)) {
            Room r = srv.rooms.get(MessengerServer.bare(to));
            if (r == null) return;
            Xml c = m.copy();
            c.attrs.put("from", r.jid + "/" + r.occupants.getOrDefault(s, s.user.name));
            if ("1".equals(m.a("R")) && m.a("K") != null)
                srv.voiceCalls.put(r.jid, new String[] {m.a("K"), c.a("from"), String.valueOf(System.currentTimeMillis())});
            else if ("1".equals(m.a("C")))
                srv.voiceCalls.remove(r.jid);
            Groups.fanOut(srv, r, c, s, true);
            return;
        }
        User u = srv.userOf(to);
        if (u != null) srv.deliver(u, m, false, u == s.user ? s : null);
    }

    static void videoConference(MessengerServer srv, Session s, Xml m) {
        String url = System.getProperty("standin.conference");
        if (url == null || url.isEmpty()) { // no conference server known: pass the request on
            if (srv.isRoomJid(m.a("to"))) voice(srv, s, m); else { User u = srv.userOf(m.a("to")); if (u != null) srv.deliver(u, m, false, null); }
            return;
        }
        String body = "{\"UsersMessages\":[],\"Message\":" + Groups.q(url) + ",\"FileID\":" + Groups.q("om" + srv.randomHex(6)) + "}";
        Xml inv = MessengerServer.msg(srv.isRoomJid(m.a("to")) ? "groupchat" : "chat", s.jid, m.a("to"))
                .attr("id", "vc" + srv.randomHex(6)).attr("rid", "2").addText("body", body);
        if (srv.isRoomJid(m.a("to"))) { Groups.message(srv, s, inv); return; }
        srv.chat(s, inv);
        s.send(inv.copy()); // the requester opens the same conference (its own copy, as from another device)
    }

    // ---- files --------------------------------------------------------------------------------
    static void download(MessengerServer srv, Session s, Xml m) {
        String hash = m.a("hash");
        User me = s.user;
        if ("1".equals(m.a("drivefile"))) { srv.drive.download(s, m); return; }
        FileRec f = hash == null ? null : srv.files.get(hash);
        if (f == null && m.a("fileid") != null) f = srv.files.get(m.a("fileid"));
        if (f == null && m.a("pkey") != null) f = srv.files.get(m.a("pkey"));
        if (f != null && f.data != null && srv.keepFiles) { serve(srv, s, f, hash, m.a("chatroomkey")); return; }
        pending(srv, hash).add(new Object[]{s, m.a("chatroomkey")});
        if (f != null && srv.keepFiles) { // known, but its bytes never arrived: ask the uploader for it again
            User up = srv.users.get(f.from);
            if (srv.online(up)) { srv.deliver(up, MessengerServer.custom("57", s.jid, up.jid()).attr("hash", hash).attr("newhash", hash), false, null); return; }
        }
        // not kept here (keepfiles|0), or unknown: the uploader (else the request's addressee) answers it with the file
        User peer = f != null && !srv.keepFiles ? srv.users.get(f.from) : srv.userOf(m.a("to"));
        if (peer != null && peer != me && srv.online(peer)) { srv.deliver(peer, m, false, null); return; }
        srv.pendingFiles.remove(hash);
        s.send(MessengerServer.custom("67", m.a("to") == null ? srv.domain : m.a("to"), s.jid).attr("hash", hash).addText("body", NOT_FOUND));
    }

    static List<Object[]> pending(MessengerServer srv, String hash) { return srv.pendingFiles.computeIfAbsent(String.valueOf(hash), k -> new ArrayList<>()); }

    static void serve(MessengerServer srv, Session s, FileRec f, String asked, String chatroomkey) {
        Map<String, String> fl = new LinkedHashMap<>();
        fl.put("downloadresponse", "1");
        fl.put("orghash", asked != null ? asked : f.hash);
        fl.put("hash", f.hash);
        fl.put("dt", MessengerServer.fmt(f.time));
        if (!f.fdesc.isEmpty()) fl.put("fdescription", f.fdesc);
        String from = srv.users.get(f.from).jid();
        String key = chatroomkey != null ? chatroomkey : f.room;
        if (key != null) {
            fl.put("chatroomkey", key);
            Room r = srv.rooms.get(MessengerServer.bare(key));
            if (r != null) { from = r.jid + "/" + (r.persistent ? f.from : srv.users.get(f.from).name); if (r.persistent) fl.put("chatroom", "1"); }
        }
        s.offer(f.name, f.data, fl, from, null);
    }

    /** A file arrived for which download requests were waiting. */
    static void servePending(MessengerServer srv, FileRec f) {
        List<Object[]> w = srv.pendingFiles.remove(f.hash);
        if (w == null) return;
        for (Object[] p : w) { Session s = (Session) p[0]; if (s.ready) serve(srv, s, f, f.hash, (String) p[1]); }
    }

    static void answerPending(MessengerServer srv, String hash, String text) {
        List<Object[]> w = srv.pendingFiles.remove(String.valueOf(hash));
        if (w == null) return;
        for (Object[] p : w) ((Session) p[0]).send(MessengerServer.custom("67", srv.domain, ((Session) p[0]).jid).attr("hash", hash).addText("body", text == null ? NOT_FOUND : text));
    }

    // ---- history replay (mt 15) ---------------------------------------------------------------
    static void log(MessengerServer srv, Session s, Xml m) {
        String to = m.a("to"), mid = m.a("mid") == null ? "" : m.a("mid");
        int n = 20;
        boolean page = m.a("tmsg") != null;
        try { n = Integer.parseInt(m.a("tmsg")); } catch (Exception ignored) { }
        User me = s.user;
        List<Xml> out = new ArrayList<>();
        String from = srv.domain;
        String roomJid = null;
        if (srv.isRoomJid(to) || mid.contains("conference")) {
            roomJid = mid.contains("|") ? MessengerServer.bare(mid.substring(0, mid.indexOf('|'))) : MessengerServer.bare(to);
            if (mid.contains("|")) mid = mid.substring(mid.indexOf('|') + 1);
        }
        String cmd = page ? "62" : "11";
        if (roomJid != null) {
            Room r = srv.rooms.get(roomJid);
            if (r == null || !(r.isMember(me.id) || r.occupants.containsKey(s))) { s.send(finished(srv, roomJid, s, m, 0)); return; }
            from = r.jid;
            for (Msg h : slice(r.history, mid, page, n, null)) {
                Xml x = h.stanza.copy();
                x.attrs.put("to", s.jid); x.attrs.put("cmd", cmd);
                if (!r.persistent) x.attrs.put("gckey", r.jid);   // a room is known by its JID (the app makes a group chat for a gckey)
                out.add(x);
            }
        } else {
            User peer = to == null || MessengerServer.bare(to).equals(srv.domain) ? null : srv.userOf(to);
            List<Msg> mine = new ArrayList<>();
            for (Msg r : srv.log) {
                if (r.room != null) continue;
                if ("announcement".equals(r.type)) { if (peer == null && announcedTo(r, me.id)) mine.add(r); continue; }
                boolean withMe = me.id.equals(r.from) || me.id.equals(r.to);
                if (!withMe) continue;
                if (peer != null && !(peer.id.equals(r.from) || peer.id.equals(r.to))) continue;
                mine.add(r);
            }
            if (peer != null) from = peer.jid();
            boolean lastDay = !page && "1".equals(m.a("mday"));
            List<Msg> sel = lastDay && !mine.stream().anyMatch(r -> r.id.equals(m.a("mid"))) ? sinceDay(mine) : slice(mine, mid, page, n, null);
            for (Msg r : sel) out.add(line(srv, r, me, cmd));
        }
        for (Xml x : out) s.send(x);
        s.send(finished(srv, from, s, m, out.size()));
    }

    static List<Msg> sinceDay(List<Msg> all) {
        long t = System.currentTimeMillis() - 24 * 3600_000L;
        List<Msg> r = new ArrayList<>();
        for (Msg x : all) if (x.time >= t) r.add(x);
        return r;
    }

    /** page: up to n entries before mid (latest n if mid unknown); else every entry after mid. */
    static List<Msg> slice(List<Msg> all, String mid, boolean page, int n, Object unused) {
        int at = -1;
        for (int i = 0; i < all.size(); i++) if (all.get(i).id != null && all.get(i).id.equals(mid) && all.get(i).stanza.a("existpacketid") == null) { at = i; break; }
        if (page) {
            int end = at < 0 ? all.size() : at;
            return new ArrayList<>(all.subList(Math.max(0, end - n), end));
        }
        if (at < 0) return mid.isEmpty() ? new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size())) : new ArrayList<>();
        return new ArrayList<>(all.subList(at + 1, all.size()));
    }

    /** One 1:1 history line: the message in its latest state plus what happened to it. */
    static Xml line(MessengerServer srv, Msg r, User me, String cmd) {
        Xml x = r.stanza.copy();
        x.children.removeIf(c -> !"body".equals(Xml.local(c.name)));
        x.attrs.put("type", "custom");
        x.attrs.put("dt", MessengerServer.fmt(r.time));
        x.attrs.put("to", "announcement".equals(r.type) ? me.jid() : x.a("to"));
        if ("announcement".equals(r.type)) { x.attrs.put("cmd2", cmd); x.attrs.put("cmd", "8"); return x; }
        x.attrs.put("cmd", cmd);
        Xml b = x.get("body");
        if (b == null) b = x.child("body");
        b.text(r.body);
        if (r.edited) x.attrs.put("existpacketid", r.id);
        String other = me.id.equals(r.from) ? r.to : r.from;
        String recipient = me.id.equals(r.from) ? r.to : me.id; // states as the recipient left them
        if (r.delivered.containsKey(recipient) || r.displayed.containsKey(recipient)) x.attrs.put("delivered", "1");
        if (r.displayed.containsKey(recipient)) x.attrs.put("displayed", "1");
        if (r.acked.containsKey(recipient)) x.attrs.put("acknowledged", "1");
        if (r.reactions.containsKey(other)) x.attrs.put("rm", r.reactions.get(other));
        if (r.reactions.containsKey(me.id)) x.attrs.put("myrm", r.reactions.get(me.id));
        return x;
    }

    static Xml finished(MessengerServer srv, String from, Session s, Xml req, int count) {
        Xml f = MessengerServer.custom("61", from, s.jid).attr("mid", req.a("mid")).attr("tcnt", String.valueOf(count));
        if (req.a("id") != null) f.attrs.put("id", req.a("id"));
        if (srv.isRoomJid(from)) f.attrs.put("gckey", from);
        return f;
    }

    // ---- status sync (cmd 74), seen by (cmd 126), room acknowledgements (cmd 89) ---------------
    static void sync(MessengerServer srv, Session s, Xml m) {
        User me = s.user;
        String rmtype = m.a("rmtype"), mid = m.a("mid") == null ? "" : m.a("mid");
        int max = 100;
        try { max = Integer.parseInt(m.a("tcnt")); } catch (Exception ignored) { }
        boolean room = "1".equals(m.a("chatroom")) || "true".equals(m.a("chatroom"));
        Xml rep = reply(srv, m, "74").attr("rmtype", rmtype);
        List<String> parts = new ArrayList<>();
        if ("A".equals(rmtype) && room) {
            String[] q = mid.split("\\|", -1);
            Room r = srv.rooms.get(MessengerServer.bare(q[0]));
            if (r != null) {
                for (Msg h : slice(r.history, q.length > 1 ? q[1] : "", false, max, null))
                    for (Map.Entry<String, Long> e : h.acked.entrySet())
                        parts.add(r.jid + "|" + h.id + "|" + MessengerServer.fmt(e.getValue()) + "|" + e.getKey());
            }
            s.send(rep.attr("chatroom", "1").addText("body", String.join(",", parts)));
            return;
        }
        List<Msg> mine = new ArrayList<>();
        for (Msg r : srv.log) if (r.room == null && !"announcement".equals(r.type) && (me.id.equals(r.from) || me.id.equals(r.to))) mine.add(r);
        for (Msg r : slice(mine, mid, false, max, null)) {
            String other = me.id.equals(r.from) ? r.to : r.from;
            if ("R".equals(rmtype)) { if (me.id.equals(r.to) && r.displayed.containsKey(me.id)) parts.add(r.id + "|" + MessengerServer.fmt(r.displayed.get(me.id))); }
            else if ("A".equals(rmtype)) { if (r.ack && r.acked.containsKey(other)) parts.add(r.id + "|" + MessengerServer.fmt(r.acked.get(other))); }
            else if (me.id.equals(r.from) && r.displayed.containsKey(other)) parts.add(r.id + "|" + MessengerServer.fmt(r.displayed.get(other)));
            if (parts.size() >= max) break;
        }
        s.send(rep.addText("body", String.join(",", parts)));
    }

    static void seenBy(MessengerServer srv, Session s, Xml m) {
        Msg r = srv.byId.get(m.a("id"));
        StringBuilder sb = new StringBuilder("[");
        if (r != null)
            for (Map.Entry<String, Long> e : r.displayed.entrySet()) {
                User u = srv.users.get(e.getKey());
                if (u == null) continue;
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"UserId\":").append(Groups.q(u.id)).append(",\"Name\":").append(Groups.q(u.name))
                  .append(",\"SeenDate\":").append(Groups.q(MessengerServer.fmt(e.getValue()))).append('}');
            }
        s.send(reply(srv, m, "126").addText("body", sb.append(']').toString()));
    }

    static void roomAcks(MessengerServer srv, Session s, Xml m) {
        String[] q = String.valueOf(m.a("mid")).split("\\|", -1); // A|msgid|userid|roomJid
        Room r = q.length >= 4 ? srv.rooms.get(MessengerServer.bare(q[3])) : null;
        int n = 30;
        try { n = Integer.parseInt(m.a("tmsg")); } catch (Exception ignored) { }
        List<String> parts = new ArrayList<>();
        if (r != null) {
            List<Msg> acks = new ArrayList<>();
            for (Msg h : r.history) if (h.ack && h.stanza.a("existpacketid") == null) acks.add(h);
            for (Msg h : slice(acks, q[1], q[1].isEmpty(), n, null)) {
                for (Map.Entry<String, Long> e : h.acked.entrySet()) parts.add("A|" + h.id + "|" + MessengerServer.fmt(e.getValue()) + "|" + e.getKey() + "|" + r.jid);
                boolean all = true;
                for (String uid : r.all()) if (!uid.equals(h.from) && !h.acked.containsKey(uid)) all = false;
                if (all && !h.acked.isEmpty()) parts.add("A|" + h.id + "|" + MessengerServer.fmt(java.util.Collections.max(h.acked.values())) + "||" + r.jid);
            }
        }
        s.send(reply(srv, m, "89").attr("chatroom", "1").addText("body", String.join(",", parts)));
    }

    // ---- groups -------------------------------------------------------------------------------
    static void members(MessengerServer srv, Session s, Xml m) {
        Room r = srv.rooms.get(MessengerServer.bare(m.a("to")));
        if (r == null) return;
        for (String e : MessengerServer.split(m.childText("body"), ",")) {
            String jid = e.contains("||") ? e.substring(e.indexOf("||") + 2) : e;
            User u = srv.userOf(jid.contains("@") ? jid : jid + "@x");
            if (u == null || r.isMember(u.id)) continue;
            r.members.add(u.id);
            Xml inv = MessengerServer.msg(null, r.jid, u.jid()).attr("id", "inv" + srv.randomHex(4));
            inv.child("x").attr("xmlns", MessengerServer.MUC_USER).add(new Xml("invite").attr("from", s.jid).add(new Xml("reason").text("")));
            srv.deliver(u, inv, true, null);
        }
    }

    static void pin(MessengerServer srv, Session s, Xml m) {
        Room r = srv.rooms.get(MessengerServer.bare(m.a("to")));
        if (r == null || !r.isMember(s.user.id)) return;
        r.pin = m.childText("body") == null ? "" : m.childText("body");
        for (String uid : r.all()) {
            User u = srv.users.get(uid);
            if (u != null) srv.deliver(u, MessengerServer.custom("142", r.jid, u.jid()).attr("chatroom", "1").addText("body", r.pin), false, null);
        }
    }

    static void roomPhotos(MessengerServer srv, Session s, Xml m) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (String j : MessengerServer.split(m.childText("body"), ",")) {
                Room r = srv.rooms.get(MessengerServer.bare(j));
                if (r == null || r.photo == null || !r.isMember(s.user.id)) continue;
                z.putNextEntry(new ZipEntry(r.jid + "@D@" + r.photoKey));
                z.write(r.photo);
                z.closeEntry();
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
        Map<String, String> fl = new LinkedHashMap<>();
        fl.put("downloadroomprofile", "1");
        fl.put("dt", MessengerServer.fmt(System.currentTimeMillis()));
        s.offer("roomphotos.zip", bo.toByteArray(), fl, s.jid, null);
    }

    static void myGroups(MessengerServer srv, Session s, Xml m) {
        User me = s.user;
        String ud = MessengerServer.fmtMs(me.groupsUpdated), rd = MessengerServer.fmtMs(me.groupsRefresh);
        Xml rep = reply(srv, m, "104").attr("groupupdateddate", ud).attr("grouprefreshdate", rd);
        if (ud.equals(m.a("updateddate")) && rd.equals(m.a("refreshdate"))) { s.send(rep.addText("body", "")); return; }
        s.send(rep.attr("customgroups", groupIds(me)).addText("body", groupsBody(srv, me)));
    }

    static String groupIds(User me) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : me.groups.keySet()) sb.append(sb.length() > 0 ? ";" : "").append(id);
        return sb.toString();
    }

    static String groupsBody(MessengerServer srv, User me) {
        StringBuilder sb = new StringBuilder();
        for (MyGroup g : me.groups.values()) {
            List<String> single = new ArrayList<>(), group = new ArrayList<>(), room = new ArrayList<>();
            for (String c : g.chats) {
                Room r = srv.rooms.get(MessengerServer.bare(c));
                if (r != null) (r.persistent ? room : group).add(r.jid);
                else if (srv.userOf(c) != null) single.add(srv.userOf(c).id);
            }
            if (sb.length() > 0) sb.append(';');
            sb.append(g.id).append("||").append(g.name.replace(";", ",")).append("||").append(g.fav).append("||")
              .append(String.join(",", single)).append("||").append(String.join(",", group)).append("||").append(String.join(",", room));
        }
        return sb.toString();
    }

    /** cmd 105 body: id||name||favourite(archived)||description||chat JIDs (,)||image; id 0 = new, empty name = delete. */
    static void editMyGroup(MessengerServer srv, Session s, Xml m) {
        User me = s.user;
        String[] f = String.valueOf(m.childText("body")).split("\\|\\|", -1);
        int id;
        try { id = Integer.parseInt(f[0].trim()); } catch (Exception e) { s.send(reply(srv, m, "105").attr("success", "0").addText("body", "Bad request")); return; }
        String name = f.length > 1 ? f[1].trim() : "";
        if (id != 0 && name.isEmpty()) me.groups.remove(id);
        else {
            MyGroup g = id == 0 ? new MyGroup() : me.groups.get(id);
            if (g == null) { s.send(reply(srv, m, "105").attr("success", "0").addText("body", "No such group")); return; }
            if (id == 0) { g.id = srv.nextGroupId++; me.groups.put(g.id, g); }
            g.name = name;
            if (f.length > 2) g.fav = "1".equals(f[2]) || "true".equalsIgnoreCase(f[2]) ? "1" : "0";
            if (f.length > 3) g.desc = f[3];
            if (f.length > 4 && !f[4].isEmpty()) { g.chats.clear(); g.chats.addAll(MessengerServer.split(f[4], ",")); }
            if (f.length > 5) g.image = f[5];
            id = g.id;
        }
        me.groupsUpdated = System.currentTimeMillis();
        s.send(reply(srv, m, "105").attr("success", "1").addText("body", String.valueOf(id)));
        Xml push = MessengerServer.custom("104", srv.domain, me.jid()).attr("customgroups", groupIds(me))
                .attr("groupupdateddate", MessengerServer.fmtMs(me.groupsUpdated)).attr("grouprefreshdate", MessengerServer.fmtMs(me.groupsRefresh))
                .addText("body", groupsBody(srv, me));
        srv.deliver(me, push, false, null);
    }

    // ---- devices, settings --------------------------------------------------------------------
    static void signOutDevice(MessengerServer srv, Session s, String deviceId) {
        User me = s.user;
        String dev = deviceId == null || deviceId.isEmpty() ? s.deviceId : deviceId;
        srv.revokeTokens(me, dev);
        Device d = me.devices.get(dev);
        if (d != null) d.keep = false;
        Pushes.devicesChanged(srv, me);
        if (dev.equals(s.deviceId)) return; // my own token cleared: this session signs itself out
        for (Session o : new ArrayList<>(me.sessions))
            if (dev.equals(o.deviceId)) { o.send(MessengerServer.fail("invalid-authzid", "Signed out from another device", null)); o.close(); }
    }

    static void devices(MessengerServer srv, Session s, Xml m) {
        User u = srv.userOf(m.a("to")) == null ? s.user : srv.userOf(m.a("to"));
        StringBuilder sb = new StringBuilder("[");
        for (Device d : u.devices.values()) {
            boolean active = u.sessions.stream().anyMatch(x -> d.id.equals(x.deviceId) && x.ready);
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"deviceid\":").append(Groups.q(d.id))
              .append(",\"device\":").append(Groups.q(d.vcard.getOrDefault("USERNAME", d.info)))
              .append(",\"username\":").append(Groups.q(u.id))
              .append(",\"hostname\":").append(Groups.q(d.vcard.getOrDefault("HOSTNAME", "")))
              .append(",\"OS\":").append(Groups.q(d.vcard.getOrDefault("OS", d.vcard.getOrDefault("HOSTIP", d.os))))
              .append(",\"processor\":").append(Groups.q(d.vcard.getOrDefault("PROCESSOR", "")))
              .append(",\"isActiveNow\":").append(active)
              .append(",\"lastLoggedIn\":").append(Groups.q(MessengerServer.fmt(d.lastLogin)))
              .append(",\"isKeepMeSignedIn\":").append(d.keep && d.token != null)
              .append(",\"networkid\":").append(Groups.q(d.network))
              .append(",\"iscurrentDevice\":").append(d.id.equals(s.deviceId))
              .append(",\"url_location\":\"\",\"message\":\"\"}");
        }
        s.send(MessengerServer.custom("135", u.jid(), s.jid).addText("body", sb.append(']').toString()));
    }

    static void settings(MessengerServer srv, Session s, Xml m) {
        User me = s.user;
        String mode = String.valueOf(m.a("mode")).toUpperCase();
        Xml rep = reply(srv, m, "143").attr("mode", mode);
        switch (mode) {
            case "GETCHATAPPEARANCE": {
                boolean same = me.appearanceDate.equals(m.a("syncdate"));
                String app = same || me.appearance.isEmpty() ? "{}" : me.appearance;
                s.send(rep.attr("syncdate", me.appearanceDate).addText("body", "{\"ChatAppearance\":" + app + ",\"ChatAppearanceSyncDate\":" + Groups.q(me.appearanceDate) + "}"));
                return;
            }
            case "ADDCHATAPPEARANCE": {
                String b = m.childText("body");
                me.appearance = b == null || b.trim().isEmpty() ? "" : b.trim();
                me.appearanceDate = MessengerServer.fmtMs(System.currentTimeMillis());
                s.send(rep.attr("syncdate", me.appearanceDate).addText("body", "{\"ChatAppearanceSyncDate\":" + Groups.q(me.appearanceDate) + "}"));
                Pushes.appearanceChanged(srv, s, me);
                return;
            }
            case "GETPRESETMESSAGES": {
                if (srv.presetsDate.equals(m.a("syncdate"))) { s.send(rep.attr("syncdate", srv.presetsDate).addText("body", "{}")); return; } // unchanged: no list
                StringBuilder sb = new StringBuilder("[");
                for (String p : srv.presets) { if (sb.length() > 1) sb.append(','); sb.append("{\"Message\":").append(Groups.q(p)).append("}"); }
                s.send(rep.attr("syncdate", srv.presetsDate).addText("body", "{\"PresetMessages\":" + sb.append(']') + ",\"PresetMsgSyncDate\":" + Groups.q(srv.presetsDate) + "}"));
                return;
            }
            default:
                s.send(rep.attr("success", "0").addText("body", ""));
        }
    }

    // ---- history download (cmd 90) ------------------------------------------------------------
    static void history(MessengerServer srv, Session s, Xml m) {
        User me = s.user;
        int months = 1;
        try { months = Math.max(1, Integer.parseInt(m.a("month"))); } catch (Exception ignored) { }
        java.time.LocalDate from = java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfMonth(1).minusMonths(months - 1);
        long since = from.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
        String roomKey = m.a("rooms");
        Map<String, StringBuilder> entries = new LinkedHashMap<>();
        if (roomKey != null && !roomKey.isEmpty()) {
            String jid = roomKey.contains("@") ? MessengerServer.bare(roomKey) : roomKey.toLowerCase() + "@" + srv.conference;
            Room r = srv.rooms.get(jid);
            if (r != null && r.isMember(me.id))
                for (Msg h : r.history) if (h.time >= since && h.stanza.get("x") == null)
                    entries.computeIfAbsent(r.jid + "/" + month(h.time) + ".csv", k -> new StringBuilder()).append(csv(srv, h, me, r)).append("\r\n");
        } else {
            for (Msg h : srv.log) {
                if (h.time < since) continue;
                Room r = h.room == null ? null : srv.rooms.get(h.room);
                if (r != null && (r.persistent || !r.isMember(me.id))) continue;
                if (r == null && !("announcement".equals(h.type) ? announcedTo(h, me.id) : me.id.equals(h.from) || me.id.equals(h.to))) continue;
                entries.computeIfAbsent(month(h.time) + ".csv", k -> new StringBuilder()).append(csv(srv, h, me, r)).append("\r\n");
            }
        }
        Xml rep = reply(srv, m, "90");
        if (entries.isEmpty()) { s.send(rep.addText("body", "")); return; }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Map.Entry<String, StringBuilder> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().toString().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
        String name = "chatlog_" + me.id + "_" + month(System.currentTimeMillis()) + ".zip";
        s.send(rep.addText("body", name));
        Map<String, String> fl = new LinkedHashMap<>();
        fl.put("downloadlog", "1");
        fl.put("dt", MessengerServer.fmt(System.currentTimeMillis()));
        s.offer(name, bo.toByteArray(), fl, s.jid, null);
    }

    static String month(long t) { return MessengerServer.fmt(t).substring(0, 7).replace("-", ""); }

    static String esc(String v) {
        if (v == null || v.isEmpty()) return "\"\"";
        return v.replace(",", ">C>").replace("\r\n", ">CRLF>").replace("\n", ">CRLF>").replace("\"", ">DOQS>");
    }

    /** One CSV line of the history download (44 fields; see the client's DownloadHistory). */
    static String csv(MessengerServer srv, Msg h, User me, Room r) {
        String[] f = new String[44];
        java.util.Arrays.fill(f, "");
        boolean ann = "announcement".equals(h.type);
        User sender = srv.users.get(h.from);
        f[0] = MessengerServer.fmt(h.time);
        f[1] = r != null || ann ? h.from : (me.id.equals(h.from) ? h.to : h.from);
        f[2] = me.id.equals(h.from) ? "S" : "R";
        f[3] = sender == null ? h.from : sender.name;
        f[4] = h.id;
        f[5] = h.body;
        if (r != null) { f[7] = r.jid; f[8] = r.persistent ? "0" : "1"; }
        if (h.file) { f[9] = "1"; if (h.fileRec != null) f[35] = h.fileRec.fdesc; }
        if (ann) { f[10] = "1"; f[11] = "A"; f[13] = h.stanza.a("files"); }
        if (h.edited && !h.deleted) f[16] = "1";
        if (h.deleted) f[17] = "1";
        if ("1".equals(h.stanza.a("call"))) f[28] = "1";
        String rid = h.stanza.a("rid");
        if (rid != null && !rid.equals("5")) f[30] = rid;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) sb.append(i > 0 ? "," : "").append(esc(f[i]));
        return sb.toString();
    }
}
