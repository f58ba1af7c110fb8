/*
 * Stand-in for the proprietary messenger server (which cannot be had): the drive plug-in.
 * Every user has a drive, every room has one; files keep all their
 * versions in memory. Requests are custom messages with pluginid DRIVE: list / sort / search in pages
 * (cmd 125), delete to the trash (127), versions (128, in the "privalia" body), version key (131),
 * trash list (132), and cmd 124 by dtype (folders, rename, share, restore, the upload conflict
 * answer). Files go up as file offers with drivefile="1" (to my JID, a room, or a shared file's
 * owner) and come down with cmd 66 drivefile="1" as an offer from my own JID. Called under the
 * server's lock.
 */
package standin.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.MessengerServer.Room;
import standin.server.MessengerServer.User;

import static standin.server.Notes.str;
import static standin.server.Notes.uid;

final class Drive {
    static final DateTimeFormatter VDATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final String SEP = "\\";

    /** A file or (name "") a folder, in a user's drive (owner) or a room's (room). */
    static final class Item {
        String key, owner = "", room = "", folder = "", name = "", createdBy; // folder: the file's folder, or the folder's own path
        long created, trashed;                                                 // trashed: when it went to the trash, 0 = not
        final List<Version> versions = new ArrayList<>();                       // oldest first
        final Map<String, String> shares = new LinkedHashMap<>();             // user id or "-1" (everyone) -> role R / W / O
        boolean isFolder() { return name.isEmpty(); }
        Version current() { return versions.get(versions.size() - 1); }
        String parent() { return !isFolder() ? folder : folder.contains(SEP) ? folder.substring(0, folder.lastIndexOf(SEP)) : ""; }
        String label() { return isFolder() ? folder.substring(folder.lastIndexOf(SEP) + 1) : name; }
        long time() { return isFolder() ? created : current().time; }
        long size() { return isFolder() ? 0 : current().data.length; }
    }

    static final class Version { String key, name, by; long time; byte[] data; }

    /** An upload waiting for the client's answer to a conflict (cmd 124 keep / replace / cancel). */
    static final class Pending { Item target; String decision; Session s; Session.Upload up; }

    final MessengerServer srv;
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Pending> pending = new HashMap<>();    // by upload stream id
    final Map<Session, String> lastUpload = new HashMap<>(); // file key of a session's last upload (cmd 131 updateonly)

    Drive(MessengerServer srv) { this.srv = srv; }

    // ---- access -------------------------------------------------------------------------------
    /** The drive a request names: {owner, room}; {"*",""} = All, {"-1",""} = shared to me; null = none of mine. */
    String[] space(Session s, String to) {
        if (to == null || to.isEmpty()) return new String[]{"*", ""};
        if (MessengerServer.node(to).equals("-1")) return new String[]{"-1", ""};
        if (srv.isRoomJid(to)) { Room r = srv.rooms.get(MessengerServer.bare(to)); return r == null || !r.isMember(s.user.id) ? null : new String[]{"", r.jid}; }
        User u = srv.userOf(to);
        return u == s.user ? new String[]{u.id, ""} : null;
    }

    /** My role on an item: O owner, W write, R read, "" none. */
    String role(Item f, String me) {
        if (!f.room.isEmpty()) {
            Room r = srv.rooms.get(f.room);
            if (r == null || !r.isMember(me)) return "";
            String rr = r.role(me);
            return me.equals(f.createdBy) || rr.equals("owner") || rr.equals("admin") || "A".equals(srv.users.get(me).role) ? "O" : r.adminOnly ? "R" : "W";
        }
        if (f.owner.equals(me)) return "O";
        String r = f.shares.containsKey(me) ? f.shares.get(me) : f.shares.get("-1");
        return r == null ? "" : r;
    }

    boolean writes(Item f, String me) { String r = role(f, me); return r.equals("O") || r.equals("W"); }

