/*
 * Stand-in for the proprietary messenger server (which cannot be had): the exchanges of the client's
 * status, device, settings and sync listeners (stubs/smack/WIRE.md 7, second part): message status
 * sync (cmd 75), status history (cmd 116), leave settings (cmd 134 USERSETTINGS), and the pushes
 * that tell clients something changed: sign-in on another device (100), devices changed (101), chat
 * appearance (143), client update (41 / 52); Tasks (117) and Notes (139) push through push(). Called
 * under the server's lock.
 */
package standin.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.MessengerServer.Device;
import standin.server.MessengerServer.Msg;
import standin.server.MessengerServer.User;

final class Pushes {
    private Pushes() { }

    static final int HISTORY_MAX = 100;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Requests handled here (true = answered); the other cmd 134 modes are Tasks.leave. */
    static boolean handle(MessengerServer srv, Session s, Xml m, String cmd) {
        switch (cmd) {
            case "75": statusSync(srv, s, m); return true;
            case "116": statusHistory(srv, s, m); return true;
            case "134":
                if (!"USERSETTINGS".equalsIgnoreCase(m.a("leavemode"))) return false;
                leaveSettings(srv, s, m);
                return true;
            default: return false;
        }
    }

    // ---- message status sync (cmd 75) ---------------------------------------------------------
    /** One status event: category, message id, time, user id, chat (the peer's bare JID). */
    static final class Event {
        final String cat, id, user, chat; final long time;
        Event(String cat, String id, long time, String user, String chat) { this.cat = cat; this.id = id; this.time = time; this.user = user; this.chat = chat; }
        boolean is(String[] key) { return key.length >= 3 && cat.equals(key[0]) && id.equals(key[1]) && user.equals(key[2]); }
        String line() { return cat + "|" + id + "|" + MessengerServer.fmt(time) + "|" + user + "|" + chat; }
    }

    /** D = the peer displayed my message, R = I displayed the peer's, A = acknowledged; oldest first. */
    static List<Event> events(MessengerServer srv, User me) {
        List<Event> all = new ArrayList<>();
        for (Msg r : srv.log) {
            if (r.room != null || "announcement".equals(r.type) || r.to == null) continue;
            if (me.id.equals(r.from) && !me.id.equals(r.to)) {
                User peer = srv.users.get(r.to);
                String chat = peer == null ? r.to : peer.bare();
                for (Map.Entry<String, Long> e : r.displayed.entrySet()) if (!e.getKey().equals(me.id)) all.add(new Event("D", r.id, e.getValue(), e.getKey(), chat));
                for (Map.Entry<String, Long> e : r.acked.entrySet()) if (!e.getKey().equals(me.id)) all.add(new Event("A", r.id, e.getValue(), e.getKey(), chat));
            } else if (me.id.equals(r.to) && !me.id.equals(r.from)) {
                User peer = srv.users.get(r.from);
                String chat = peer == null ? r.from : peer.bare();
                if (r.displayed.containsKey(me.id)) all.add(new Event("R", r.id, r.displayed.get(me.id), me.id, chat));
                if (r.acked.containsKey(me.id)) all.add(new Event("A", r.id, r.acked.get(me.id), me.id, chat));
            }
        }
        all.sort(Comparator.comparingLong(e -> e.time));
        return all;
    }

    static void statusSync(MessengerServer srv, Session s, Xml m) {
        List<Event> all = events(srv, s.user);
        String mid = m.a("mid") == null ? "" : m.a("mid");
        int max = 100;
        try { max = Integer.parseInt(m.a("tmsg")); } catch (Exception ignored) { }
        int from = Math.max(0, all.size() - max);
        if (!mid.isEmpty()) {
            String[] key = mid.split("\\|", -1);
            for (int i = 0; i < all.size(); i++) if (all.get(i).is(key)) { from = i + 1; break; }
        }
        StringBuilder sb = new StringBuilder();
        for (Event e : all.subList(Math.min(from, all.size()), all.size())) sb.append(sb.length() > 0 ? "," : "").append(e.line());
        s.send(Commands.reply(srv, m, "75").addText("body", sb.toString()));
    }

    // ---- status history (cmd 116) -------------------------------------------------------------
    static String label(Xml presence) {
        if ("unavailable".equals(presence.a("type"))) return "Offline";
        String show = presence.childText("show");
        if (show == null || show.equals("chat") || show.equals("available")) return "Online";
        switch (show) {
            case "away": case "xa": return "Away";
            case "dnd": return "Busy";
            case "lunch": return "Lunch";
            case "meet": return "Meeting";
            case "mobile": return "Mobile";
            default: return show;
        }
    }

    /** Called on every presence change of a user: a new status is put first in its history. */
    static void statusChanged(MessengerServer srv, User u) {
        Xml p = srv.presenceOf(u);
        String label = label(p);
        List<String> h = u.statusHistory;
        if (!h.isEmpty() && h.get(0).split("\\^", -1)[2].equals(label)) return;
        Instant now = Instant.now();
        String nid = p.a("nid") == null ? "0" : p.a("nid");
        h.add(0, DAY.format(now) + "^" + TIME.format(now) + "^" + label + "^" + STAMP.format(now) + "^" + nid);
        while (h.size() > HISTORY_MAX) h.remove(h.size() - 1);
    }

