/*
 * Stand-in for the proprietary messenger server (which cannot be had): the task plug-in's exchanges.
 * Tasks, meetings (source "mt") and leave requests (source "le") sync with cmd 118 (project /
 * deletedtask / task, addtask / updatetaskstatus / deletetask / updatesortorder)
 * and change pushes cmd 117; leave requests are read and approved with cmd 134 (the
 * leave settings are Pushes.leaveSettings), calendar settings with cmd 138,
 * event / task attachments are uploaded with calendarfile="1" and fetched with cmd 123. Task statuses
 * and projects come from users.txt; tasks live in memory as the client's Task JSON. A task is seen
 * by its creator, assignee, originator and followers (users, departments, rooms). Called under the
 * server's lock.
 */
package standin.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.MessengerServer.Room;
import standin.server.MessengerServer.User;

import static standin.server.Notes.num;
import static standin.server.Notes.str;
import static standin.server.Notes.uid;

final class Tasks {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String LEAVE = "le";
    static final long APPROVED = 1, CANCELLED = 3; // percentage_complete of a leave: 0 pending, 1 approved, 2 declined, 3 cancelled
    /** addtask key -> Task JSON key, "#" = a number. */
    static final String[][] FIELDS = {{"taskname", "name"}, {"startdate", "start_date"}, {"enddate", "finish_date"},
            {"assigneeid", "#assignee_id"}, {"taskstatusid", "#task_status_id"}, {"percentagecomplete", "#percentage_complete"},
            {"projectid", "#project_id"}, {"taskpriority", "#task_priority"}, {"description", "description"}, {"isclosed", "#is_closed"},
            {"source", "source"}, {"attachmentfiles", "attachment_files"}, {"repeat", "repeat"}, {"duration", "#duration"},
            {"notifymsg", "notify_message"}};

    static final class Task {
        long id; boolean deleted;
        final Map<String, Object> json = new LinkedHashMap<>();
        Set<String> audience = new LinkedHashSet<>();
        final Map<String, Long> dropped = new HashMap<>(); // user id -> when the task left that user's view
    }

    final MessengerServer srv;
    final Map<Long, Task> tasks = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> projects = new LinkedHashMap<>();
    final List<Map<String, Object>> statuses = new ArrayList<>();
    final Map<String, Map<String, Object>> calendar = new HashMap<>();  // user id -> calendar settings
    final Map<String, byte[]> attachments = new HashMap<>();           // group chat key + "\n" + file name
    final Map<Session, Integer> tz = new HashMap<>();                  // offset (minutes) a session asked leaves in
    long nextTask = 1, nextProject = 1;
    boolean loaded;

    Tasks(MessengerServer srv) { this.srv = srv; }

    void load() {
        if (loaded) return;
        loaded = true;
        String date = ISO.format(Instant.ofEpochMilli(srv.started));
        for (String[] f : srv.taskData) {
            if (f[0].equals("taskstatus"))
                statuses.add(WallServer.map("task_status_id", num(f[1]), "is_closed", num(f[3]), "name", f[2], "text_color", f[4],
                        "bg_color", f[5], "system_defined", "1", "modified_date", date));
            else { projects.put(num(f[1]), WallServer.map("project_id", num(f[1]), "project_name", f[2], "modified_date", date, "source", ""));
                   nextProject = Math.max(nextProject, num(f[1]) + 1); }
        }
    }

    static String now() { return ISO.format(Instant.now()); }

    static long ms(Object iso) {
        String s = str(iso);
        try { return Instant.parse(s).toEpochMilli(); } catch (RuntimeException e) { return MessengerServer.parseDate(s, 0); }
    }

    Xml reply(Xml m, boolean ok, Object body) {
        return Commands.reply(srv, m, "118").attr("tasktype", m.a("tasktype")).attr("rsid", m.a("rsid")).attr("success", ok ? "1" : "0")
                .addText("body", body instanceof String ? (String) body : WallServer.Json.write(body));
    }

