/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library and server cannot be
 * had here. The client part: it keeps a TCP connection to the voice server stand-in
 * (stubs/server/standin/server/VoiceServer.java, whose top comment gives the line protocol), logs in,
 * joins and leaves channels, and queues the server's events for getMessage.
 *
 * Sound is a device that is not there: the sound-device, volume, gain, voice-activation and
 * preprocessing calls succeed and only keep their settings (getFlags reports them); no audio is
 * captured, sent or played. Encryption is not performed: the stand-in server speaks plain TCP.
 *
 * Port: connect() uses the TCP port it is given, unless the system property standin.voice.port is
 * set; then that port is used (the app always asks for the fixed 14124, and tests run the stand-in
 * servers on free ports: MessengerServer sets the property to the port its VoiceServer got).
 */
package dk.galbemex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TeamTalkBase {
    /** getFlags() bits. */
    public static final int CLIENT_SNDINPUT_READY = 0x00000001;
    public static final int CLIENT_SNDOUTPUT_READY = 0x00000002;
    public static final int CLIENT_SNDINPUT_VOICEACTIVATED = 0x00000010;
    public static final int CLIENT_TX_VOICE = 0x00000100;
    public static final int CLIENT_CONNECTING = 0x00001000;
    public static final int CLIENT_CONNECTED = 0x00002000;
    public static final int CLIENT_AUTHORIZED = 0x00004000;

    private static final String VERSION = "5.0-standin";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final LinkedBlockingQueue<ClientEvent> events = new LinkedBlockingQueue<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private int flags;
    private int myUserId;
    private int rootChannelId;
    private int nextCmdId = 1;
    private int generation;      // bumped by disconnect(): events of an older connection are dropped
    private Socket socket;
    private Writer out;

    private int soundOutputVolume = SoundLevel.SOUND_VOLUME_DEFAULT;
    private int soundInputGain = SoundLevel.SOUND_GAIN_DEFAULT;
    private int voiceActivationLevel;
    private AudioPreprocessor preprocessor = new AudioPreprocessor(AudioPreprocessor.NO_AUDIOPREPROCESSOR, false);

    public TeamTalkBase() {
    }

    public static String getVersion() {
        return VERSION;
    }

    // ---- connection ----------------------------------------------------------------------------

    /**
     * Starts connecting in the background; the outcome arrives as CLIENTEVENT_CON_SUCCESS or
     * CLIENTEVENT_CON_FAILED. False when already connecting or connected. The UDP and local ports are
     * not used (no audio is carried).
     */
    public synchronized boolean connect(String host, int tcpPort, int udpPort, int localTcpPort, int localUdpPort, boolean encrypted) {
        if ((flags & (CLIENT_CONNECTING | CLIENT_CONNECTED)) != 0 || host == null) {
            return false;
        }
        int port = tcpPort;
        String override = System.getProperty("standin.voice.port");
        if (override != null && !override.isEmpty()) {
            try {
                port = Integer.parseInt(override.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        flags |= CLIENT_CONNECTING;
        final int gen = generation;
        final int target = port;
        Thread t = new Thread(() -> run(gen, host, target), "voice-client");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public synchronized boolean disconnect() {
        generation++;
        closeSocket();
        flags &= ~(CLIENT_CONNECTING | CLIENT_CONNECTED | CLIENT_AUTHORIZED);
        myUserId = 0;
        rootChannelId = 0;
        channels.clear();
        events.clear();
        return true;
    }

    public synchronized int getFlags() {
        return flags;
    }

    /** Waits up to waitMsec for the next event and copies it into msg; false when none came. */
    public boolean getMessage(ClientEvent msg, int waitMsec) {
        try {
            ClientEvent e = events.poll(Math.max(0, waitMsec), TimeUnit.MILLISECONDS);
            if (e == null) {
                return false;
            }
            e.copyTo(msg);
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ---- commands (each returns its command id, or -1 when it cannot be sent) ------------------

    public int doLogin(String nickname, String username, String password) {
        return send(false, "LOGIN", nickname, username, password);
    }

    /** Joins the channel named szName under nParentID, creating it first when it does not exist. */
    public int doJoinChannel(Channel channel) {
        if (channel == null) {
            return -1;
        }
        return send(true, "JOIN", String.valueOf(channel.nParentID), channel.szName, channel.szPassword,
                channel.szTopic, channel.szOpPassword, String.valueOf(channel.nMaxUsers), String.valueOf(channel.uChannelType));
    }

    public int doJoinChannelByID(int channelId, String password) {
        return send(true, "JOINID", String.valueOf(channelId), password);
    }

    public int doLeaveChannel() {
        return send(true, "LEAVE");
    }

    public int doRemoveChannel(int channelId) {
        return send(true, "REMOVE", String.valueOf(channelId));
    }

    public int doLogout() {
        int id = send(true, "LOGOUT");
        if (id > 0) {
            synchronized (this) {
                flags &= ~CLIENT_AUTHORIZED;
                myUserId = 0;
            }
        }
        return id;
    }

    // ---- state ---------------------------------------------------------------------------------

    public synchronized int getMyUserID() {
        return myUserId;
    }

    public synchronized int getRootChannelID() {
        return rootChannelId;
    }

    /** The channels the server has announced on this connection. */
    public synchronized Channel[] getServerChannels() {
        List<Channel> list = new ArrayList<>();
        for (Channel c : channels.values()) {
            list.add(c.copy());
        }
        return list.toArray(new Channel[0]);
    }

    // ---- sound (no device: settings are kept, nothing is heard) --------------------------------

    public synchronized boolean initSoundInputDevice(int deviceId) {
        flags |= CLIENT_SNDINPUT_READY;
        return true;
    }

    public synchronized boolean initSoundOutputDevice(int deviceId) {
        flags |= CLIENT_SNDOUTPUT_READY;
        return true;
    }

    public synchronized boolean closeSoundInputDevice() {
        flags &= ~(CLIENT_SNDINPUT_READY | CLIENT_SNDINPUT_VOICEACTIVATED | CLIENT_TX_VOICE);
        return true;
    }

    public synchronized boolean closeSoundOutputDevice() {
        flags &= ~CLIENT_SNDOUTPUT_READY;
        return true;
    }

    public synchronized boolean setSoundOutputVolume(int volume) {
        soundOutputVolume = Math.max(SoundLevel.SOUND_VOLUME_MIN, Math.min(SoundLevel.SOUND_VOLUME_MAX, volume));
        return true;
    }

    public synchronized boolean setSoundInputGainLevel(int level) {
        soundInputGain = Math.max(SoundLevel.SOUND_GAIN_MIN, Math.min(SoundLevel.SOUND_GAIN_MAX, level));
        return true;
    }

    /** Level 0..SOUND_VU_MAX above which input counts as speech. */
    public synchronized boolean setVoiceActivationLevel(int level) {
        voiceActivationLevel = Math.max(0, Math.min(SoundLevel.SOUND_VU_MAX, level));
        return true;
    }

    /** Voice activation needs the input device; without it the call fails. */
    public synchronized boolean enableVoiceActivation(boolean enable) {
        if (enable && (flags & CLIENT_SNDINPUT_READY) == 0) {
            return false;
        }
        flags = enable ? flags | CLIENT_SNDINPUT_VOICEACTIVATED : flags & ~CLIENT_SNDINPUT_VOICEACTIVATED;
        return true;
    }

    public synchronized boolean enableVoiceTransmission(boolean enable) {
        if (enable && (flags & CLIENT_SNDINPUT_READY) == 0) {
            return false;
        }
        flags = enable ? flags | CLIENT_TX_VOICE : flags & ~CLIENT_TX_VOICE;
        return true;
    }

    public synchronized boolean setSoundInputPreprocess(AudioPreprocessor p) {
        if (p == null) {
            return false;
        }
        preprocessor = p.copy();
        return true;
    }

    public synchronized boolean setSoundInputPreprocess(SpeexDSP dsp) {
        if (dsp == null) {
            return false;
        }
        AudioPreprocessor p = new AudioPreprocessor(AudioPreprocessor.SPEEXDSP_AUDIOPREPROCESSOR, false);
        dsp.copyTo(p.speexdsp);
        preprocessor = p;
        return true;
    }

    /** Fills dsp with the Speex settings in use; false when another preprocessor is selected. */
    public synchronized boolean getSoundInputPreprocess(SpeexDSP dsp) {
        if (dsp == null) {
            return false;
        }
        preprocessor.speexdsp.copyTo(dsp);
        return preprocessor.nPreprocessor == AudioPreprocessor.SPEEXDSP_AUDIOPREPROCESSOR
                || preprocessor.nPreprocessor == AudioPreprocessor.NO_AUDIOPREPROCESSOR;
    }

    // ---- wire ----------------------------------------------------------------------------------

    private int send(boolean needLogin, String verb, String... args) {
        Writer w;
        int id;
        synchronized (this) {
            if ((flags & CLIENT_CONNECTED) == 0 || out == null || (needLogin && (flags & CLIENT_AUTHORIZED) == 0)) {
                return -1;
            }
            w = out;
            id = nextCmdId++;
            StringBuilder sb = new StringBuilder(verb).append('\t').append(id);
            for (String a : args) {
                sb.append('\t').append(escape(a));
            }
            try {
                w.write(sb.append('\n').toString());
                w.flush();
            } catch (IOException e) {
                return -1;
            }
        }
        return id;
    }

    private void run(int gen, String host, int port) {
        Socket so = new Socket();
        BufferedReader in;
        try {
            so.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            so.setTcpNoDelay(true);
            in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
            String[] hello = split(in.readLine());
            if (hello == null || !hello[0].equals("WELCOME")) {
                throw new IOException("not a voice server");
            }
            synchronized (this) {
                if (gen != generation) {
                    so.close();
                    return;
                }
                socket = so;
                out = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
                rootChannelId = hello.length > 1 ? toInt(hello[1]) : 1;
                flags = (flags & ~CLIENT_CONNECTING) | CLIENT_CONNECTED;
            }
        } catch (IOException e) {
            try {
                so.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                if (gen == generation) {
                    flags &= ~CLIENT_CONNECTING;
                    queue(event(ClientEvent.CLIENTEVENT_CON_FAILED));
                }
            }
            return;
        }
        queue(gen, event(ClientEvent.CLIENTEVENT_CON_SUCCESS));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = split(line);
                if (f != null) {
                    try {
                        handle(gen, f);
                    } catch (RuntimeException malformed) { // a short line: skipped
                    }
                }
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            if (gen == generation) { // not ended by disconnect(): the server went away
                closeSocket();
                flags &= ~(CLIENT_CONNECTED | CLIENT_AUTHORIZED);
                myUserId = 0;
                channels.clear();
                queue(event(ClientEvent.CLIENTEVENT_CON_LOST));
            }
        }
    }

    private synchronized void handle(int gen, String[] f) {
        if (gen != generation) {
            return;
        }
        ClientEvent e;
        switch (f[0]) {
            case "CHANNEL": {
                Channel c = new Channel();
                c.nChannelID = toInt(f[1]);
                c.nParentID = toInt(f[2]);
                c.szName = f[3];
                c.szTopic = f[4];
                c.bPassword = "1".equals(f[5]);
                c.nMaxUsers = toInt(f[6]);
                c.uChannelType = toInt(f[7]);
                channels.put(c.nChannelID, c);
                e = event(ClientEvent.CLIENTEVENT_CMD_CHANNEL_NEW);
                e.nSource = c.nChannelID;
                e.channel = c.copy();
                break;
            }
            case "CHANNELGONE":
                channels.remove(toInt(f[1]));
                return;
            case "LOGGEDIN": {
                myUserId = toInt(f[1]);
                flags |= CLIENT_AUTHORIZED;
                e = event(ClientEvent.CLIENTEVENT_CMD_MYSELF_LOGGEDIN);
                e.nSource = myUserId;
                e.useraccount = new UserAccount();
                e.useraccount.szUsername = f[3];
                break;
            }
            case "JOINED":
            case "LEFT": {
                User u = user(f);
                u.nChannelID = toInt(f[4]);
                boolean joined = f[0].equals("JOINED");
                e = event(joined ? ClientEvent.CLIENTEVENT_CMD_USER_JOINED : ClientEvent.CLIENTEVENT_CMD_USER_LEFT);
                e.nSource = u.nChannelID;
                e.user = u;
                break;
            }
            case "LOGGEDOUT":
                e = event(ClientEvent.CLIENTEVENT_CMD_USER_LOGGEDOUT);
                e.user = user(f);
                e.nSource = e.user.nUserID;
                break;
            case "ERROR":
                e = event(ClientEvent.CLIENTEVENT_CMD_ERROR);
                e.nSource = toInt(f[1]);
                e.szErrorMsg = f.length > 3 ? f[3] : "";
                break;
            default: // OK and anything unknown
                return;
        }
        queue(e);
    }

    private static User user(String[] f) {
        User u = new User();
        u.nUserID = toInt(f[1]);
        u.szNickname = f[2];
        u.szUsername = f[3];
        return u;
    }

    private static ClientEvent event(int type) {
        ClientEvent e = new ClientEvent();
        e.nClientEvent = type;
        return e;
    }

    private synchronized void queue(int gen, ClientEvent e) {
        if (gen == generation) {
            queue(e);
        }
    }

    private void queue(ClientEvent e) {
        events.add(e);
    }

    private void closeSocket() {
        Socket so = socket;
        socket = null;
        out = null;
        if (so != null) {
            try {
                so.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A field of a line: backslash, tab, newline and return are written as \\ \t \n \r. */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String[] split(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split("\t", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.indexOf('\\') < 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder(p.length());
            for (int k = 0; k < p.length(); k++) {
                char c = p.charAt(k);
                if (c == '\\' && k + 1 < p.length()) {
                    char n = p.charAt(++k);
                    sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
                } else {
                    sb.append(c);
                }
            }
            parts[i] = sb.toString();
        }
        return parts;
    }
}
