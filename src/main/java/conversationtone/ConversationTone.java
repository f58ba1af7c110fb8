package conversationtone;

import android.media.AudioManager;
import android.media.ToneGenerator;

import privalia.outputmessenger.MyApplication;

/**
 * The short tones of an open conversation: one when a message arrives, one when a message has
 * gone out. They sound only when "conversation tone" is switched on in the settings.
 */
public class ConversationTone {
    private static final int VOLUME = 60;
    private static final int DURATION_MS = 120;

    private static ConversationTone instance = null;
    private final MyApplication app;
    private ToneGenerator toneGenerator = null;

    private ConversationTone(MyApplication app) {
        this.app = app;
    }

    public static synchronized ConversationTone getInstance(MyApplication app) {
        if (instance == null) {
            instance = new ConversationTone(app);
        }
        return instance;
    }

    public void playIncomingTone() {
        play(ToneGenerator.TONE_PROP_ACK);
    }

    public void playOutgoingTone() {
        play(ToneGenerator.TONE_PROP_BEEP);
    }

    private synchronized void play(int tone) {
        if (!app.getDataBaseAdapter().conversationtone) {
            return;
        }
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
            }
            toneGenerator.startTone(tone, DURATION_MS);
        } catch (RuntimeException e) {
            // no audio output available
            toneGenerator = null;
        }
    }
}
