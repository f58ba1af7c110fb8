package xmpp.voip;

import android.content.Intent;

import chats.Chat;
import chats.ChatType;
import chats.GroupChat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.Activity_VoiceCall;
import privalia.outputmessenger.MyApplication;

import tallario.VoiceChat;
import tallario.voicecall.VoiceCallState;
import tallario.voicecall.VoiceCallType;

/**
 * The incoming side of the voice-call signalling (cmd 56). Attributes: R=1 with K asks for a call on
 * channel K (1:1 from the caller; in a group from room/caller nick), A=1 answers it, A=0 rejects it (a
 * group reject carries gkey and no K; one sent to my own JID means another device of mine has
 * answered or rejected), C=1 hangs up (in a group, with gkey, sent by the last member). Packets are
 * taken on the connection's thread and handed as a "com.privalia.voipaction" broadcast to
 * VoipBroadCastReceiver, which runs {@link #handleVoipAction} on the main thread. The server's reply
 * to ActivieVoiceChat (mt 5) is left to that class.
 */
public class VoiceChatListener implements PacketFilter, PacketListener {

    public static final String ACTION_VOIP = "com.privalia.voipaction";

    private static final String EXTRA_FROM = "voip_from";
    private static final String EXTRA_TYPE = "voip_type";
    private static final String[] ATTRIBUTES = {"R", "A", "C", "K", "gkey", "G", "N", "sname"};

    private final MyApplication app;

