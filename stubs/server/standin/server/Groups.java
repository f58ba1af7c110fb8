/*
 * Stand-in for the proprietary messenger server (which cannot be had): group chats and rooms (MUC as in
 * stubs/smack/WIRE.md section 5), the room list (cmd 65), room administration (cmd 68), room photos,
 * and file relay to room members. Called under the server's lock.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.MessengerServer.Msg;
import standin.server.MessengerServer.Room;
import standin.server.MessengerServer.User;

final class Groups {
    private Groups() { }

    static String affiliation(Room r, String uid) { String x = r.role(uid); return x; }

    static Xml occupant(Room r, Session o, String nick, boolean gone) {
        String aff = affiliation(r, o.user.id);
        Xml p = new Xml("presence").attr("from", r.jid + "/" + nick).attr("type", gone ? "unavailable" : null);
        p.add(new Xml("x").attr("xmlns", MessengerServer.MUC_USER)
                .add(new Xml("item").attr("jid", o.jid).attr("affiliation", aff)
                        .attr("role", gone ? "none" : aff.equals("owner") || aff.equals("admin") ? "moderator" : "participant")));
        return p;
    }

    static void presence(MessengerServer srv, Session s, Xml p) {
        String roomJid = MessengerServer.bare(p.a("to"));
        String nick = MessengerServer.resource(p.a("to"));
        if (nick.isEmpty()) nick = s.user.name;
        Room r = srv.rooms.get(roomJid);
        String uid = s.user.id;
        if ("unavailable".equals(p.a("type"))) { leave(srv, s, r, "1".equals(p.a("room"))); return; }
        if (r == null) { // a new group chat: whoever joins first owns it
            r = new Room();
            r.jid = roomJid; r.name = MessengerServer.node(roomJid); r.owner = uid; r.persistent = false;
            srv.rooms.put(roomJid, r);
        }
        if (r.persistent && !r.isMember(uid)) {
            Xml e = new Xml("presence").attr("type", "error").attr("from", roomJid + "/" + nick).attr("to", s.jid);
            s.send(e.add(new Xml("error").attr("code", "407").attr("condition", "registration-required").text("Not a member of this room")));
            return;
        }
        if (!r.isMember(uid)) r.members.add(uid);
        boolean group = !r.persistent;
        r.occupants.remove(s);
        if (group) for (Map.Entry<Session, String> o : r.occupants.entrySet()) s.send(withTo(occupant(r, o.getKey(), o.getValue(), false), s.jid));
        r.occupants.put(s, nick);
        if (group) System.out.println("group chat " + r.jid + ": " + nick + " joined");
        Xml self = occupant(r, s, nick, false);
        self.get("x").add(new Xml("status").attr("code", "110"));
        s.send(withTo(self, s.jid));
        if (group) for (Session o : r.occupants.keySet()) if (o != s) o.send(withTo(occupant(r, s, nick, false), o.jid));
        if (r.persistent && !r.pin.isEmpty()) s.send(MessengerServer.custom("142", r.jid, s.jid).attr("chatroom", "1").addText("body", r.pin));
        if (s.user.muted.contains(r.jid)) s.send(MessengerServer.custom("86", r.jid, r.jid).addText("body", "0"));
        if (r.persistent) for (MessengerServer.FileRec f : new ArrayList<>(s.user.offlineFiles)) // sent while I was offline
            if (r.jid.equals(f.room)) { s.user.offlineFiles.remove(f); offerFile(srv, s, f, true); }
    }

    /**
     * A room's file waiting for me is offered once my session has joined the room: the app takes a room's offer only
     * for a room it has (the room list's answer), and a fresh phone asks for it after its first presence.
     */
    static boolean awaitsJoin(MessengerServer srv, Session s, MessengerServer.FileRec f) {
        Room r = f.room == null ? null : srv.rooms.get(f.room);
        return r != null && r.persistent && !r.occupants.containsKey(s);
    }

    static Xml withTo(Xml x, String to) { x.attrs.put("to", to); return x; }

    /** Explicit leave: a group chat member quits; a room member leaves for good only with room="1". */
    static void leave(MessengerServer srv, Session s, Room r, boolean forGood) {
        if (r == null) return;
        String nick = r.occupants.remove(s);
        String uid = s.user.id;
        if (!r.persistent) {
            if (nick != null) for (Session o : r.occupants.keySet()) o.send(withTo(occupant(r, s, nick, true), o.jid));
            boolean stillHere = r.occupants.keySet().stream().anyMatch(o -> o.user == s.user);
            if (!stillHere) { r.members.remove(uid); r.admins.remove(uid); if (uid.equals(r.owner)) r.owner = r.members.isEmpty() ? null : r.members.iterator().next(); }
            return;
        }
        if (forGood) { removeMember(srv, r, uid); pushRoomsToMembers(srv, r); }
    }

    /** A room member removed: the others see it left (resource = user id), the member sees itself removed. */
    static void removeMember(MessengerServer srv, Room r, String uid) {
        if (!r.isMember(uid)) return;
        r.members.remove(uid); r.admins.remove(uid);
        if (uid.equals(r.owner)) r.owner = !r.admins.isEmpty() ? r.admins.iterator().next() : r.members.isEmpty() ? null : r.members.iterator().next();
        User gone = srv.users.get(uid);
        for (String m : r.all()) {
            User u = srv.users.get(m);
            if (u != null) srv.deliver(u, new Xml("presence").attr("type", "unavailable").attr("from", r.jid + "/" + uid), false, null);
        }
        if (gone != null) {
            for (Session o : new ArrayList<>(r.occupants.keySet())) if (o.user == gone) r.occupants.remove(o);
            srv.deliver(gone, new Xml("presence").attr("type", "unavailable").attr("from", r.jid + "/" + gone.bare()), false, null);
            pushRooms(srv, gone, r.rsid);
        }
    }

    static void sessionGone(MessengerServer srv, Session s) {
        for (Room r : srv.rooms.values()) {
            String nick = r.occupants.remove(s);
            if (nick == null || r.persistent) continue;
            System.out.println("group chat " + r.jid + ": " + nick + " gone (its connection ended)");
            for (Session o : r.occupants.keySet()) o.send(withTo(occupant(r, s, nick, true), o.jid));
        }
    }

    static void inviteOrDecline(MessengerServer srv, Session s, Xml m, Xml x) {
        Room r = srv.rooms.get(MessengerServer.bare(m.a("to")));
        if (r == null) return;
        Xml inv = x.get("invite"), dec = x.get("decline");
        if (inv != null) {
            User u = srv.userOf(inv.a("to"));
            if (u == null) return;
            if (!r.isMember(u.id)) r.members.add(u.id);
            Xml out = MessengerServer.msg(null, r.jid, u.jid()).attr("id", m.a("id"));
            Xml ux = out.child("x").attr("xmlns", MessengerServer.MUC_USER);
            ux.add(new Xml("invite").attr("from", s.jid).add(new Xml("reason").text(inv.childText("reason"))));
            ux.addText("password", "");
            srv.deliver(u, out, true, null);
            if (r.persistent) { pushRooms(srv, u, r.rsid); pushRoomsToMembers(srv, r); }
        } else if (dec != null) {
            User u = srv.userOf(dec.a("to"));
            r.members.remove(s.user.id);
            if (u == null) return;
            Xml out = MessengerServer.msg(null, r.jid, u.jid()).attr("id", m.a("id"));
            out.child("x").attr("xmlns", MessengerServer.MUC_USER)
               .add(new Xml("decline").attr("from", s.jid).add(new Xml("reason").text(dec.childText("reason"))));
            srv.deliver(u, out, false, null);
        }
    }

    /** groupchat message / event / typing / edit to a room. */
    static void message(MessengerServer srv, Session s, Xml m) {
        Room r = srv.rooms.get(MessengerServer.bare(m.a("to")));
        String uid = s.user.id;
        if (r == null) { s.send(MessengerServer.error(m, "404", "item-not-found", "No such group")); return; }
        if (!r.isMember(uid) && !r.occupants.containsKey(s)) { s.send(MessengerServer.error(m, "403", "forbidden", "Not a member")); return; }
        String nick = r.occupants.getOrDefault(s, s.user.name);
        long now = System.currentTimeMillis();
        m.attrs.put("to", r.jid);
        m.attrs.put("from", r.jid + "/" + nick);
        m.attrs.put("type", "groupchat");
        if (m.a("dt") == null) m.attrs.put("dt", MessengerServer.fmt(now));
        Xml ev = m.get("x", MessengerServer.EV);
        String body = m.childText("body"), exist = m.a("existpacketid");
        if (ev != null && ev.get("id") != null) {
            for (String id : ev.childText("id").split(",")) {
                Msg o = srv.byId.get(id.trim());
                if (o == null) continue;
                if (ev.get("displayed") != null) o.displayed.putIfAbsent(uid, now);
                if (ev.get("delivered") != null) o.delivered.putIfAbsent(uid, now);
                if (ev.get("acknowledged") != null) o.acked.putIfAbsent(uid, now);
                if (ev.get("reacted") != null) { String rm = m.a("rm"); if (rm == null || rm.isEmpty()) o.reactions.remove(uid); else o.reactions.put(uid, rm); }
                if (ev.get("voted") != null) { String vm = m.a("vm"); if (vm == null || vm.isEmpty()) o.votes.remove(uid); else o.votes.put(uid, vm); }
            }
            if (ev.get("displayed") != null && ev.get("acknowledged") == null && ev.get("reacted") == null && ev.get("voted") == null) return;
            history(srv, r, m, uid, now);
            fanOut(srv, r, m, ev.get("reacted") != null || ev.get("acknowledged") != null ? null : s, false); // a reaction or acknowledgement comes back to its sender too
            return;
        }
        if (body == null && exist == null && m.get("subject") == null) { fanOut(srv, r, m, s, true); return; } // typing
        if (r.persistent && r.adminOnly && "member".equals(r.role(uid)) && exist == null) {
            s.send(MessengerServer.error(m, "403", "forbidden", "Only admins can send messages in this room"));
            return;
        }
        if (exist != null) {
            Msg o = srv.byId.get(exist);
            boolean admin = "1".equals(m.a("admin")) && ("A".equals(s.user.role) || "M".equals(s.user.role));
            if (o != null && !admin && now - o.time > MessengerServer.EDIT_MINUTES * 60_000L) {
                s.send(MessengerServer.msg("groupchat", r.jid + "/" + nick, s.jid).attr("id", m.a("id")).attr("existpacketid", exist)
                        .attr("errmsg", "Message Edit,Delete Time Expired."));
                return;
            }
            if (o != null) { o.body = body == null ? "" : body; o.edited = true; o.deleted = o.body.isEmpty(); }
            history(srv, r, m, uid, now);
        } else if (!srv.byId.containsKey(m.a("id"))) {
            Msg rec = srv.record(m, uid, null, r.jid, body, now);
            r.history.add(rec);
        }
        fanOut(srv, r, m, null, false);
    }

    static void history(MessengerServer srv, Room r, Xml m, String uid, long now) {
        Msg h = new Msg();
        h.id = m.a("id"); h.from = uid; h.room = r.jid; h.time = now; h.stanza = m.copy(); h.body = m.childText("body");
        r.history.add(h);
    }

    /**
     * To every occupant session (except one), and -- unless live-only -- to members who are not in the
     * room right now (kept for the next sign-in); a group chat's are flagged with gckey so the client opens the
     * chat, a room's are not (the client has the room already, and would take a gckey for a group chat).
     */
    static void fanOut(MessengerServer srv, Room r, Xml m, Session except, boolean liveOnly) {
        List<User> present = new ArrayList<>();
        for (Session o : r.occupants.keySet()) {
            present.add(o.user);
            if (o != except) o.send(withTo(m.copy(), o.jid));
        }
        if (liveOnly) return;
        for (String uid : r.all()) {
            User u = srv.users.get(uid);
            if (u == null || present.contains(u)) continue;
            Xml c = r.persistent ? m.copy() : m.copy().attr("gckey", r.jid);
            srv.deliver(u, c, true, null);
        }
    }

    static void iq(MessengerServer srv, Session s, Xml iq, Xml q, Xml res) {
        Room r = srv.rooms.get(MessengerServer.bare(iq.a("to")));
        if (r == null) { s.send(MessengerServer.error(iq, "404", "item-not-found", "No such group")); return; }
        res.attrs.put("from", r.jid);
        String uid = s.user.id;
        boolean admin = "owner".equals(r.role(uid)) || "admin".equals(r.role(uid));
        if (q.a("xmlns").endsWith("#owner")) { // room details
            Xml rq = new Xml("query").attr("xmlns", q.a("xmlns")).attr("name", r.name).attr("owner", r.owner == null ? "" : r.owner + "@" + srv.domain)
                    .attr("adminonly", r.adminOnly ? "1" : "0").attr("persistent", r.persistent ? "1" : "0");
            for (String m : r.all()) rq.add(new Xml("item").attr("jid", m + "@" + srv.domain).attr("affiliation", r.role(m)));
            s.send(res.add(rq));
            return;
        }
        Xml item = q.get("item");
        if ("get".equals(iq.a("type"))) {
            String aff = item == null ? null : item.a("affiliation");
            Xml rq = new Xml("query").attr("xmlns", q.a("xmlns"));
            for (String m : r.all())
                if (aff == null || aff.equals(r.role(m)) || (aff.equals("admin") && m.equals(r.owner)))
                    rq.add(new Xml("item").attr("jid", m + "@" + srv.domain).attr("affiliation", r.role(m)));
            s.send(res.add(rq));
            return;
        }
        if (item == null || !"none".equals(item.a("role"))) { s.send(MessengerServer.error(iq, "400", "bad-request", "")); return; }
        if (r.persistent && !admin) { s.send(MessengerServer.error(iq, "403", "forbidden", "Only owner and admins can remove")); return; }
        String nick = item.a("nick");
        String reason = item.childText("reason");
        List<Session> kicked = new ArrayList<>();
        for (Map.Entry<Session, String> o : r.occupants.entrySet()) if (o.getValue().equals(nick)) kicked.add(o.getKey());
        User victim = kicked.isEmpty() ? srv.users.values().stream().filter(u -> u.name.equals(nick) || u.id.equals(nick)).findFirst().orElse(null) : kicked.get(0).user;
        if (victim == null) { s.send(MessengerServer.error(iq, "404", "item-not-found", "No such occupant")); return; }
        for (Session k : kicked) {
            r.occupants.remove(k);
            Xml p = occupant(r, k, nick, true);
            Xml it = p.get("x").get("item");
            it.add(new Xml("actor").attr("jid", s.jid)).add(new Xml("reason").text(reason));
            p.get("x").add(new Xml("status").attr("code", "307"));
            k.send(withTo(p.copy(), k.jid));
            for (Session o : r.occupants.keySet()) o.send(withTo(p.copy(), o.jid));
        }
        if (r.persistent) { removeMember(srv, r, victim.id); pushRoomsToMembers(srv, r); }
        else { r.members.remove(victim.id); r.admins.remove(victim.id); }
        s.send(res);
    }

    // ---- room list (cmd 65) and room administration (cmd 68) ----------------------------------
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String roomJson(MessengerServer srv, Room r, User me) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"jid\":").append(q(r.jid)).append(",\"name\":").append(q(r.name))
          .append(",\"owner\":").append(q(r.owner == null ? "" : r.owner + "@" + srv.domain));
        sb.append(",\"admins\":").append(jids(srv, r.admins)).append(",\"members\":").append(jids(srv, r.members));
        sb.append(",\"pkey\":").append(q(r.photoKey)).append(",\"adminonly\":").append(q(r.adminOnly ? "1" : "0"))
          .append(",\"pin\":").append(q(r.pin)).append(",\"mute\":").append(q(me.muted.contains(r.jid) ? "1" : "0"))
          .append(",\"rsid\":").append(q(r.rsid)).append('}');
        return sb.toString();
    }

    static String jids(MessengerServer srv, Iterable<String> ids) {
        StringBuilder sb = new StringBuilder("[");
        for (String id : ids) { if (sb.length() > 1) sb.append(','); sb.append(q(id + "@" + srv.domain)); }
        return sb.append(']').toString();
    }

    /** My rooms on this server (rsid null or "") or on the remote server rsid; the list says whose it is (attr rsid). */
    static Xml roomList(MessengerServer srv, User me, String id, String rsid) {
        String server = rsid == null ? "" : rsid;
        StringBuilder sb = new StringBuilder("[");
        for (Room r : srv.rooms.values()) {
            if (!r.persistent || !r.isMember(me.id) || !r.rsid.equals(server)) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(roomJson(srv, r, me));
        }
        Xml x = MessengerServer.custom("65", srv.domain, me.jid()).addText("body", sb.append(']').toString());
        if (id != null) x.attrs.put("id", id);
        if (!server.isEmpty()) x.attrs.put("rsid", server);
        return x;
    }

    static void pushRooms(MessengerServer srv, User u, String rsid) { srv.deliver(u, roomList(srv, u, null, rsid), false, null); }

    static void pushRoomsToMembers(MessengerServer srv, Room r) { for (String m : r.all()) { User u = srv.users.get(m); if (u != null) pushRooms(srv, u, r.rsid); } }

    /** cmd 68: NEWID / AVAILABLE / CREATE / UPDATE / DELETE. */
    static void admin(MessengerServer srv, Session s, Xml m) {
        String mode = String.valueOf(m.a("mode")).toUpperCase();
        Xml rep = MessengerServer.custom("68", srv.domain, s.jid).attr("id", m.a("id")).attr("mode", mode);
        String to = m.a("to") == null ? "" : MessengerServer.bare(m.a("to"));
        String name = m.a("name");
        Room r = srv.rooms.get(to);
        User me = s.user;
        switch (mode) {
            case "NEWID": {
                String id;
                do { id = "r" + srv.randomHex(4); } while (srv.rooms.containsKey(id + "@" + srv.conference));
                s.send(rep.attr("success", "1").addText("body", id + "@" + srv.conference));
                return;
            }
            case "AVAILABLE": {
                boolean free = r == null && srv.rooms.values().stream().noneMatch(x -> x.persistent && x.name.equalsIgnoreCase(String.valueOf(name).trim()));
                s.send(rep.attr("success", "1").addText("body", free ? "1" : "0"));
                return;
            }
            case "CREATE": {
                if (r != null || name == null || name.trim().isEmpty()) { s.send(rep.attr("success", "0").addText("body", r != null ? "Room exists" : "Name required")); return; }
                r = new Room();
                r.jid = to.contains("@") ? to : to + "@" + srv.conference; r.name = name.trim(); r.persistent = true;
                String owner = MessengerServer.node(m.a("owner"));
                r.owner = srv.users.containsKey(owner) ? owner : me.id;
                fill(srv, r, m);
                srv.rooms.put(r.jid, r);
                s.send(rep.attr("success", "1").addText("body", r.jid));
                pushRoomsToMembers(srv, r);
                return;
            }
            case "UPDATE":
            case "DELETE": {
                if (r == null || !r.persistent) { s.send(rep.attr("success", "0").addText("body", "No such room")); return; }
                String role = r.role(me.id);
                if (!role.equals("owner") && !role.equals("admin") && !"A".equals(me.role)) { s.send(rep.attr("success", "0").addText("body", "Not allowed")); return; }
                if (mode.equals("DELETE")) {
                    List<String> was = new ArrayList<>(r.all());
                    srv.rooms.remove(r.jid);
                    for (String uid : was) { User u = srv.users.get(uid); if (u != null) pushRooms(srv, u, r.rsid); }
                    s.send(rep.attr("success", "1").addText("body", ""));
                    return;
                }
                List<String> before = new ArrayList<>(r.all());
                if (name != null && !name.trim().isEmpty()) r.name = name.trim();
                String owner = MessengerServer.node(m.a("owner"));
                if (srv.users.containsKey(owner)) r.owner = owner;
                if (m.a("photo") != null && m.a("photo").isEmpty()) { r.photo = null; r.photoKey = ""; photoChanged(srv, r); }
                fill(srv, r, m);
                s.send(rep.attr("success", "1").addText("body", r.jid));
                for (String uid : before)
                    if (!r.isMember(uid)) { // removed members see it
                        r.members.add(uid);
                        removeMember(srv, r, uid);
                    }
                pushRoomsToMembers(srv, r);
                return;
            }
            default:
                s.send(rep.attr("success", "0").addText("body", "Unknown mode"));
        }
    }

    private static void fill(MessengerServer srv, Room r, Xml m) {
        if (m.a("adminonly") != null) r.adminOnly = "1".equals(m.a("adminonly")) || "true".equals(m.a("adminonly"));
        if (m.a("admins") != null) { r.admins.clear(); for (String j : MessengerServer.split(m.a("admins"), "[,;]")) add(srv, r.admins, r, j); }
        if (m.a("members") != null) { r.members.clear(); for (String j : MessengerServer.split(m.a("members"), "[,;]")) add(srv, r.members, r, j); }
        r.members.removeAll(r.admins);
    }

    private static void add(MessengerServer srv, java.util.Set<String> set, Room r, String jid) {
        String id = jid.contains("@") ? MessengerServer.node(jid) : jid.toLowerCase();
        if (srv.users.containsKey(id) && !id.equals(r.owner)) set.add(id);
    }

    // ---- files and photos ---------------------------------------------------------------------
    static void fileToRoom(MessengerServer srv, Session s, MessengerServer.FileRec f) {
        Room r = srv.rooms.get(f.room);
        for (String uid : r.all()) {
            User u = srv.users.get(uid);
            if (u == null || u == s.user) continue;
            boolean live = false;
            for (Session o : u.sessions) if (o.ready && o.flushed) { offerFile(srv, o, f, false); live = true; }
            if (!live) u.offlineFiles.add(f);
        }
    }

    /** A room's file offered to a member's session, at once or (offline) at its next sign-in, as the room's. */
    static void offerFile(MessengerServer srv, Session o, MessengerServer.FileRec f, boolean offline) {
        Room r = srv.rooms.get(f.room);
        if (r == null) return; // the room is gone
        User by = srv.users.get(f.from);
        String nick = by.name;
        for (Session x : by.sessions) nick = r.occupants.getOrDefault(x, nick);
        // the sender as the client reads a room's offer: a room's by its JID (OutputMessengerChatService looks up the
        // name), a remote server's room and a group chat by the name it shows
        String from = r.jid + "/" + (r.persistent && r.rsid.isEmpty() ? by.bare() : nick);
        Map<String, String> fl = new LinkedHashMap<>(srv.offerFlags(f, o.user, offline));
        fl.put("chatroomkey", r.jid);
        if (r.persistent) fl.put("chatroom", "1");
        o.offer(f.name, f.data, fl, from, null);
    }

    /** A room photo upload (file name = new photo key). */
    static void roomPhoto(MessengerServer srv, Session s, String roomJid, MessengerServer.FileRec f) {
        Room r = srv.rooms.get(roomJid);
        if (r == null) return;
        String role = r.role(s.user.id);
        if (!role.equals("owner") && !role.equals("admin")) return;
        r.photo = f.data;
        String key = f.name;
        int dot = key.lastIndexOf('.');
        r.photoKey = dot > 0 ? key.substring(0, dot) : key;
        photoChanged(srv, r);
    }

    static void photoChanged(MessengerServer srv, Room r) {
        for (String uid : r.all()) {
            User u = srv.users.get(uid);
            if (u != null) srv.deliver(u, MessengerServer.custom("114", r.jid, u.jid()).addText("body", r.photoKey), false, null);
        }
    }
}