    boolean inSpace(Item f, String[] sp) { return sp[1].isEmpty() ? f.room.isEmpty() && f.owner.equals(sp[0]) : f.room.equals(sp[1]); }

    Item folder(String[] sp, String path) {
        for (Item f : items.values()) if (f.isFolder() && f.trashed == 0 && inSpace(f, sp) && f.folder.equalsIgnoreCase(path)) return f;
        return null;
    }

    Item file(String[] sp, String folder, String name) {
        for (Item f : items.values()) if (!f.isFolder() && f.trashed == 0 && inSpace(f, sp) && f.folder.equalsIgnoreCase(folder) && f.name.equalsIgnoreCase(name)) return f;
        return null;
    }

    Item newItem(String[] sp, String folder, String name, String by) {
        Item f = new Item();
        f.key = (name.isEmpty() ? "F" : "D") + srv.randomHex(8);
        f.owner = sp[1].isEmpty() ? sp[0] : ""; f.room = sp[1]; f.folder = folder; f.name = name; f.createdBy = by; f.created = System.currentTimeMillis();
        items.put(f.key, f);
        return f;
    }

    /** Creates the folder and any missing parents. */
    void ensureFolder(String[] sp, String path, String by) {
        if (path.isEmpty() || folder(sp, path) != null) return;
        if (path.contains(SEP)) ensureFolder(sp, path.substring(0, path.lastIndexOf(SEP)), by);
        newItem(sp, path, "", by);
    }

    Version addVersion(Item f, byte[] data, String by) {
        Version v = new Version();
        v.key = srv.randomHex(8); v.by = by; v.time = System.currentTimeMillis(); v.data = data;
        v.name = "V" + (f.versions.size() + 1) + "_" + f.name;
        f.versions.add(v);
        return v;
    }

    /** "a.txt" -> "a (1).txt" ... the first name not used in that folder. */
    String freeName(String[] sp, String folder, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String n = name;
        for (int i = 1; file(sp, folder, n) != null; i++) n = base + " (" + i + ")" + ext;
        return n;
    }

    static String keyOf(String path) { String[] p = str(path).split("\\\\"); return p.length == 3 ? p[1] : str(path); }

    Map<String, Object> json(Item f, String me) {
        User c = srv.users.get(f.createdBy);
        Version v = f.isFolder() ? null : f.current();
        return WallServer.map("UserID", f.room.isEmpty() ? uid(f.owner) : 0L, "RoomKey", f.room, "FileKey", f.key, "FileName", f.name,
                "VersionKey", v == null ? "" : v.key, "ModifiedDate", MessengerServer.fmt(f.trashed != 0 ? f.trashed : f.time()),
                "ModifiedBy", uid(v == null ? f.createdBy : v.by), "SubFolder", f.folder, "FileSize", f.size(), "isSharedAll", f.shares.containsKey("-1"),
                "CreatedBy", uid(f.createdBy), "CreatedName", c == null ? "" : c.name, "Role", role(f, me), "SharedUserCount", (long) f.shares.size());
    }

    Xml reply(Xml m) { return Commands.reply(srv, m, m.a("cmd")).attr("dtype", m.a("dtype")).attr("rsid", m.a("rsid")); }

