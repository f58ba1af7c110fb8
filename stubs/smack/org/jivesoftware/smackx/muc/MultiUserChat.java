// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.jivesoftware.smackx.packet.MUCAdmin;

/**
 * A group chat / room (WIRE.md section 5): join and leave by presence, occupant tracking with
 * participant and own-status events, invitations, declines, kicks and room messages.
 */
public class MultiUserChat {
    static final String NS = "http://jabber.org/protocol/muc";
    static final String NS_USER = "http://jabber.org/protocol/muc#user";
    private static final long TIMEOUT = 20000;
    private static final Logger LOG = Logger.getLogger("org.jivesoftware.smackx");
    private static final Map<Connection, InvitationDispatcher> INVITATIONS = new WeakHashMap<>();

    private final Connection connection;
    private final String room;
    private volatile String nickname;
    private volatile boolean joined;
    private final Map<String, XmlNode> occupants = new ConcurrentHashMap<>();
    private final List<PacketListener> ownListeners = new CopyOnWriteArrayList<>();
    private final Map<PacketListener, PacketListener> messageListeners = new ConcurrentHashMap<>();
    private final List<ParticipantStatusListener> participantListeners = new CopyOnWriteArrayList<>();
    private final List<UserStatusListener> userListeners = new CopyOnWriteArrayList<>();
    private final ConnectionListener connectionListener;

    public MultiUserChat(Connection connection, String room) {
        this.connection = connection;
        this.room = StringUtils.parseBareAddress(room).toLowerCase();
        PacketListener presences = this::processPresence;
        connection.addPacketListener(presences, p -> p instanceof Presence && fromRoom(p));
        ownListeners.add(presences);
        connectionListener = new ConnectionListener() {
            public void connectionClosed() {
                forceleave();
            }

            public void connectionClosedOnError(Exception e) {
                forceleave();
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        };
        connection.addConnectionListener(connectionListener);
    }

    private boolean fromRoom(Packet p) {
        return p.getFrom() != null && StringUtils.parseBareAddress(p.getFrom()).equalsIgnoreCase(room);
    }

    // ------------------------------------------------------------------ join / leave

    /** Enters the room under the nickname; waits for the room's presence for this user. */
    public synchronized void join(String nickname) throws XMPPException {
        if (nickname == null || nickname.isEmpty()) throw new IllegalArgumentException("Nickname must not be empty");
        final String me = room + "/" + nickname;
        Presence p = new Presence(Presence.Type.available);
        p.setTo(me);
        p.addExtension(new DefaultPacketExtension("x", NS));
        PacketCollector collector = connection.createPacketCollector(packet -> packet instanceof Presence
                && packet.getFrom() != null && (packet.getFrom().equalsIgnoreCase(me)
                || fromRoom(packet) && (hasStatus((Presence) packet, "110") || ((Presence) packet).getType() == Presence.Type.error)));
        Packet answer;
        try {
            this.nickname = nickname;
            connection.sendPacket(p);
            answer = collector.nextResult(TIMEOUT);
        } finally {
            collector.cancel();
        }
        if (answer == null) throw new XMPPException("No response from server.",
                new XMPPError(XMPPError.Condition.remote_server_timeout));
        if (answer.getError() != null || ((Presence) answer).getType() == Presence.Type.error) {
            throw new XMPPException(answer.getError() != null ? answer.getError().toString() : "join refused", answer.getError());
        }
        joined = true;
    }

    public boolean isJoined() {
        return joined;
    }

    /** Leaves the room; isRoom=true leaves a persistent room for good (WIRE.md). */
    public synchronized void leave(boolean isRoom) {
        if (!joined) return;
        Presence p = new Presence(Presence.Type.unavailable);
        p.setTo(room + "/" + nickname);
        p.setAttribute("room", isRoom ? "1" : "0");
        connection.sendPacket(p);
        joined = false;
        occupants.clear();
    }

    /** Marks the room as left without telling the server (connection already gone or chat replaced). */
    public void forceleave() {
        joined = false;
        occupants.clear();
    }

    /** Detaches every listener of this object from the connection; the object is not used again. */
    public void forceCleanUp() {
        for (PacketListener l : ownListeners) connection.removePacketListener(l);
        ownListeners.clear();
        for (PacketListener l : messageListeners.values()) connection.removePacketListener(l);
        messageListeners.clear();
        participantListeners.clear();
        userListeners.clear();
        connection.removeConnectionListener(connectionListener);
    }

    // ------------------------------------------------------------------ invitations

    public void invite(String user, String reason) {
        invite(user, null, reason);
    }

    /** Invites a user; name is the invitee's display name (fork). */
    public void invite(String user, String name, String reason) {
        Message m = new Message(room);
        XmlNode x = new XmlNode("x").attr("xmlns", NS_USER);
        XmlNode inv = x.add(new XmlNode("invite").attr("to", user).attr("name", name));
        if (reason != null) inv.add(new XmlNode("reason").setText(reason));
        m.addExtension(new DefaultPacketExtension(x));
        connection.sendPacket(m);
    }

    public static void decline(Connection conn, String room, String inviter, String reason) {
        Message m = new Message(room);
        XmlNode x = new XmlNode("x").attr("xmlns", NS_USER);
        XmlNode d = x.add(new XmlNode("decline").attr("to", inviter));
        if (reason != null) d.add(new XmlNode("reason").setText(reason));
        m.addExtension(new DefaultPacketExtension(x));
        conn.sendPacket(m);
    }

    public static void addInvitationListener(Connection conn, InvitationListener listener) {
        synchronized (INVITATIONS) {
            INVITATIONS.computeIfAbsent(conn, InvitationDispatcher::new).listeners.add(listener);
        }
    }

    public static void removeInvitationListener(Connection conn, InvitationListener listener) {
        synchronized (INVITATIONS) {
            InvitationDispatcher d = INVITATIONS.get(conn);
            if (d != null) d.listeners.remove(listener);
        }
    }

    private static final class InvitationDispatcher {
        final List<InvitationListener> listeners = new CopyOnWriteArrayList<>();

        InvitationDispatcher(final Connection conn) {
            conn.addPacketListener(packet -> {
                Message m = (Message) packet;
                XmlNode inv = userNode(m).child("invite");
                String reason = inv.childText("reason");
                String password = userNode(m).childText("password");
                for (InvitationListener l : listeners) {
                    try {
                        l.invitationReceived(conn, m.getFrom(), inv.attr("from"), reason, password, m);
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "invitation listener failed", e);
                    }
                }
            }, p -> p instanceof Message && userNode(p) != null && userNode(p).child("invite") != null);
        }
    }

