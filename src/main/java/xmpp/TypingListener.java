package xmpp;

import chats.Chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

/**
 * Typing in a one-to-one chat: the peer's client sends a chat message without body
 * (SingleChat.sendTypingMessage), which the server passes on live only. The chat shows
 * "Typing..." for a while (Chat.setTyping). Receipts (jabber:x:event), edits, commands and the
 * secure-chat switch (attribute se) are bodiless too and are left to their own listeners.
 */
public class TypingListener implements PacketListener, PacketFilter {

    private final MyApplication app;

    public TypingListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        return message.getType() == Message.Type.chat
                && message.getBody() == null
                && message.getCmd() == null
                && message.getExistPacketId() == null
                && message.getSecured() == null
                && !Chat.isStatusMessage(message)
                && message.getFrom() != null
                && !message.getFrom().contains("conference");
    }

    @Override
    public void processPacket(Packet packet) {
        String from = packet.getFrom();
        if (StringUtils.parseName(from).equals(StringUtils.parseName(app.getDataBaseAdapter().myjabberid))) {
            return; // my own other device
        }
        String jid = StringUtils.isFullJID(from) ? from : XmppClient.makeFullJabberid(StringUtils.parseName(from));
        Chat chat;
        synchronized (app.chatusers) {
            chat = app.chatusers.get(jid);
        }
        // A chat opened but not yet in the recent list is the temp chat (as in SCMessageHandler).
        if (chat == null && app.getTempChat() != null && jid.equals(app.getTempChat().getChatId())) {
            chat = app.getTempChat();
        }
        if (chat != null && chat.isSingleChat()) {
            chat.setTyping(true);
        }
    }
}