    // ---- requests -----------------------------------------------------------------------------
    void handle(Session s, Xml m) {
        String me = s.user.id;
        switch (String.valueOf(m.a("cmd"))) {
            case "125": list(s, m); return;
            case "132": trash(s, m); return;
            case "127": delete(s, m); return;
            case "128": { // versions, newest first: name<<yyyy-MM-dd HH:mm:ss<<user id<<size||...
                Item f = items.get(m.childText("body"));
                if (f == null || f.isFolder() || role(f, me).isEmpty()) { s.send(reply(m).attr("err", Commands.NOT_FOUND)); return; }
                StringBuilder sb = new StringBuilder();
                for (int i = f.versions.size() - 1; i >= 0; i--) {
                    Version v = f.versions.get(i);
                    sb.append(sb.length() > 0 ? "||" : "").append(v.name).append("<<").append(VDATE.format(Instant.ofEpochMilli(v.time)))
                      .append("<<").append(v.by).append("<<").append(v.data.length);
                }
                s.send(reply(m).add(new Xml("body").attr("xml:lang", "privalia").text(sb.toString())));
                return;
            }
            case "131": { // id = file key ("" with updateonly: my last upload): the current version key and my role
                String key = m.a("id") == null || m.a("id").isEmpty() ? lastUpload.getOrDefault(s, "") : m.a("id");
                Item f = items.get(key);
                boolean ok = f != null && !f.isFolder() && !role(f, me).isEmpty();
                s.send(reply(m).attr("role", ok ? role(f, me) : "").addText("body", ok ? f.current().key : ""));
                return;
            }
            case "124": command(s, m); return;
            default:
        }
    }

    /** cmd 125: to = my JID (My), a room, -1@domain (shared to me), none (All); folder, orderby, ordertype, sval, tmsg, mid. */
    void list(Session s, Xml m) {
        String me = s.user.id;
        String[] sp = space(s, m.a("to"));
        if (sp == null) { s.send(reply(m).attr("err", "No such drive").addText("body", "{\"DriveFiles\":[]}")); return; }
        String folder = str(m.a("folder")), sval = str(m.a("sval")).toLowerCase();
        List<Item> list = new ArrayList<>();
        for (Item f : items.values()) {
            if (f.trashed != 0 || role(f, me).isEmpty()) continue;
            boolean flat = sp[0].equals("*") || sp[0].equals("-1"); // All / shared to me: files of every folder
            if (sp[0].equals("*") ? f.isFolder() : sp[0].equals("-1") ? f.isFolder() || !f.room.isEmpty() || f.owner.equals(me) : !inSpace(f, sp)) continue;
            if (!sval.isEmpty()) { if (!f.label().toLowerCase().contains(sval) || !(flat || folder.isEmpty() || f.folder.startsWith(folder + SEP) || f.parent().equals(folder))) continue; }
            else if (!flat && !f.parent().equals(folder)) continue;
            list.add(f);
        }
        Comparator<Item> by = "date".equals(m.a("orderby")) ? Comparator.comparingLong(Item::time)
                : "size".equals(m.a("orderby")) ? Comparator.comparingLong(Item::size) : Comparator.comparing(f -> f.label().toLowerCase());
        if ("desc".equals(m.a("ordertype"))) by = by.reversed();
        list.sort(Comparator.comparing((Item f) -> !f.isFolder()).thenComparing(by));
        s.send(reply(m).addText("body", files(page(list, m), me)));
    }

    /** tmsg items after the one whose key is mid. */
    static List<Item> page(List<Item> list, Xml m) {
        int from = 0, n = 15;
        try { n = Integer.parseInt(m.a("tmsg")); } catch (Exception ignored) { }
        for (int i = 0; i < list.size(); i++) if (list.get(i).key.equals(m.a("mid"))) from = i + 1;
        return list.subList(from, Math.min(list.size(), from + n));
    }

    String files(List<Item> list, String me) {
        List<Object> out = new ArrayList<>();
        for (Item f : list) out.add(json(f, me));
        return WallServer.Json.write(WallServer.map("DriveFiles", out));
    }

    /** cmd 132: the drive's trash, last deleted first, in pages after mid; yearmonth = month of the last one sent. */
    void trash(Session s, Xml m) {
        String me = s.user.id;
        String[] sp = space(s, m.a("to"));
        List<Item> list = new ArrayList<>();
        for (Item f : items.values()) if (f.trashed != 0 && sp != null && inSpace(f, sp) && !role(f, me).isEmpty()) list.add(f);
        list.sort(Comparator.comparingLong((Item f) -> -f.trashed));
        List<Item> sent = page(list, m);
        String ym = sent.isEmpty() ? str(m.a("yearmonth")) : MessengerServer.fmt(sent.get(sent.size() - 1).trashed).substring(0, 7);
        s.send(reply(m).attr("yearmonth", ym).addText("body", files(sent, me)));
    }