    private static XmlNode userNode(Packet p) {
        PacketExtension e = p.getExtension("x", NS_USER);
        return e instanceof DefaultPacketExtension ? ((DefaultPacketExtension) e).getNode() : null;
    }

    // ------------------------------------------------------------------ administration

    /** Removes an occupant (role none); waits for the room's answer. */
    public void kickParticipant(String nickname, String reason) throws XMPPException {
        MUCAdmin admin = new MUCAdmin();
        admin.setTo(room);
        admin.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item(null, "none");
        item.setNick(nickname);
        item.setReason(reason);
        admin.addItem(item);
        request(admin);
    }

    /** The JIDs of the room's admins. */
    public Collection<String> getAdmins() throws XMPPException {
        MUCAdmin admin = new MUCAdmin();
        admin.setTo(room);
        admin.setType(IQ.Type.GET);
        admin.addItem(new MUCAdmin.Item("admin", null));
        IQ answer = request(admin);
        List<String> admins = new ArrayList<>();
        if (answer instanceof MUCAdmin) {
            for (MUCAdmin.Item i : ((MUCAdmin) answer).getItems()) admins.add(i.getJid() != null ? i.getJid() : i.getNick());
        }
        return admins;
    }

    private IQ request(IQ iq) throws XMPPException {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        try {
            connection.sendPacket(iq);
            Packet answer = collector.nextResult(TIMEOUT);
            if (answer == null) throw new XMPPException("No response from server.",
                    new XMPPError(XMPPError.Condition.remote_server_timeout));
            if (answer.getError() != null) throw new XMPPException(answer.getError().toString(), answer.getError());
            return (IQ) answer;
        } finally {
            collector.cancel();
        }
    }

    // ------------------------------------------------------------------ messages

