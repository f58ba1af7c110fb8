package xmpp;

import chats.Chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MessageEvent;

import privalia.outputmessenger.MyApplication;

/**
 * A receipt (jabber:x:event: delivered, displayed, acknowledged ...) that a user's client sends
 * right now shows that the user is available, whatever presence was last seen for them (it can
 * arrive before the presence, or the presence can have been lost). The user's shown status is
 * then checked and brought up to date (MyApplication.validateStatusAndUpdate). Only delivered and
 * displayed receipts count: the server's own serverdelivered comes in the peer's name. Receipts
 * kept by the server while I was away (a jabber:x:delay stamp, or a dt more than a minute old)
 * prove nothing; room receipts come from the room.
 */
public class MessageStatusAvailableListener implements PacketListener, PacketFilter {

    private static final long RECENT_MILLIS = 60 * 1000L;

    private final MyApplication app;
    private final SimpleDateFormat format;

    public MessageStatusAvailableListener(MyApplication app) {
        this.app = app;
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        app.client.getConnection().addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        String from = message.getFrom();
        if (message.getType() != Message.Type.chat || !Chat.isStatusMessage(message)
                || from == null || from.indexOf('@') < 0 || from.contains("conference")
                || message.getExtension(SCMessageHandler.ELEMENT_NAME, SCMessageHandler.NAMESPACE) != null) {
            return false;
        }
        MessageEvent probe = new MessageEvent();
        MessageEvent event = (MessageEvent) message.getExtension(probe.getElementName(), probe.getNamespace());
        return (event.isDelivered() || event.isDisplayed()) && isRecent(message.getDt());
    }

    private boolean isRecent(String dt) {
        if (dt == null) return true;
        try {
            return System.currentTimeMillis() - format.parse(dt).getTime() < RECENT_MILLIS;
        } catch (ParseException e) {
            return true;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        String from = packet.getFrom();
        if (StringUtils.parseName(from).equals(StringUtils.parseName(app.getDataBaseAdapter().myjabberid))) {
            return; // my own other device
        }
        app.validateStatusAndUpdate(StringUtils.isFullJID(from) ? from : XmppClient.makeFullJabberid(StringUtils.parseName(from)));
    }
}
