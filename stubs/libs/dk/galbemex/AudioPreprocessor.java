/*
 * Stand-in for the TeamTalk-style voice SDK (dk.galbemex), whose native library cannot be had here.
 * Selects and configures the preprocessing of the microphone input: nPreprocessor says which one
 * (WEBRTC_AUDIOPREPROCESSOR = 4 is the WebRTC set used on newer Android). The stand-in keeps the
 * settings; no audio is processed.
 */
package dk.galbemex;

public class AudioPreprocessor {
    public static final int NO_AUDIOPREPROCESSOR = 0;
    public static final int SPEEXDSP_AUDIOPREPROCESSOR = 1;
    public static final int WEBRTC_AUDIOPREPROCESSOR = 4;

    public int nPreprocessor;
    public SpeexDSP speexdsp;
    public WebRTC webrtc = new WebRTC();

    /** With setDefaults the chosen preprocessor starts from its usual values. */
    public AudioPreprocessor(int preprocessor, boolean setDefaults) {
        nPreprocessor = preprocessor;
        speexdsp = new SpeexDSP(setDefaults && preprocessor == SPEEXDSP_AUDIOPREPROCESSOR);
        if (setDefaults && preprocessor == WEBRTC_AUDIOPREPROCESSOR) {
            webrtc.preamplifier.bEnable = false;
            webrtc.preamplifier.fFixedGainFactor = 1.0f;
            webrtc.echocanceller.bEnable = false;
            webrtc.noisesuppression.bEnable = true;
            webrtc.noisesuppression.nLevel = 2;
            webrtc.gaincontroller2.bEnable = true;
            webrtc.gaincontroller2.fixeddigital.fGainDB = 0f;
            webrtc.gaincontroller2.adaptivedigital.bEnable = true;
            webrtc.gaincontroller2.adaptivedigital.fMaxGainChangeDBPerSecond = 3f;
            webrtc.gaincontroller2.adaptivedigital.fMaxOutputNoiseLevelDBFS = -50f;
        }
    }

    AudioPreprocessor copy() {
        AudioPreprocessor p = new AudioPreprocessor(nPreprocessor, false);
        speexdsp.copyTo(p.speexdsp);
        p.webrtc.preamplifier.bEnable = webrtc.preamplifier.bEnable;
        p.webrtc.preamplifier.fFixedGainFactor = webrtc.preamplifier.fFixedGainFactor;
        p.webrtc.echocanceller.bEnable = webrtc.echocanceller.bEnable;
        p.webrtc.noisesuppression.bEnable = webrtc.noisesuppression.bEnable;
        p.webrtc.noisesuppression.nLevel = webrtc.noisesuppression.nLevel;
        p.webrtc.gaincontroller2.bEnable = webrtc.gaincontroller2.bEnable;
        p.webrtc.gaincontroller2.fixeddigital.fGainDB = webrtc.gaincontroller2.fixeddigital.fGainDB;
        p.webrtc.gaincontroller2.adaptivedigital.bEnable = webrtc.gaincontroller2.adaptivedigital.bEnable;
        p.webrtc.gaincontroller2.adaptivedigital.fMaxGainChangeDBPerSecond = webrtc.gaincontroller2.adaptivedigital.fMaxGainChangeDBPerSecond;
        p.webrtc.gaincontroller2.adaptivedigital.fMaxOutputNoiseLevelDBFS = webrtc.gaincontroller2.adaptivedigital.fMaxOutputNoiseLevelDBFS;
        return p;
    }

    public static class WebRTC {
        public Preamplifier preamplifier = new Preamplifier();
        public EchoCanceller echocanceller = new EchoCanceller();
        public NoiseSuppression noisesuppression = new NoiseSuppression();
        public GainController2 gaincontroller2 = new GainController2();
    }

    public static class Preamplifier {
        public boolean bEnable;
        public float fFixedGainFactor = 1.0f;
    }

    public static class EchoCanceller {
        public boolean bEnable;
    }

    /** nLevel 0 (low) .. 3 (very high). */
    public static class NoiseSuppression {
        public boolean bEnable;
        public int nLevel;
    }

    public static class GainController2 {
        public boolean bEnable;
        public FixedDigital fixeddigital = new FixedDigital();
        public AdaptiveDigital adaptivedigital = new AdaptiveDigital();
    }

    public static class FixedDigital {
        public float fGainDB;
    }

    public static class AdaptiveDigital {
        public boolean bEnable;
        public float fMaxGainChangeDBPerSecond;
        public float fMaxOutputNoiseLevelDBFS;
    }
}
