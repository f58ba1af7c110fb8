/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * A channel of the voice server. Joining a Channel whose name does not exist under nParentID creates
 * it; without CHANNEL_PERMANENT in uChannelType it is temporary and goes when its last user leaves.
 * The codec and audio settings are kept and sent along but change nothing (no audio is carried).
 */
package dk.galbemex;

public class Channel {
    public static final int CHANNEL_DEFAULT = 0;
    public static final int CHANNEL_PERMANENT = 1;

    public int nChannelID;
    public int nParentID;
    public String szName = "";
    public String szTopic = "";
    public String szPassword = "";
    public String szOpPassword = "";
    public boolean bPassword;
    public int nMaxUsers;
    public long nDiskQuota;
    public int uChannelType = CHANNEL_DEFAULT;
    public AudioCodec audiocodec = new AudioCodec();
    public AudioConfig audiocfg = new AudioConfig();

    public Channel() {
    }

    Channel copy() {
        Channel c = new Channel();
        c.nChannelID = nChannelID;
        c.nParentID = nParentID;
        c.szName = szName;
        c.szTopic = szTopic;
        c.szPassword = szPassword;
        c.szOpPassword = szOpPassword;
        c.bPassword = bPassword;
        c.nMaxUsers = nMaxUsers;
        c.nDiskQuota = nDiskQuota;
        c.uChannelType = uChannelType;
        c.audiocodec.nCodec = audiocodec.nCodec;
        c.audiocodec.speex.nBandmode = audiocodec.speex.nBandmode;
        c.audiocodec.speex.nQuality = audiocodec.speex.nQuality;
        c.audiocodec.speex.nTxIntervalMSec = audiocodec.speex.nTxIntervalMSec;
        c.audiocodec.speex.bStereoPlayback = audiocodec.speex.bStereoPlayback;
        c.audiocfg.bEnableAGC = audiocfg.bEnableAGC;
        c.audiocfg.nGainLevel = audiocfg.nGainLevel;
        return c;
    }

    /** Codec of the channel's voice stream: nCodec 0 = none, 1 = Speex. */
    public static class AudioCodec {
        public static final int NO_CODEC = 0;
        public static final int SPEEX_CODEC = 1;

        public int nCodec = NO_CODEC;
        public SpeexCodec speex = new SpeexCodec();
    }

    /** Speex settings: band mode 0 narrow, 1 wide, 2 ultra-wide; quality 0..10. */
    public static class SpeexCodec {
        public int nBandmode = 1;
        public int nQuality = 4;
        public int nTxIntervalMSec = 40;
        public boolean bStereoPlayback;
    }

    /** Automatic gain control the channel asks its members to apply. */
    public static class AudioConfig {
        public boolean bEnableAGC;
        public int nGainLevel = 8000;
    }
}
