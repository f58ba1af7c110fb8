/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * Sound levels used by the client: output volume and input gain are scaled so that DEFAULT means
 * unchanged (the app multiplies its 1..32 master-volume setting by SOUND_VOLUME_DEFAULT).
 */
package dk.galbemex;

public interface SoundLevel {
    int SOUND_VOLUME_MIN = 0;
    int SOUND_VOLUME_DEFAULT = 1000;
    int SOUND_VOLUME_MAX = 32000;
    int SOUND_GAIN_MIN = 0;
    int SOUND_GAIN_DEFAULT = 1000;
    int SOUND_GAIN_MAX = 32000;
    int SOUND_VU_MAX = 100;
}
