package audio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import general.Media;

import privalia.outputmessenger.MyApplication;

/**
 * The voice message recorder: a small dialog that starts recording (AAC in an .m4a file of the
 * sent-files folder) as it opens and counts the seconds. Send stops and hands the file to the
 * listener; Cancel, back or a tap outside stops and deletes it.
 */
public class AudioRecordBox {

    public interface AudioRecordBoxListener {
        void recordSend(String filePath);

        void recordCancel();
    }

    private final Activity activity;
    private final Dialog dialog;
    private final TextView txtview_time;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecordBoxListener listener = null;
    private MediaRecorder recorder = null;
    private File file = null;
    private long startTime = 0;
    private boolean finished = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            txtview_time.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    public AudioRecordBox(Activity activity) {
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(activity);
        title.setText("Recording...");
        title.setTextColor(Color.RED);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(title);

        txtview_time = new TextView(activity);
        txtview_time.setText("0:00");
        txtview_time.setTextColor(Color.BLACK);
        txtview_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        txtview_time.setPadding(0, pad, 0, pad);
        root.addView(txtview_time);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(activity);
        cancel.setText(activity.getString(android.R.string.cancel));
        cancel.setOnClickListener(v -> cancel());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(activity);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        buttons.addView(send, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(d -> cancel());
    }

    public void setAudioRecordListener(AudioRecordBoxListener listener) {
        this.listener = listener;
    }

    /** Opens the box and starts recording. */
    public void show() {
        MyApplication app = (MyApplication) activity.getApplicationContext();
        file = new File(app.getSentPath(), Media.getMediaName(Media.MediaType.AUDIO));
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            releaseRecorder();
            Toast.makeText(activity, "Unable to record audio", Toast.LENGTH_SHORT).show();
            return;
        }
        startTime = System.currentTimeMillis();
        handler.post(tick);
        dialog.show();
    }

    /** Stops the recorder; false when nothing usable was recorded. */
    private boolean stopRecording() {
        handler.removeCallbacks(tick);
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped too early: no audio data was written
            ok = false;
        }
        releaseRecorder();
        return ok && file.length() > 0;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void send() {
        if (finished) return;
        finished = true;
        boolean ok = stopRecording();
        dialog.dismiss();
        if (ok) {
            if (listener != null) listener.recordSend(file.getAbsolutePath());
        } else {
            file.delete();
            if (listener != null) listener.recordCancel();
        }
    }

    private void cancel() {
        if (finished) return;
        finished = true;
        stopRecording();
        file.delete();
        dialog.dismiss();
        if (listener != null) listener.recordCancel();
    }
}
