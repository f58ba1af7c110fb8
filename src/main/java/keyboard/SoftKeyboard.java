package keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Tells when the on-screen keyboard opens and closes, from the visible height of a screen's root
 * layout: the keyboard is taken to be open while it covers more than a sixth of the layout.
 * (The input method manager is taken for the callers' sake; the height alone decides.)
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }

    private final View layout;
    private final Rect visible = new Rect();
    private SoftKeyboardChanged callback = null;
    private boolean shown = false;

    public SoftKeyboard(View layout, InputMethodManager inputMethodManager) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unRegisterSoftKeyboardCallback() {
        callback = null;
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        View root = layout.getRootView();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getHeight();
        boolean open = height > 0 && height - visible.bottom > height / 6;
        if (open == shown) {
            return;
        }
        shown = open;
        if (callback != null) {
            if (open) {
                callback.onSoftKeyboardShow();
            } else {
                callback.onSoftKeyboardHide();
            }
        }
    }
}