    /** cmd 127: body = file key, or a folder path with folder="1" (the folder goes, its files go to the trash). */
    void delete(Session s, Xml m) {
        String me = s.user.id, body = str(m.childText("body"));
        if ("1".equals(m.a("folder"))) {
            String[] sp = space(s, m.a("to"));
            Item dir = sp == null ? null : folder(sp, body);
            if (dir == null || !role(dir, me).equals("O")) { s.send(reply(m).attr("err", dir == null ? "Folder not found" : "Not allowed to delete this folder")); return; }
            long now = System.currentTimeMillis();
            for (Item f : new ArrayList<>(items.values())) {
                if (!inSpace(f, sp) || !(f.folder.equalsIgnoreCase(dir.folder) || f.folder.startsWith(dir.folder + SEP))) continue;
                if (f.isFolder()) items.remove(f.key); else if (f.trashed == 0) f.trashed = now;
            }
            s.send(reply(m).addText("body", body));
            return;
        }
        Item f = items.get(body);
        if (f == null || f.trashed != 0) { s.send(reply(m).attr("err", Commands.NOT_FOUND)); return; }
        if (!role(f, me).equals("O")) { s.send(reply(m).attr("err", "Read only")); return; }
        f.trashed = System.currentTimeMillis();
        s.send(reply(m).addText("body", body));
    }

