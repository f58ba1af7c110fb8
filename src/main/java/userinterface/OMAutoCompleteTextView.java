package userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * An auto-complete text box (the sign-in host field, completed from earlier hosts) that, like
 * OMEditBox, reports the back key pressed while the keyboard is up.
 */
public class OMAutoCompleteTextView extends AutoCompleteTextView {

    private OMEditBox.BackKeyListener backKeyListener = null;

    public OMAutoCompleteTextView(Context context) {
        super(context);
    }

    public OMAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OMAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackkeyListener(OMEditBox.BackKeyListener listener) {
        backKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null)
            backKeyListener.keyOnBackPressed();
        return super.onKeyPreIme(keyCode, event);
    }
}
