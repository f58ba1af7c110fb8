package com.privalia.srimaxutility;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base of the app's activities. From Android 15 the window is drawn edge to edge, and the content
 * is padded here by the system bars and, while it is open, by the keyboard. Before Android 15 the
 * system fits the window itself. An activity that wants to handle the keyboard inset sets an
 * OnApplyKeyboardInsetsListener before setContentView.
 */
public class BaseActivity extends AppCompatActivity {

    public interface OnApplyKeyboardInsetsListener {
        /**
         * Called on every insets change with the keyboard height (0 when closed) and the bottom
         * system bar height, in pixels. Returning true means the activity handled them and the
         * content is left as it is.
         */
        boolean onApplyKeyboardInsets(View contentView, int keyboardInset, int systemBottomInset);
    }

    private OnApplyKeyboardInsetsListener keyboardInsetsListener = null;

    public void setOnApplyKeyboardInsetsListener(OnApplyKeyboardInsetsListener listener) {
        this.keyboardInsetsListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Util.isAndroid15AndAbove())
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        listenToInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        listenToInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        listenToInsets();
    }

    private void listenToInsets() {
        View content = findViewById(android.R.id.content);
        if (content == null)
            return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (keyboardInsetsListener != null && keyboardInsetsListener.onApplyKeyboardInsets(view, keyboard, bars.bottom))
                return insets;
            if (Util.isAndroid15AndAbove())
                view.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard, bars.bottom));
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }
}
