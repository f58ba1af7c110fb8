// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Routes one-to-one messages (type chat or securechat, without cmd and without existpacketid:
 * commands and edits have their own listeners) to their Chat, creating the chat for a new
 * sender; copies of own messages sent from another device go to parallelMessage instead.
 */
public class ChatManager {
    private final Connection connection;
    private final Map<String, Chat> chats = new ConcurrentHashMap<>();
    private final List<ChatManagerListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager(Connection connection) {
        this.connection = connection;
        connection.addPacketListener(this::process, p -> {
            if (!(p instanceof Message)) return false;
            Message m = (Message) p;
            return (m.getType() == Message.Type.chat || m.getType() == Message.Type.securechat)
                    && m.getCmd() == null && m.getExistPacketId() == null && m.getFrom() != null;
        });
    }

    public Chat createChat(String userJID, MessageListener listener) {
        Chat chat = new Chat(this, userJID);
        chat.addMessageListener(listener);
        chats.put(key(userJID), chat);
        fireChatCreated(chat, true);
        return chat;
    }

    public Chat getChat(String userJID) {
        Chat c = chats.get(key(userJID));
        return c != null ? c : chats.get(key(StringUtils.parseBareAddress(userJID)));
    }

    public void addChatListener(ChatManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    void send(Message message) {
        connection.sendPacket(message);
    }

    void participantChanged(Chat chat, String old) {
        if (old != null) chats.remove(key(old), chat);
        chats.put(key(chat.getParticipant()), chat);
    }

    private static String key(String jid) {
        return jid == null ? "" : jid.toLowerCase();
    }

    private void fireChatCreated(Chat chat, boolean createdLocally) {
        for (ChatManagerListener l : listeners) {
            try {
                l.chatCreated(chat, createdLocally);
            } catch (RuntimeException e) {
                Connection.LOG.log(Level.WARNING, "chat listener failed", e);
            }
        }
    }

    private void process(Packet packet) {
        Message m = (Message) packet;
        String me = connection.getUser();
        String from = m.getFrom();
        if (me != null && StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(me))
                && m.getTo() != null
                && !StringUtils.parseBareAddress(m.getTo()).equalsIgnoreCase(StringUtils.parseBareAddress(me))) {
            for (ChatManagerListener l : listeners) {
                try {
                    l.parallelMessage(m);
                } catch (RuntimeException e) {
                    Connection.LOG.log(Level.WARNING, "chat listener failed", e);
                }
            }
            return;
        }
        Chat chat = getChat(from);
        if (chat == null) {
            chat = new Chat(this, from);
            chats.put(key(from), chat);
            fireChatCreated(chat, false);
        }
        chat.deliver(m);
    }
}