    public VoiceChatListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        connection.addPacketListener(this, this);
    }

    /** A one-to-one channel: caller and callee local parts plus the time, unique for each call. */
    public static String generateChannelName(String caller, String callee) {
        return clean(caller) + "_" + clean(callee) + "_" + System.currentTimeMillis();
    }

    /** A group channel: the group's local part plus the time, unique for each call. */
    public static String generateChannelName(String chatId) {
        return clean(StringUtils.parseName(chatId)) + "_" + System.currentTimeMillis();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Rings for a call on channelName from `from` (a user JID, or room JID/caller nick for a group),
     * or, with rejoin, joins an ongoing group call again. startTime is when a group call began (0 =
     * not known). Returns true when app.voiceChat now holds the call. A group call that cannot ring
     * (another call is on, or I left this one before) is kept on the chat, to be joined later.
     */
    public static boolean incomingCall(MyApplication app, String from, String channelName, ChatType chatType,
                                       boolean rejoin, boolean showCallScreen, long startTime) {
        if (from == null || channelName == null || channelName.isEmpty()) {
            return false;
        }
        String chatId = VoiceChat.jabberId(from);
        Chat chat;
        if (chatType == ChatType.SINGLE_CHAT) {
            chat = app.getChat(chatId);
            if (chat == null) {
                chat = app.newChat(chatId);
            }
        } else {
            chat = app.getRoom(chatId);
        }
        if (chat == null) {
            return false;
        }
        boolean group = !chat.isSingleChat();
        if (group && startTime <= 0 && app.isCancelledVoiceCall(channelName)) {
            startTime = app.getCanceledVoiceCallStartTime(channelName);
        }
        boolean busy = app.voiceChat != null;
        if (busy || !VoiceChat.isCompatibleServer(app) || (group && !rejoin && app.isCancelledVoiceCall(channelName))) {
            if (group && !(busy && app.voiceChat.isVoiceCallActive(chat.getChatId()))) {
                chat.setVoiceCallChannelName(channelName, from, startTime);
            }
            return false;
        }
        VoiceChat voiceChat = new VoiceChat(app, chat, VoiceCallType.INCOMING, channelName, from);
        if (group) {
            voiceChat.setSecondaryName(StringUtils.parseResource(from));
            chat.setVoiceCallStartTime(startTime);
        }
        app.voiceChat = voiceChat;
        if (showCallScreen) {
            Activity_VoiceCall.startVoiceCall(app);
        }
        return true;
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            return "56".equals(message.getCmd()) && !"5".equals(attribute(message, "mt"));
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;
        Intent intent = new Intent(ACTION_VOIP);
        intent.setPackage(app.getPackageName());
        intent.putExtra(EXTRA_FROM, message.getFrom());
        intent.putExtra(EXTRA_TYPE, message.getType().name());
        for (String key : ATTRIBUTES) {
            String value = attribute(message, key);
            if (value != null) {
                intent.putExtra(key, value);
            }
        }
        app.sendBroadcast(intent);
    }

    static String attribute(Message message, String key) {
        return message.toNode().attr(key);
    }

    /** Acts on one signalling packet (see the class comment); runs on the main thread. */
    public static void handleVoipAction(MyApplication app, Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM);
        String key = intent.getStringExtra("K");
        String gkey = intent.getStringExtra("gkey");
        boolean groupchat = Message.Type.groupchat.name().equals(intent.getStringExtra(EXTRA_TYPE));
        if (from == null || app.client == null) {
            return;
        }
        boolean fromMe = StringUtils.parseBareAddress(from).equals(StringUtils.parseBareAddress(app.client.getUser()));
        VoiceChat voiceChat = app.voiceChat;

        if ("1".equals(intent.getStringExtra("R")) && key != null) {
            if (groupchat) {
                GroupChat room = app.getRoom(VoiceChat.jabberId(from));
                if (room == null) {
                    return;
                }
                if (app.getMyDisplayName().equals(StringUtils.parseResource(from))) {
                    // my own call, started on another device: it can be joined from here
                    room.setVoiceCallChannelName(key, from, System.currentTimeMillis());
                    return;
                }
                incomingCall(app, from, key, room.getChatType(), false, true, 0);
            } else if (!fromMe) {
                incomingCall(app, from, key, ChatType.SINGLE_CHAT, false, true, 0);
            }
        } else if ("1".equals(intent.getStringExtra("A"))) {
            // answered: the caller goes on to the voice server
            String chatId = gkey != null ? gkey : VoiceChat.jabberId(from);
            if (voiceChat != null && voiceChat.isOutgoing() && isCallOf(voiceChat, chatId)) {
                app.sendBroadcast(new Intent("Voice Chat Start Team Talk"));
            }
        } else if ("0".equals(intent.getStringExtra("A"))) {
            if (voiceChat == null) {
                return;
            }
            if (fromMe) {
                // another device of mine answered or rejected: this one stops ringing
                boolean same = gkey != null ? isCallOf(voiceChat, gkey) : voiceChat.getChat().isSingleChat();
                if (same && voiceChat.isIncoming() && voiceChat.getVoiceCallState() == VoiceCallState.Ringing) {
                    app.sendBroadcast(new Intent("Voice Chat Cancel"));
                }
            } else if (key != null && voiceChat.isOutgoing() && voiceChat.getChat().isSingleChat()
                    && isCallOf(voiceChat, VoiceChat.jabberId(from))) {
                // the one called rejected; in a group the others may still answer
                app.sendBroadcast(new Intent("Voice Chat Cancel"));
            }
        } else if ("1".equals(intent.getStringExtra("C"))) {
            if (gkey != null) {
                boolean mine = voiceChat != null && isCallOf(voiceChat, gkey);
                boolean ringing = mine && voiceChat.getVoiceCallState() == VoiceCallState.Ringing;
                GroupChat room = app.getRoom(gkey);
                if (room != null && (!mine || ringing)) {
                    room.resetVoiceCallChannel();
                }
                if (ringing) {
                    app.sendBroadcast(new Intent("Voice Chat Cancel"));
                }
            } else if (voiceChat != null && !fromMe && isCallOf(voiceChat, VoiceChat.jabberId(from))) {
                app.sendBroadcast(new Intent("Voice Chat Cancel"));
            }
        }
    }

    private static boolean isCallOf(VoiceChat voiceChat, String chatId) {
        if (chatId == null) {
            return false;
        }
        return voiceChat.isVoiceCallActive(chatId) || StringUtils.parseBareAddress(voiceChat.getChat().getChatId())
                .equals(StringUtils.parseBareAddress(chatId));
    }
}
