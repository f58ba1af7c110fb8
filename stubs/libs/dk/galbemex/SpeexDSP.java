/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * Speex DSP preprocessing of the microphone input (gain control, denoise, echo cancellation). The
 * stand-in keeps the settings; no audio is processed.
 */
package dk.galbemex;

public class SpeexDSP {
    public boolean bEnableAGC;
    public int nGainLevel;
    public int nMaxIncDBSec;
    public int nMaxDecDBSec;
    public int nMaxGainDB;
    public boolean bEnableDenoise;
    public int nMaxNoiseSuppressDB;
    public boolean bEnableEchoCancellation;
    public int nEchoSuppress;
    public int nEchoSuppressActive;

    /** With setDefaults the usual starting values are filled in, otherwise everything is off/zero. */
    public SpeexDSP(boolean setDefaults) {
        if (setDefaults) {
            bEnableAGC = true;
            nGainLevel = 8000;
            nMaxIncDBSec = 12;
            nMaxDecDBSec = -40;
            nMaxGainDB = 30;
            bEnableDenoise = true;
            nMaxNoiseSuppressDB = -30;
            bEnableEchoCancellation = false;
            nEchoSuppress = -40;
            nEchoSuppressActive = -15;
        }
    }

    void copyTo(SpeexDSP o) {
        o.bEnableAGC = bEnableAGC;
        o.nGainLevel = nGainLevel;
        o.nMaxIncDBSec = nMaxIncDBSec;
        o.nMaxDecDBSec = nMaxDecDBSec;
        o.nMaxGainDB = nMaxGainDB;
        o.bEnableDenoise = bEnableDenoise;
        o.nMaxNoiseSuppressDB = nMaxNoiseSuppressDB;
        o.bEnableEchoCancellation = bEnableEchoCancellation;
        o.nEchoSuppress = nEchoSuppress;
        o.nEchoSuppressActive = nEchoSuppressActive;
    }
}
