package audio;

/**
 * A voice message file: where it is stored and how long it plays (milliseconds, 0 when unknown).
 */
public class AudioMessage {

    public final String filepath;
    public final long duration;

    public AudioMessage(String filepath, long duration) {
        this.filepath = filepath;
        this.duration = duration;
    }
}
