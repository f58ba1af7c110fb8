package audio;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays one audio file. The player is prepared on the first play and kept until release; stop
 * rewinds it. Subclasses are told when playback starts, stops or moves on (every 250 ms).
 */
public class AudioPlayer {

    protected final String filepath;
    protected MediaPlayer mediaPlayer = null;
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, 250);
            }
        }
    };

    public AudioPlayer(String filepath) {
        this.filepath = filepath;
    }

    public boolean isFileExist() {
        File file = new File(filepath);
        return file.exists() && file.length() > 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** Starts (or resumes) playback; false when the file cannot be played. */
    public boolean play() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filepath);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(mp -> stop());
            }
            mediaPlayer.start();
        } catch (Exception e) {
            release();
            return false;
        }
        onStarted(mediaPlayer.getDuration());
        handler.post(progress);
        return true;
    }

    /** Stops and rewinds to the start. */
    public void stop() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        onStopped();
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null) mediaPlayer.seekTo(millis);
    }

    /** Frees the decoder; a later play prepares the file again. */
    public void release() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    protected void onStarted(int duration) {
    }

    protected void onProgress(int position, int duration) {
    }

    protected void onStopped() {
    }
}
