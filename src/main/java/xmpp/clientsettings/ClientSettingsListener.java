package xmpp.clientsettings;

import android.content.Intent;

import appearance.ChatTheme;

import com.privalia.srimaxutility.PrivaliaStringUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

/**
 * Client settings (cmd 143, servers from 2.0.33) changed elsewhere: when my chat appearance is
 * saved from another device, or the preset messages change, the server pushes a cmd 143 whose body
 * is what the matching GET answers: {"ChatAppearance":{theme},"ChatAppearanceSyncDate":".."} or
 * {"PresetMessages":[..],"PresetMsgSyncDate":".."}. They are saved as XmppClient saves those
 * answers (answers passing here are saved once more, to the same effect); a new theme is applied
 * to open chats ("chatResetChatTheme").
 */
public class ClientSettingsListener implements PacketListener, PacketFilter {

    private final MyApplication app;

    public ClientSettingsListener(MyApplication app, XMPPConnection connection) {
        this.app = app;
        connection.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (!(packet instanceof Message)) return false;
        Message message = (Message) packet;
        String body = message.getBody();
        return "143".equals(message.getCmd()) && body != null && body.trim().startsWith("{");
    }

    @Override
    public void processPacket(Packet packet) {
        JSONObject json = PrivaliaStringUtils.toJsonObject(((Message) packet).getBody());
        if (json == null) return;
        JSONObject appearance = json.optJSONObject("ChatAppearance");
        if (appearance != null && appearance.length() != 0) {
            new ChatTheme(true).save(appearance);
            String syncDate = json.optString("ChatAppearanceSyncDate", "");
            if (!syncDate.isEmpty()) {
                app.saveToPreference("pref_oum_chat_appearance_sync_date", syncDate);
            }
            app.sendBroadcast(new Intent("chatResetChatTheme"));
        }
        JSONArray presets = json.optJSONArray("PresetMessages");
        if (presets != null) {
            app.saveToPreference("pref_oum_preset_messages", presets.toString());
            app.saveToPreference("pref_oum_chat_preset_messages_sync_date", json.optString("PresetMsgSyncDate", ""));
        }
    }
}
