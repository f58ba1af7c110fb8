package userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The messenger's text box. Besides the plain EditText it reports the back key pressed while
 * the soft keyboard is up (the keyboard closes), so a screen can restore what it hid for typing.
 */
public class OMEditBox extends EditText {

    /** Told when back is pressed while this box has the keyboard. */
    public interface BackKeyListener {
        void keyOnBackPressed();
    }

    private BackKeyListener backKeyListener = null;

    public OMEditBox(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    public OMEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OMEditBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackKeyListener(BackKeyListener listener) {
        backKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null)
            backKeyListener.keyOnBackPressed();
        return super.onKeyPreIme(keyCode, event);
    }
}