    public void sendMessage(Message message) throws XMPPException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendPacket(message);
    }

    /** Gets the room's groupchat messages. */
    public void addMessageListener(PacketListener listener) {
        if (listener == null || messageListeners.containsKey(listener)) return;
        PacketListener wrapper = listener::processPacket;
        messageListeners.put(listener, wrapper);
        connection.addPacketListener(wrapper, p -> p instanceof Message
                && ((Message) p).getType() == Message.Type.groupchat && fromRoom(p));
    }

    public void removeMessageListener(PacketListener listener) {
        PacketListener wrapper = messageListeners.remove(listener);
        if (wrapper != null) connection.removePacketListener(wrapper);
    }

    public void addParticipantStatusListener(ParticipantStatusListener l) {
        if (l != null && !participantListeners.contains(l)) participantListeners.add(l);
    }

    public void removeParticipantStatusListener(ParticipantStatusListener l) {
        participantListeners.remove(l);
    }

    public void addUserStatusListener(UserStatusListener l) {
        if (l != null && !userListeners.contains(l)) userListeners.add(l);
    }

    public void removeUserStatusListener(UserStatusListener l) {
        userListeners.remove(l);
    }

    // ------------------------------------------------------------------ presence handling

    private static boolean hasStatus(Presence p, String code) {
        XmlNode x = userNode(p);
        if (x == null) return false;
        for (XmlNode c : x.children) if (c.name.equals("status") && code.equals(c.attr("code"))) return true;
        return false;
    }

    private void processPresence(Packet packet) {
        Presence p = (Presence) packet;
        String from = p.getFrom();
        XmlNode x = userNode(p);
        XmlNode item = x == null ? null : x.child("item");
        boolean self = hasStatus(p, "110") || (nickname != null && from.equalsIgnoreCase(room + "/" + nickname));
        try {
            if ("1".equals(p.getAttribute("rssinglechat"))) {
                String rsid = p.getAttribute("rsid");
                for (ParticipantStatusListener l : participantListeners) l.remoteServerSingleChat(rsid);
            }
            String actor = null, reason = null;
            if (item != null) {
                XmlNode a = item.child("actor");
                if (a != null) actor = a.attr("jid");
                reason = item.childText("reason");
            }
            if (p.getType() == Presence.Type.unavailable) {
                occupants.remove(from);
                boolean kicked = hasStatus(p, "307");
                boolean banned = hasStatus(p, "301");
                if (self) {
                    joined = false;
                    occupants.clear();
                    for (UserStatusListener l : userListeners) {
                        if (kicked) l.kicked(actor, reason);
                        else if (banned) l.banned(actor, reason);
                    }
                } else {
                    for (ParticipantStatusListener l : participantListeners) {
                        if (kicked) l.kicked(from, actor, reason);
                        else if (banned) l.banned(from, actor, reason);
                        else l.left(from);
                    }
                }
                return;
            }
            if (p.getType() != Presence.Type.available) return;
            XmlNode old = occupants.put(from, item == null ? new XmlNode("item") : item);
            if (old == null) {
                if (self) joined = true;
                for (ParticipantStatusListener l : participantListeners) l.joined(from);
                return;
            }
            fireChanges(from, self, old, item == null ? new XmlNode("item") : item);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "room listener failed", e);
        }
    }

    private void fireChanges(String from, boolean self, XmlNode old, XmlNode now) {
        String oldRole = String.valueOf(old.attr("role")), newRole = String.valueOf(now.attr("role"));
        String oldAff = String.valueOf(old.attr("affiliation")), newAff = String.valueOf(now.attr("affiliation"));
        if (!oldRole.equals(newRole)) {
            boolean voiceBefore = oldRole.equals("participant") || oldRole.equals("moderator");
            boolean voiceNow = newRole.equals("participant") || newRole.equals("moderator");
            if (oldRole.equals("moderator") != newRole.equals("moderator")) {
                boolean granted = newRole.equals("moderator");
                if (self) for (UserStatusListener l : userListeners) { if (granted) l.moderatorGranted(); else l.moderatorRevoked(); }
                else for (ParticipantStatusListener l : participantListeners) { if (granted) l.moderatorGranted(from); else l.moderatorRevoked(from); }
            }
            if (voiceBefore != voiceNow) {
                if (self) for (UserStatusListener l : userListeners) { if (voiceNow) l.voiceGranted(); else l.voiceRevoked(); }
                else for (ParticipantStatusListener l : participantListeners) { if (voiceNow) l.voiceGranted(from); else l.voiceRevoked(from); }
            }
        }
        if (!oldAff.equals(newAff)) {
            for (String kind : new String[]{"owner", "admin", "member"}) {
                boolean before = oldAff.equals(kind), nowIs = newAff.equals(kind);
                if (before == nowIs) continue;
                if (self) {
                    for (UserStatusListener l : userListeners) {
                        if (kind.equals("owner")) { if (nowIs) l.ownershipGranted(); else l.ownershipRevoked(); }
                        else if (kind.equals("admin")) { if (nowIs) l.adminGranted(); else l.adminRevoked(); }
                        else { if (nowIs) l.membershipGranted(); else l.membershipRevoked(); }
                    }
                } else {
                    for (ParticipantStatusListener l : participantListeners) {
                        if (kind.equals("owner")) { if (nowIs) l.ownershipGranted(from); else l.ownershipRevoked(from); }
                        else if (kind.equals("admin")) { if (nowIs) l.adminGranted(from); else l.adminRevoked(from); }
                        else { if (nowIs) l.membershipGranted(from); else l.membershipRevoked(from); }
                    }
                }
            }
        }
    }
}
