package general;

import android.view.MotionEvent;
import android.view.View;

/**
 * Makes an image act as a button: dimmed while pressed, and a click when the touch ends on it.
 */
public class MyImageViewClickListener implements View.OnTouchListener {
    private static final float PRESSED_ALPHA = 0.5f;
    private final View.OnClickListener listener;

    public MyImageViewClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(PRESSED_ALPHA);
                return true;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1f);
                if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                    listener.onClick(v);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                return true;
            default:
                return true;
        }
    }
}