    static void statusHistory(MessengerServer srv, Session s, Xml m) {
        User u = srv.userOf(m.a("to"));
        String body = u == null ? "" : String.join("|", u.statusHistory);
        s.send(Commands.reply(srv, m, "116").addText("body", body));
    }

    // ---- leave settings (cmd 134 USERSETTINGS) ------------------------------------------------
    static String leaveSettingsJson(MessengerServer srv) {
        StringBuilder types = new StringBuilder(), holidays = new StringBuilder(), days = new StringBuilder();
        for (String[] f : srv.leave) {
            switch (f[0]) {
                case "leavetype":
                    types.append(types.length() > 0 ? "," : "").append("{\"Id\":").append(Integer.parseInt(f[1].trim()))
                         .append(",\"Name\":").append(Groups.q(f[2])).append(",\"Color\":").append(Groups.q(f[3]))
                         .append(",\"IsDefault\":").append("1".equals(f[4])).append('}');
                    break;
                case "holiday":
                    holidays.append(holidays.length() > 0 ? "," : "").append("{\"Name\":").append(Groups.q(f[2]))
                            .append(",\"HolidayDate\":").append(Groups.q(f[1])).append(",\"IsEveryYear\":").append("1".equals(f[3])).append('}');
                    break;
                case "nonworking":
                    for (String d : MessengerServer.split(f[1], ",")) days.append(days.length() > 0 ? "," : "").append(Groups.q(d));
                    break;
                default:
            }
        }
        StringBuilder approvers = new StringBuilder(); // administrators and managers approve leave
        for (User u : srv.users.values()) if ("A".equals(u.role) || "M".equals(u.role)) approvers.append(approvers.length() > 0 ? "," : "").append(Notes.uid(u.id));
        return "{\"Approvers\":[" + approvers + "],\"ApprovedUsers\":\"-1\",\"NotifyUsers\":[],\"LeaveTypes\":[" + types
                + "],\"Calendar\":{\"Holidays\":[" + holidays + "],\"OfficeStartTime\":\"09:00\",\"NonWorkingDays\":[" + days
                + "]},\"SelfApproval\":false}";
    }

    static void leaveSettings(MessengerServer srv, Session s, Xml m) {
        String date = MessengerServer.fmtMs(srv.started);
        boolean same = date.equals(m.a("syncdate"));
        Xml rep = Commands.reply(srv, m, "134").attr("leavemode", "USERSETTINGS").attr("syncdate", date).attr("rsid", m.a("rsid"));
        s.send(rep.addText("body", same ? "" : leaveSettingsJson(srv)));
    }

    // ---- devices (cmd 100, 101) ---------------------------------------------------------------
    /** A device signed in: my other sessions hear which one (100) and that the list changed (101). */
    static void signedIn(MessengerServer srv, Session s, Device d) {
        String info = d.info == null ? "" : d.info.trim();
        String extra = info.startsWith("{") && info.length() > 2 ? "," + info.substring(1) : "}";
        String body = "{\"deviceid\":" + Groups.q(d.id) + ",\"lastLoggedIn\":" + Groups.q(MessengerServer.fmt(d.lastLogin))
                + ",\"isActiveNow\":true,\"networkid\":" + Groups.q(d.network) + extra;
        for (Session o : s.user.sessions) {
            if (o == s || !o.ready) continue;
            o.send(MessengerServer.custom("100", srv.domain, o.jid).addText("body", body));
            o.send(MessengerServer.custom("101", srv.domain, o.jid));
        }
    }

    /** The user's devices changed (signed out, keep-signed-in cleared, session gone). */
    static void devicesChanged(MessengerServer srv, User u) {
        for (Session o : u.sessions) if (o.ready) o.send(MessengerServer.custom("101", srv.domain, o.jid));
    }

    // ---- change pushes (117 by Tasks, 139 by Notes, 143) ---------------------------------------
    /** My chat appearance was saved from one device: the others get it as the GET answer has it. */
    static void appearanceChanged(MessengerServer srv, Session s, User me) {
        String app = me.appearance.isEmpty() ? "{}" : me.appearance;
        Xml x = MessengerServer.custom("143", srv.domain, me.jid()).attr("syncdate", me.appearanceDate)
                .addText("body", "{\"ChatAppearance\":" + app + ",\"ChatAppearanceSyncDate\":" + Groups.q(me.appearanceDate) + "}");
        for (Session o : me.sessions) if (o != s && o.ready) o.send(x.copy().attr("to", o.jid));
    }

    /** A bodiless custom cmd to the given users' ready sessions, except the sender's own. */
    static void push(MessengerServer srv, Session sender, Set<String> userIds, String cmd, String rsid) {
        for (String id : userIds) {
            User u = srv.users.get(id);
            if (u == null) continue;
            for (Session o : u.sessions)
                if (o != sender && o.ready) o.send(MessengerServer.custom(cmd, srv.domain, o.jid).attr("rsid", rsid));
        }
    }

    // ---- client update (41 / 52) --------------------------------------------------------------
    /** At the start of a session: the newest client version (-Dstandin.clientversion), else "none". */
    static void clientUpdate(MessengerServer srv, Session s) {
        String version = System.getProperty("standin.clientversion");
        if (version != null && !version.isEmpty()) s.send(MessengerServer.custom("41", srv.domain, s.jid).addText("body", version));
        else s.send(MessengerServer.custom("52", srv.domain, s.jid));
    }
}
