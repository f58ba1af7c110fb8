// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user list and the last presence of each user. Filled from roster iq results and pushes;
 * a reply with fullrefresh != 0 replaces the whole list. Presences of group-chat occupants are
 * not roster presences and are left to the MUC code.
 */
public class Roster {
    private static final String MUC_USER_NS = "http://jabber.org/protocol/muc#user";

    private final XMPPConnection connection;
    private final Map<String, RosterEntry> entries = new LinkedHashMap<>();
    private final Map<String, Presence> presences = new ConcurrentHashMap<>();
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<>();

    Roster(XMPPConnection connection) {
        this.connection = connection;
        connection.addPacketListener(this::processRoster, p -> p instanceof RosterPacket
                && (((RosterPacket) p).getType() == IQ.Type.RESULT || ((RosterPacket) p).getType() == IQ.Type.SET));
        connection.addPacketListener(this::processPresence, p -> p instanceof Presence
                && p.getExtension("x", MUC_USER_NS) == null
                && (p.getFrom() == null || !p.getFrom().contains("conference")));
        connection.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                presences.clear();
            }

            public void connectionClosedOnError(Exception e) {
                presences.clear();
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        });
    }

    public void addRosterListener(RosterListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Asks the server for the list (plain roster get). */
    public void reload() {
        RosterPacket request = new RosterPacket();
        request.setType(IQ.Type.GET);
        connection.sendPacket(request);
    }

    public Collection<RosterEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries.values());
        }
    }

    /** The last presence of the user, or an unavailable presence when none arrived. */
    public Presence getPresence(String user) {
        Presence p = user == null ? null : presences.get(key(user));
        if (p != null) return p;
        Presence none = new Presence(Presence.Type.unavailable);
        none.setFrom(user);
        return none;
    }

    private static String key(String jid) {
        return StringUtils.parseBareAddress(jid).toLowerCase();
    }

    private void processRoster(Packet packet) {
        RosterPacket rp = (RosterPacket) packet;
        List<String> added = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        synchronized (entries) {
            Set<String> seen = new HashSet<>();
            for (RosterPacket.Item item : rp.getItems()) {
                if (item.user == null) continue;
                String k = key(item.user);
                if ("remove".equals(item.subscription)) {
                    if (entries.remove(k) != null) deleted.add(item.user);
                    continue;
                }
                seen.add(k);
                RosterEntry e = entries.get(k);
                if (e == null) {
                    entries.put(k, new RosterEntry(item));
                    added.add(item.user);
                } else {
                    e.update(item);
                    updated.add(item.user);
                }
            }
            if (rp.getFullrefresh() != 0) {
                for (String k : new ArrayList<>(entries.keySet())) {
                    if (!seen.contains(k)) deleted.add(entries.remove(k).getUser());
                }
            }
        }
        if (rp.getType() == IQ.Type.SET && rp.getPacketID() != null) {
            IQ ack = new IQ();
            ack.setType(IQ.Type.RESULT);
            ack.setPacketID(rp.getPacketID());
            ack.setTo(rp.getFrom());
            try {
                connection.sendPacket(ack);
            } catch (IllegalStateException ignored) {
            }
        }
        boolean dated = rp.getUserupdateddate() != null || rp.getGroupupdateddate() != null
                || rp.getRefreshdate() != null || rp.getChildElement() != null && rp.getChildElement().attr("fullrefresh") != null;
        for (RosterListener l : listeners) {
            try {
                if (dated) {
                    if (!added.isEmpty()) l.entriesAdded(rp, added);
                    if (!updated.isEmpty() || added.isEmpty()) l.entriesUpdated(rp, updated);
                } else {
                    if (!added.isEmpty()) l.entriesAdded(added);
                    if (!updated.isEmpty()) l.entriesUpdated(updated);
                }
                if (!deleted.isEmpty()) l.entriesDeleted(deleted);
            } catch (RuntimeException e) {
                Connection.LOG.log(Level.WARNING, "roster listener failed", e);
            }
        }
    }

    private void processPresence(Packet packet) {
        Presence p = (Presence) packet;
        if (p.getFrom() == null) return;
        if (p.getType() != Presence.Type.available && p.getType() != Presence.Type.unavailable) return;
        presences.put(key(p.getFrom()), p);
        for (RosterListener l : listeners) {
            try {
                l.presenceChanged(p);
            } catch (RuntimeException e) {
                Connection.LOG.log(Level.WARNING, "roster listener failed", e);
            }
        }
    }
}
