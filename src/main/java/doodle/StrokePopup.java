package doodle;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privalia.srimaxutility.popup.Popup;

/**
 * Popup to choose the doodle brush width (1 to 50 px) with a slider; each change is passed on at
 * once.
 */
public class StrokePopup extends Popup {

    public interface OnStrokeSelectedListener {
        void onStrokeSelected(int progress);
    }

    private final SeekBar seekBar;
    private final TextView label;
    private OnStrokeSelectedListener listener = null;

    public StrokePopup(Context context) {
        super(context);
        int pad = (int) (12 * resources.getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        label = new TextView(context);
        root.addView(label);

        seekBar = new SeekBar(context);
        seekBar.setMax(49);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText("Brush size: " + (progress + 1));
                if (fromUser && listener != null) listener.onStrokeSelected(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        root.addView(seekBar, new LinearLayout.LayoutParams((int) (220 * resources.getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));

        mWindow.setContentView(root);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setProgress(1);
    }

    /** Shows this width as the current one. */
    public void setProgress(int width) {
        int progress = Math.max(0, Math.min(49, width - 1));
        seekBar.setProgress(progress);
        label.setText("Brush size: " + (progress + 1));
    }

    public void setStrokeSelectedListener(OnStrokeSelectedListener listener) {
        this.listener = listener;
    }
}
