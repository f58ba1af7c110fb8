// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/** Tells the ChatStateListeners of a chat when a chat-state element arrives from its peer. */
public class ChatStateManager {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";
    private static final Logger LOG = Logger.getLogger("org.jivesoftware.smackx");
    private static final Map<Connection, ChatStateManager> MANAGERS = new WeakHashMap<>();

    private final Connection connection;

    private ChatStateManager(Connection connection) {
        this.connection = connection;
        connection.addPacketListener(this::process, p -> p instanceof Message && stateOf((Message) p) != null);
    }

    public static synchronized ChatStateManager getInstance(Connection connection) {
        if (connection == null) return null;
        return MANAGERS.computeIfAbsent(connection, ChatStateManager::new);
    }

    private static ChatState stateOf(Message m) {
        for (PacketExtension e : m.getExtensions()) {
            if (NAMESPACE.equals(e.getNamespace())) {
                try {
                    return ChatState.valueOf(e.getElementName());
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private void process(Packet packet) {
        Message m = (Message) packet;
        if (m.getFrom() == null) return;
        Chat chat = connection.getChatManager().getChat(m.getFrom());
        if (chat == null) return;
        ChatState state = stateOf(m);
        for (MessageListener l : chat.getListeners()) {
            if (l instanceof ChatStateListener) {
                try {
                    ((ChatStateListener) l).stateChanged(chat, state);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "chat state listener failed", e);
                }
            }
        }
    }
}
