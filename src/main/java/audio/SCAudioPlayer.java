package audio;

import android.widget.SeekBar;

import adapters.MessageHistoryAdapter;

import privalia.outputmessenger.MyApplication;

/**
 * The player of a voice message in a chat. It shows its state on the message row bound to it
 * (play/pause icon, seek bar, elapsed time and length as "m:s") as long as that row still shows
 * this message, and only one voice message plays at a time (MyApplication.activeSongId).
 */
public class SCAudioPlayer extends AudioPlayer {

    private final MyApplication app;
    private final long position;
    private final String audioid;
    private MessageHistoryAdapter.AudioViewHolder holder = null;

    public SCAudioPlayer(MyApplication app, String filepath, long position, String audioid) {
        super(filepath);
        this.app = app;
        this.position = position;
        this.audioid = audioid;
    }

    /** Binds the row now showing this message; the row's seek bar moves the playback. */
    public void setAudioViewHolder(MessageHistoryAdapter.AudioViewHolder holder) {
        this.holder = holder;
        holder.imageview_audioaction.setImageResource(isPlaying() ? holder.resourcePause : holder.resourcePlay);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isBound()) seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean play() {
        if (app.activeSongId != null && !app.activeSongId.equals(audioid)) {
            AudioPlayer other = app.file_audios.get(app.activeSongId);
            if (other != null) other.stop();
        }
        app.activeSongId = audioid;
        return super.play();
    }

    private boolean isBound() {
        return holder != null && holder.position == position && audioid.equals(holder.audioid);
    }

    private static String time(int millis) {
        int seconds = millis / 1000;
        return seconds / 60 + ":" + seconds % 60;
    }

    @Override
    protected void onStarted(int duration) {
        if (!isBound()) return;
        holder.imageview_audioaction.setImageResource(holder.resourcePause);
        holder.seekBar.setMax(duration);
        holder.txtview_duration.setText(time(duration));
    }

    @Override
    protected void onProgress(int position, int duration) {
        if (!isBound()) return;
        holder.seekBar.setProgress(position);
        holder.txtview_start.setText(time(position));
    }

    @Override
    protected void onStopped() {
        if (!isBound()) return;
        holder.imageview_audioaction.setImageResource(holder.resourcePlay);
        holder.seekBar.setProgress(0);
        holder.txtview_start.setText("0:0");
    }
}
