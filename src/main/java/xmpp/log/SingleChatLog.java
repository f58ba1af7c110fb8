package xmpp.log;

import chats.Acknowledge;
import chats.Chat;
import chats.ChatLog;
import chats.FileStatus;

import database.DataBaseAdapter;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * One-to-one history (answers to mt 15, stubs/smack/WIRE.md 7): custom messages with cmd 62 (a
 * page of older messages, shown at the top) or 11 (messages missed while away, at the bottom),
 * with the original id, from and to, dt (GMT), the body in its latest state, existpacketid when
 * the message was edited later (empty body = removed), and delivered / displayed / acknowledged
 * ="1" as its recipient left it. Each is stored in its chat (the peer's; my self chat for notes to
 * myself). Missed messages I have not read elsewhere count as unread and get a delivered receipt.
 * The request ends with cmd 61, handled by LogFinished, which takes the chats touched here.
 */
public class SingleChatLog implements PacketListener, PacketFilter {

    private final MyApplication app;
    private final DataBaseAdapter dbAdapter;
    private final SimpleDateFormat format;
    private final Set<Chat> touched = new LinkedHashSet<Chat>();

    public SingleChatLog(MyApplication app) {
        this.app = app;
        this.dbAdapter = app.getDataBaseAdapter();
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        app.client.getConnection().addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        String cmd = message.getCmd();
        return message.getType() == Message.Type.custom
                && ("62".equals(cmd) || "11".equals(cmd))
                && message.getCmd2() == null
                && message.getGckey() == null
                && !message.isChatRoom()
                && message.getFrom() != null && message.getTo() != null
                && !message.getFrom().contains("conference") && !message.getTo().contains("conference");
    }

    @Override
    public void processPacket(Packet packet) {
        try {
            store((Message) packet);
        } catch (Exception e) {
            app.writelog("SingleChatLog", "processPacket", String.valueOf(e.getMessage()));
        }
    }

    /** The chats that got missed messages since the last call (for LogFinished); the set is emptied. */
    List<Chat> takeTouchedChats() {
        synchronized (touched) {
            List<Chat> chats = new ArrayList<Chat>(touched);
            touched.clear();
            return chats;
        }
    }

    private void store(Message message) {
        String me = StringUtils.parseBareAddress(dbAdapter.myjabberid);
        boolean outgoing = StringUtils.parseBareAddress(message.getFrom()).equalsIgnoreCase(me);
        boolean incoming = !outgoing;
        String peerid = StringUtils.parseName(outgoing ? message.getTo() : message.getFrom());
        ChatLog log = "62".equals(message.getCmd()) ? ChatLog.LOG_TOP : ChatLog.LOG_BOTTOM;
        String id = message.getPacketID();
        String body = message.getBody() == null ? "" : message.getBody();
        Map<String, String> state = stateOf(message);

        if (log == ChatLog.LOG_BOTTOM) {
            app.lastSyncedmessageid = id;
        }
        Chat chat = chatFor(peerid);
        if (log == ChatLog.LOG_BOTTOM) {
            synchronized (touched) {
                touched.add(chat);
            }
        }
        boolean stored = dbAdapter.isMessageThere(id) || dbAdapter.isMessagidInLogFileCollection(id);
        if (stored) {
            if (message.getExistPacketId() != null) {
                // changed after I had it: the latest text (or its removal)
                chat.editedEvent(id, body, incoming, log, message.getRid());
            }
            return;
        }
        if (body.isEmpty()) {
            return; // removed before this device had it
        }

        long time = timeOf(message);
        String name = incoming ? chat.getName() : "Me";
        boolean unread = incoming && log == ChatLog.LOG_BOTTOM && !"1".equals(state.get("displayed"));
        if (outgoing && "1".equals(state.get("displayed"))) {
            // saveMessage takes the displayed state of an outgoing message from this collection
            app.addToDisplayedMessageid(id);
        }

        if (message.isFi()) {
            String[] file = fileNameAndSize(body);
            chat.saveFileInfo(name, file[0], app.getFullPathForFile(file[0]), file[1], id, time, incoming, unread,
                    (short) FileStatus.Successful.ordinal(), log,
                    message.getFdescription() == null ? "" : message.getFdescription(), "");
        } else if (message.isVoicecall()) {
            chat.saveVoiceCallMessage(body, id, name, incoming, time, log);
        } else {
            Acknowledge ack = Acknowledge.NONE;
            if (message.isAck()) {
                ack = "1".equals(state.get("acknowledged")) ? Acknowledge.ACKNOWLEDGED : Acknowledge.ACKNOWLEDGE;
            }
            chat.saveMessage(body, name, incoming, false, time, id, unread, log, false, message.getRid(), ack,
                    message.isAutodownload());
        }

        if (unread && chat.isSingleChat()) {
            // the sender learns it reached me; the displayed receipt follows when the chat is read
            app.getMessageHandler().sendDeliverdStatus(chat.getChatId(), id);
            app.getMessageHandler().saveMessageId(chat.getChatId(), id);
        }
    }

    private Chat chatFor(String peerid) {
        if (peerid.equals(dbAdapter.myuserid)) {
            return app.getMychat();
        }
        String jid = XmppClient.makeFullJabberid(peerid);
        synchronized (app.chatusers) {
            Chat chat = app.getChat(jid);
            if (chat == null) chat = app.offlinechatusers.get(jid);
            if (chat == null) {
                chat = app.newChat(jid);
                // before the user list is loaded: UserHandler names the offline chats once it is
                if (!app.isuserloaded) app.offlinechatusers.put(jid, chat);
            }
            return chat;
        }
    }

    private long timeOf(Message message) {
        long now = System.currentTimeMillis();
        if (message.getDt() != null) {
            try {
                long time;
                synchronized (format) {
                    time = format.parse(message.getDt()).getTime();
                }
                return Math.min(time, now);
            } catch (Exception e) {
                // falls back to now
            }
        }
        return now;
    }

    /** "[File: report.pdf - 12.5 KB]" gives {"report.pdf", "12.5 KB"}; anything else is the name. */
    private static String[] fileNameAndSize(String body) {
        String text = body;
        int colon = text.indexOf(':');
        if (colon >= 0) text = text.substring(colon + 1);
        if (text.endsWith("]")) text = text.substring(0, text.length() - 1);
        int dash = text.lastIndexOf(" - ");
        if (dash < 0) return new String[]{text.trim(), "0"};
        return new String[]{text.substring(0, dash).trim(), text.substring(dash + 3).trim()};
    }

    /**
     * The recipient's state of the message, read from the message element's delivered, displayed
     * and acknowledged attributes (the library has no getters for them).
     */
    private static Map<String, String> stateOf(Message message) {
        Map<String, String> state = new HashMap<String, String>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(message.toXML()));
            int event = parser.getEventType();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                for (String key : new String[]{"delivered", "displayed", "acknowledged"}) {
                    String value = parser.getAttributeValue(null, key);
                    if (value != null) state.put(key, "true".equalsIgnoreCase(value) ? "1" : value);
                }
            }
        } catch (Exception e) {
            // no state: the message counts as not yet delivered or read
        }
        return state;
    }
}