    // ---- cmd 118 ------------------------------------------------------------------------------
    void handle(Session s, Xml m) {
        load();
        String me = s.user.id, type = String.valueOf(m.a("tasktype"));
        Map<String, Object> b = Notes.obj(m.childText("body"));
        switch (type) {
            case "project": {
                long since = ms(b.get("syncdate"));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> p : projects.values()) if (ms(p.get("modified_date")) > since || since == 0) list.add(p);
                s.send(reply(m, true, WallServer.map("projects", list, "task_status", statuses)));
                return;
            }
            case "deletedtask": {
                long since = ms(b.get("syncdate"));
                List<Object> ids = new ArrayList<>();
                for (Task t : tasks.values()) { Long d = t.dropped.get(me); if (d != null && d > since) ids.add(String.valueOf(t.id)); }
                s.send(reply(m, true, WallServer.map("task_ids", ids, "sync_date", now())));
                return;
            }
            case "task": {
                long since = ms(b.get("syncdate"));
                List<Object> list = new ArrayList<>();
                for (Task t : tasks.values()) if (visible(t, me) && ms(t.json.get("last_updated_date")) > since) list.add(json(t));
                s.send(reply(m, true, WallServer.map("tasks", list)));
                return;
            }
            case "addtask": addTask(s, m, b); return;
            case "updatetaskstatus": case "updatesortorder": case "deletetask": {
                Task t = tasks.get(num(b.get("taskid")));
                if (t == null || t.deleted) { s.send(reply(m, "deletetask".equals(type), WallServer.map("success", false, "message", "Task not found"))); return; }
                if (!visible(t, me)) { s.send(reply(m, false, "Not allowed")); return; }
                if (type.equals("deletetask")) {
                    if (!mayEdit(t, me)) { s.send(reply(m, false, WallServer.map("success", false, "message", "Only the creator or assignee can delete"))); return; }
                    t.deleted = true;
                } else if (type.equals("updatesortorder")) t.json.put("order_id", num(b.get("arg1")));
                else { t.json.put("is_closed", num(b.get("isclosed"))); if (b.containsKey("taskstatusid")) setStatus(t, num(b.get("taskstatusid"))); }
                changed(s, m, t, me);
                s.send(reply(m, true, WallServer.map("success", true, "task_id", String.valueOf(t.id))));
                return;
            }
            default: s.send(reply(m, false, "Unknown task type " + type));
        }
    }

    void addTask(Session s, Xml m, Map<String, Object> b) {
        String me = s.user.id;
        long id = num(b.get("taskid"));
        Task t = id == 0 ? null : tasks.get(id);
        if (id != 0 && (t == null || t.deleted)) { s.send(reply(m, false, "Task not found")); return; }
        if (t != null && !visible(t, me)) { s.send(reply(m, false, "Not allowed")); return; }
        if (t == null) {
            t = new Task();
            t.id = nextTask++;
            tasks.put(t.id, t);
            String created = now();
            t.json.putAll(WallServer.map("task_id", t.id, "task_number", t.id, "order_id", t.id, "created_by", uid(me), "originated_by", uid(me),
                    "created_date", created, "groupchat_key", str(b.get("groupchatkey")), "chatroom_key", "", "project_id", 0L, "task_type_id", 0L,
                    "parent_task_id", 0L, "worked_hours", 0L, "estimated_hours", 0L, "is_parent", 0L, "has_comments", 0L, "notes", ""));
            if (b.containsKey("createdby") && srv.users.get(str(b.get("createdby"))) != null) // a leave recorded for another user
                t.json.put("created_by", uid(srv.users.get(str(b.get("createdby"))).id));
        }
        for (String[] f : FIELDS) {
            if (!b.containsKey(f[0])) continue;
            boolean n = f[1].startsWith("#");
            t.json.put(n ? f[1].substring(1) : f[1], n ? (Object) num(b.get(f[0])) : str(b.get(f[0])));
        }
        String project = str(b.get("projectname"));
        if (num(t.json.get("project_id")) == 0 && !project.isEmpty() && !LEAVE.equals(t.json.get("source"))) t.json.put("project_id", project(project));
        t.json.put("has_attachments", str(t.json.get("attachment_files")).isEmpty() ? 0L : 1L);
        if (b.containsKey("followers")) {
            List<Object> fl = new ArrayList<>();
            for (String e : MessengerServer.split(str(b.get("followers")), ",")) {
                String[] p = e.split("\\|\\|", -1);
                String type = p.length > 1 ? p[1] : "";
                boolean user = type.isEmpty() || type.equals("M");
                fl.add(WallServer.map("user_id", user ? num(p[0]) : 0L, "key", user ? "" : p[0], "type", type));
            }
            t.json.put("followers", fl);
        }
        setStatus(t, num(t.json.get("task_status_id")));
        changed(s, m, t, me);
        s.send(reply(m, true, WallServer.map("task_id", String.valueOf(t.id))));
    }

    long project(String name) {
        for (Map<String, Object> p : projects.values()) if (name.equalsIgnoreCase(str(p.get("project_name")))) return num(p.get("project_id"));
        long id = nextProject++;
        projects.put(id, WallServer.map("project_id", id, "project_name", name, "modified_date", now(), "source", ""));
        return id;
    }

    /** task_status = the status name (for a leave: the leave type name). */
    void setStatus(Task t, long status) {
        t.json.put("task_status_id", status);
        String name = "";
        if (LEAVE.equals(t.json.get("source"))) { for (String[] f : srv.leave) if (f[0].equals("leavetype") && num(f[1]) == status) name = f[2]; }
        else for (Map<String, Object> st : statuses) if (num(st.get("task_status_id")) == status) name = str(st.get("name"));
        t.json.put("task_status", name);
    }

    /** After a change: dates and names, who sees the task now, and cmd 117 to everyone concerned. */
    void changed(Session s, Xml m, Task t, String me) {
        long when = System.currentTimeMillis();
        t.json.put("last_updated_date", ISO.format(Instant.ofEpochMilli(when)));
        t.json.put("last_updated_by", uid(me));
        String[][] names = {{"created_by", "created_by_name"}, {"assignee_id", "assignee_name"}, {"originated_by", "originated_by_name"}};
        for (String[] k : names) { User u = srv.users.get(str(t.json.get(k[0]))); t.json.put(k[1], u == null ? "" : u.name); }
        Set<String> before = t.audience, now = t.deleted ? new LinkedHashSet<>() : audience(t);
        for (String u : before) if (!now.contains(u)) t.dropped.put(u, when);
        for (String u : now) t.dropped.remove(u);
        t.audience = now;
        Set<String> all = new LinkedHashSet<>(before);
        all.addAll(now);
        Pushes.push(srv, s, all, "117", m.a("rsid"));
        if (LEAVE.equals(t.json.get("source"))) pushLeaveDays();
    }

    Set<String> audience(Task t) {
        Set<String> a = new LinkedHashSet<>();
        for (String k : new String[]{"created_by", "assignee_id", "originated_by"}) { User u = srv.users.get(str(t.json.get(k))); if (u != null) a.add(u.id); }
        Object fl = t.json.get("followers");
        if (fl instanceof List) for (Object o : (List<?>) fl) {
            Map<String, Object> f = Notes.cast(o);
            String type = str(f.get("type")), key = str(f.get("key"));
            if (type.isEmpty() || type.equals("M")) { User u = srv.users.get(str(f.get("user_id"))); if (u != null) a.add(u.id); }
            else if (type.equals("D")) { for (User u : srv.users.values()) if (u.dept.equalsIgnoreCase(key)) a.add(u.id); }
            else if (type.equals("C")) { Room r = srv.rooms.get(MessengerServer.bare(key)); if (r != null) a.addAll(r.all()); }
        }
        return a;
    }

    boolean visible(Task t, String me) { return !t.deleted && t.audience.contains(me); }

    boolean mayEdit(Task t, String me) {
        User u = srv.users.get(me);
        return me.equals(str(t.json.get("created_by"))) || me.equals(str(t.json.get("assignee_id"))) || me.equals(str(t.json.get("originated_by")))
                || (u != null && "A".equals(u.role));
    }

    Map<String, Object> json(Task t) { return new LinkedHashMap<>(t.json); }

    // ---- cmd 134: leave -----------------------------------------------------------------------
    void leave(Session s, Xml m) {
        load();
        String me = s.user.id, mode = String.valueOf(m.a("leavemode")).toUpperCase();
        Xml rep = Commands.reply(srv, m, "134").attr("leavemode", mode).attr("rsid", m.a("rsid"));
        switch (mode) {
            case "USERLEAVES": { // approved leaves of other users in my calendar departments, between sdate and edate (yyyy-MM-dd)
                Map<String, Object> b = Notes.obj(m.childText("body"));
                long from = day(str(b.get("sdate")), 0), to = day(str(b.get("edate")), 1);
                List<Object> depts = Notes.cast(calendar(me).get("Departments"));
                List<Object> list = new ArrayList<>();
                for (Task t : leaves()) {
                    User by = srv.users.get(str(t.json.get("created_by")));
                    boolean inDept = depts.isEmpty() || depts.contains("All") || (by != null && depts.stream().anyMatch(d -> by.dept.equalsIgnoreCase(str(d))));
                    if (by != null && !by.id.equals(me) && inDept && overlaps(t, from, to)) list.add(json(t));
                }
                s.send(rep.addText("body", WallServer.Json.write(list)));
                return;
            }
            case "USERLEAVE": { // packet id = the leave's task id
                Task t = tasks.get(num(m.a("id")));
                boolean ok = t != null && !t.deleted && LEAVE.equals(t.json.get("source")) && (visible(t, me) || approved(t));
                s.send(rep.addText("body", ok ? WallServer.Json.write(json(t)) : ""));
                return;
            }
            case "USERLEAVENOTIFY": { // to = a user: the approved leave covering the next 24 hours, if any
                User u = srv.userOf(m.a("to"));
                long now = System.currentTimeMillis();
                Task found = null;
                for (Task t : leaves()) if (u != null && u.id.equals(str(t.json.get("created_by"))) && overlaps(t, now, now + 86_400_000L)) found = t;
                s.send(rep.addText("body", found == null ? "" : WallServer.Json.write(json(found))));
                return;
            }
            case "TODAYTOMOLEAVES": {
                int min;
                try { min = (int) Math.round(Double.parseDouble(m.a("tz")) * 60); } catch (RuntimeException e) { min = 0; } // hours, "5.5" too
                tz.put(s, min);
                s.send(rep.addText("body", leaveDays(min)));
                return;
            }
            case "UPDATESTATUSCOMMENTS": { // packet id = task id, statusid = approval, body = comment
                Task t = tasks.get(num(m.a("id")));
                long status = num(m.a("statusid"));
                boolean ok = t != null && !t.deleted && LEAVE.equals(t.json.get("source")) && (me.equals(str(t.json.get("assignee_id")))
                        || "A".equals(s.user.role) || (status == CANCELLED && me.equals(str(t.json.get("created_by"))))); // approver, admin; the requester cancels
                if (ok) {
                    t.json.put("percentage_complete", status);
                    t.json.put("notes", m.childText("body") == null ? "" : m.childText("body"));
                    changed(s, m, t, me);
                }
                s.send(rep.attr("success", ok ? "1" : "0").addText("body", ok ? String.valueOf(t.id) : "Leave not found"));
                return;
            }
            default: s.send(rep.attr("success", "0").addText("body", ""));
        }
    }

    List<Task> leaves() {
        List<Task> l = new ArrayList<>();
        for (Task t : tasks.values()) if (!t.deleted && LEAVE.equals(t.json.get("source")) && approved(t)) l.add(t);
        return l;
    }

    static boolean approved(Task t) { return num(t.json.get("percentage_complete")) == APPROVED; }

    static boolean overlaps(Task t, long from, long to) { return ms(t.json.get("start_date")) < to && ms(t.json.get("finish_date")) >= from; }

    /** Start of a yyyy-MM-dd day (UTC) plus days. */
    static long day(String date, int plus) {
        try { return LocalDate.parse(date).plusDays(plus).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }
        catch (RuntimeException e) { return plus == 0 ? 0 : Long.MAX_VALUE; }
    }

    /** {"D1":[users on leave today], "D2":[tomorrow]}, days taken at the given offset from GMT (minutes). */
    String leaveDays(int minutes) {
        long off = minutes * 60_000L;
        long today = LocalDate.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + off), ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - off;
        Set<Object> d1 = new LinkedHashSet<>(), d2 = new LinkedHashSet<>();
        for (Task t : leaves()) {
            Object by = uid(str(t.json.get("created_by")));
            if (overlaps(t, today, today + 86_400_000L)) d1.add(by);
            if (overlaps(t, today + 86_400_000L, today + 2 * 86_400_000L)) d2.add(by);
        }
        return WallServer.Json.write(WallServer.map("D1", new ArrayList<>(d1), "D2", new ArrayList<>(d2)));
    }

    /** A leave changed: every signed-in session hears who is on leave today and tomorrow (LeaveUserListener). */
    void pushLeaveDays() {
        tz.keySet().removeIf(x -> !x.ready);
        for (User u : srv.users.values())
            for (Session o : u.sessions)
                if (o.ready) o.send(MessengerServer.custom("134", srv.domain, o.jid).addText("body", leaveDays(tz.getOrDefault(o, 0))));
    }

    // ---- cmd 138: calendar settings -------------------------------------------------------------
    Map<String, Object> calendar(String user) {
        return calendar.computeIfAbsent(user, k -> WallServer.map("Departments", new ArrayList<>(), "ShowLeaveNotificationBeforeAccept", false, "SyncDate", ""));
    }

    /** mode LIST (syncdate) / SETTINGS / DEPARTMENT (body: settings JSON); the answer is the whole settings JSON, "" when unchanged. */
    void calendarSettings(Session s, Xml m) {
        Map<String, Object> c = calendar(s.user.id);
        String mode = String.valueOf(m.a("mode")).toUpperCase();
        if (!mode.equals("LIST")) {
            Map<String, Object> b = Notes.obj(m.childText("body"));
            if (b.get("Departments") instanceof List) c.put("Departments", b.get("Departments"));
            if (b.containsKey("ShowLeaveNotificationBeforeAccept")) c.put("ShowLeaveNotificationBeforeAccept", Notes.bool(b.get("ShowLeaveNotificationBeforeAccept")));
            c.put("SyncDate", MessengerServer.fmtMs(System.currentTimeMillis()));
        }
        boolean same = mode.equals("LIST") && !str(c.get("SyncDate")).isEmpty() && str(c.get("SyncDate")).equals(m.a("syncdate"));
        s.send(Commands.reply(srv, m, "138").attr("mode", mode).attr("syncdate", str(c.get("SyncDate"))).attr("success", "1")
                .addText("body", same ? "" : WallServer.Json.write(c)));
    }

    // ---- attachments (calendarfile upload, cmd 123) -------------------------------------------
    void attachmentUploaded(Session s, Session.Upload up) {
        attachments.put(up.flags.getOrDefault("gkey", "") + "\n" + up.name, up.data.toByteArray());
    }

    /** cmd 123 (gkey, body = file name): the file as a calendar-file offer, or cmd 123 with an empty body. */
    void attachment(Session s, Xml m) {
        String gkey = String.valueOf(m.a("gkey")), name = String.valueOf(m.childText("body"));
        byte[] data = attachments.get(gkey + "\n" + name);
        if (data == null) { s.send(Commands.reply(srv, m, "123").attr("gkey", gkey).attr("fname", name).addText("body", "")); return; }
        Map<String, String> fl = new LinkedHashMap<>();
        fl.put("downloadcalendarfile", "1");
        fl.put("messageid", name);
        fl.put("gkey", gkey);
        s.offer(name, data, fl, s.jid, null);
    }
}
