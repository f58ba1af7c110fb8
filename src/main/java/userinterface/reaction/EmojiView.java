package userinterface.reaction;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * The reactions shown under a message: a small pill with the reaction emojis. A tap hands the
 * shown emojis to the listener (which opens who reacted).
 */
public class EmojiView extends TextView {

    public interface EmojiClickedListener {
        void emojiClicked(View view, String emoji);
    }

    public EmojiView(Context context, String emoji, EmojiClickedListener listener) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(12 * density);
        background.setColor(ContextCompat.getColor(context, R.color.color_light_primary));
        setBackground(background);
        setText(emoji);
        setOnClickListener(v -> {
            if (listener != null) listener.emojiClicked(this, getText().toString());
        });
    }
}