    /** cmd 124 by dtype. */
    void command(Session s, Xml m) {
        String me = s.user.id, type = str(m.a("dtype")), body = str(m.childText("body"));
        Item f = items.get(str(m.a("id")));
        switch (type) {
            case "keep": case "replace": case "cancel": { // the answer to an upload conflict (hash = the upload's stream id)
                Pending p = pending.get(str(m.a("hash")));
                if (p == null) return;
                p.decision = type;
                if (p.up != null) finish(p.s, p.up);
                return;
            }
            case "createfolder": {
                String[] sp = space(s, m.a("to"));
                Room r = sp == null || sp[1].isEmpty() ? null : srv.rooms.get(sp[1]);
                if (sp == null || body.isEmpty() || (r != null && r.adminOnly && r.role(me).equals("member"))) { s.send(reply(m).attr("err", "Not allowed to create folder.")); return; }
                if (folder(sp, body) != null) { s.send(reply(m).attr("err", "Folder already exists")); return; }
                ensureFolder(sp, body, me);
                s.send(reply(m).addText("body", body));
                return;
            }
            case "sharedusers": {
                if (f == null || role(f, me).isEmpty()) { s.send(reply(m).attr("err", Commands.NOT_FOUND).addText("body", "[]")); return; }
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, String> e : f.shares.entrySet()) l.add(WallServer.map("UserID", uid(e.getKey()), "Role", e.getValue()));
                s.send(reply(m).addText("body", WallServer.Json.write(l)));
                return;
            }
            case "addsharedusers": case "addnewsharedusers": { // the whole list (owner only) / users added from a chat
                boolean all = type.equals("addsharedusers");
                if (f == null || (all ? !role(f, me).equals("O") : role(f, me).isEmpty())) { if (all) s.send(reply(m).attr("err", "Not allowed to share")); return; }
                if (all) f.shares.clear();
                for (Object o : Notes.arr(body)) {
                    Map<String, Object> u = Notes.cast(o);
                    String id = str(u.containsKey("UserID") ? u.get("UserID") : u.get("UserId"));
                    User user = srv.users.get(id);
                    if (!id.equals("-1") && (user == null || user.id.equals(f.owner))) continue;
                    String key = id.equals("-1") ? "-1" : user.id, r = str(u.get("Role")).isEmpty() ? "R" : str(u.get("Role"));
                    if (all || !f.shares.containsKey(key)) f.shares.put(key, r);
                }
                if (all) s.send(reply(m).addText("body", ""));
                return;
            }
            case "renamefile": case "renamefolder": {
                if (f == null && type.equals("renamefolder")) { String[] sp = space(s, m.a("to")); f = sp == null ? null : folder(sp, str(m.a("folder"))); }
                if (f == null || f.trashed != 0) { s.send(reply(m).attr("err", Commands.NOT_FOUND)); return; }
                if (!writes(f, me) || body.isEmpty() || body.contains(SEP)) { s.send(reply(m).attr("err", body.isEmpty() || body.contains(SEP) ? "Invalid name" : "Read only")); return; }
                String[] sp = {f.owner, f.room};
                if (f.isFolder()) {
                    String old = f.folder, path = (f.parent().isEmpty() ? "" : f.parent() + SEP) + body;
                    if (folder(sp, path) != null) { s.send(reply(m).attr("err", "Folder already exists")); return; }
                    for (Item x : items.values())
                        if (inSpace(x, sp) && (x.folder.equals(old) || x.folder.startsWith(old + SEP))) x.folder = path + x.folder.substring(old.length());
                } else {
                    Item same = file(sp, f.folder, body);
                    if (same != null && same != f) { s.send(reply(m).attr("err", "A file with this name already exists")); return; }
                    f.name = body;
                }
                s.send(reply(m).addText("body", body));
                return;
            }
            case "versionrestore": { // hash = file key, body = owner\key\version name: that version becomes the newest
                f = items.get(str(m.a("hash")));
                String name = body.substring(body.lastIndexOf(SEP) + 1);
                Version old = null;
                if (f != null) for (Version v : f.versions) if (v.name.equals(name)) old = v;
                if (old == null || !writes(f, me)) { s.send(reply(m).attr("err", old == null ? Commands.NOT_FOUND : "Read only")); return; }
                s.send(reply(m).addText("body", addVersion(f, old.data, me).key));
                return;
            }
            case "restore": { // body = owner\key\trash name: back to its folder (made again if gone), renamed if the name is taken
                f = items.get(keyOf(body));
                if (f == null || f.trashed == 0 || !role(f, me).equals("O")) { s.send(reply(m).attr("err", Commands.NOT_FOUND)); return; }
                String[] sp = {f.owner, f.room};
                ensureFolder(sp, f.folder, me);
                f.name = freeName(sp, f.folder, f.name);
                f.trashed = 0;
                s.send(reply(m).addText("body", f.key));
                return;
            }
            default: s.send(reply(m).attr("err", "Unknown request " + type));
        }
    }

    /** cmd 66 drivefile="1": id = file key (or the key in filename), [version="1"], [trash="1"]: the file offered from my own JID. */
    void download(Session s, Xml m) {
        String me = s.user.id, path = str(m.a("filename"));
        Item f = items.get(str(m.a("id")));
        if (f == null) f = items.get(keyOf(path));
        Version v = null;
        if (f != null && !f.isFolder() && !role(f, me).isEmpty() && (f.trashed == 0 || "1".equals(m.a("trash")))) {
            v = f.current();
            if ("1".equals(m.a("version"))) { String name = path.substring(path.lastIndexOf(SEP) + 1); v = null; for (Version x : f.versions) if (x.name.equals(name)) v = x; }
        }
        if (v == null) {
            s.send(MessengerServer.custom("67", srv.domain, s.jid).attr("hash", str(m.a("id"))).attr("drivefile", "1").attr("filename", path)
                    .addText("body", Commands.NOT_FOUND));
            return;
        }
        User c = srv.users.get(f.createdBy);
        Map<String, String> fl = new LinkedHashMap<>();
        fl.put("drivefile", "1");
        fl.put("orghash", f.key);
        if (m.a("pluginid") != null) fl.put("pluginid", m.a("pluginid"));
        fl.put("silent", "1");
        fl.put("dt", MessengerServer.fmt(v.time));
        fl.put("driveversionkey", f.current().key);
        fl.put("drivecreatedby", f.createdBy);
        fl.put("drivecreatedbyname", c == null ? "" : c.name);
        s.offer("1".equals(m.a("version")) ? v.name : f.name, v.data, fl, s.jid, null);
    }

    // ---- uploads ------------------------------------------------------------------------------
    /** Refusal text for a drive file offer, or null. */
    String check(Session s, Session.Upload up) {
        String me = s.user.id;
        if ("1".equals(up.flags.get("drivemodifyfile"))) {
            Item f = items.get(str(up.flags.get("orghash")));
            return f == null || f.isFolder() || f.trashed != 0 ? Commands.NOT_FOUND : writes(f, me) ? null : "Read only";
        }
        String[] sp = space(s, up.to);
        if (sp == null || sp[0].equals("*") || sp[0].equals("-1")) return "Read only";
        Room r = sp[1].isEmpty() ? null : srv.rooms.get(sp[1]);
        return r != null && r.adminOnly && r.role(me).equals("member") ? "Read only" : null;
    }

    /** After the accept: cmd 124 with the conflict text (always for a modified file: an empty body = no conflict). */
    void offered(Session s, Session.Upload up) {
        Xml c = MessengerServer.custom("124", srv.domain, s.jid).attr("hash", up.sid);
        Pending p = new Pending();
        if ("1".equals(up.flags.get("drivemodifyfile"))) {
            Item f = items.get(up.flags.get("orghash"));
            Version v = f.current();
            User by = srv.users.get(v.by);
            boolean conflict = !v.key.equals(up.flags.get("drivevkey"));
            c.attr("orghash", f.key).addText("body", conflict ? f.name + " was changed by " + (by == null ? v.by : by.name) + " on "
                    + VDATE.format(Instant.ofEpochMilli(v.time)) + " (GMT) after you opened it. Replace it with your copy?" : "");
            if (conflict) { p.target = f; pending.put(up.sid, p); }
            s.send(c);
            return;
        }
        String[] sp = space(s, up.to);
        Item same = file(sp, str(up.flags.get("folder")), up.name);
        if (same == null) return;
        p.target = same;
        pending.put(up.sid, p);
        s.send(c.attr("orghash", same.key).addText("body", "A file named " + up.name + " already exists in this folder."));
    }

    /** The bytes are in: stored at once, or once the client has answered the conflict. */
    void uploaded(Session s, Session.Upload up) {
        Pending p = pending.get(up.sid);
        if (p != null && p.decision == null) { p.s = s; p.up = up; return; }
        finish(s, up);
    }

    void finish(Session s, Session.Upload up) {
        Pending p = pending.remove(up.sid);
        String decision = p == null ? "" : p.decision;
        Xml close = new Xml("close").attr("xmlns", Session.IBB).attr("sid", up.sid);
        if ("cancel".equals(decision)) { s.send(close.attr("error", "Upload cancelled")); return; }
        String me = s.user.id;
        byte[] data = up.data.toByteArray();
        Item f;
        if ("1".equals(up.flags.get("drivemodifyfile")) || "replace".equals(decision)) {
            f = p != null && p.target != null ? p.target : items.get(str(up.flags.get("orghash")));
            if (f == null || f.trashed != 0) { s.send(close.attr("error", Commands.NOT_FOUND)); return; }
        } else {
            String[] sp = space(s, up.to);
            String folder = str(up.flags.get("folder"));
            ensureFolder(sp, folder, me);
            f = newItem(sp, folder, freeName(sp, folder, up.name), me);
        }
        addVersion(f, data, me);
        lastUpload.keySet().removeIf(x -> !x.ready);
        lastUpload.put(s, f.key);
        s.send(close);
    }
}
