package userinterface.reaction;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapters.MessageHistoryAdapter;

import chats.Chat;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Result;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * The quick reaction bar shown over a long-pressed message: a row of common emojis. Tapping one
 * sends it as this user's reaction to the message and closes the bar and the message selection.
 */
public class ReactionInputView {

    private static final int[] REACTIONS = {0x1f44d, 0x2764, 0x1f602, 0x1f62e, 0x1f622, 0x1f64f};

    private final Context context;
    private final Chat chat;
    private final String messageId;
    private final long messageTime;
    private final PopupWindow window;
    private MessageHistoryAdapter.MessageHistoryCallback callback = null;

    public ReactionInputView(Context context, Chat chat, String messageId, long messageTime) {
        this.context = context;
        this.chat = chat;
        this.messageId = messageId;
        this.messageTime = messageTime;

        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding((int) (6 * density), (int) (4 * density), (int) (6 * density), (int) (4 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * density);
        background.setColor(ContextCompat.getColor(context, R.color.color_light_primary));
        bar.setBackground(background);
        bar.setElevation(4 * density);

        for (int codePoint : REACTIONS) {
            final String emoji = new String(Character.toChars(codePoint));
            TextView item = new TextView(context);
            item.setText(emoji);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            item.setGravity(Gravity.CENTER);
            item.setPadding((int) (6 * density), 0, (int) (6 * density), 0);
            item.setOnClickListener(v -> react(emoji));
            bar.addView(item);
        }

        window = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void setMessageHistoryCallback(MessageHistoryAdapter.MessageHistoryCallback callback) {
        this.callback = callback;
    }

    /** Shows the bar just above the message, at its right for own messages, else at its left. */
    public void show(View anchor, boolean isYou) {
        View content = window.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = isYou ? anchor.getWidth() - content.getMeasuredWidth() : 0;
        int y = -anchor.getHeight() - content.getMeasuredHeight();
        window.showAsDropDown(anchor, Math.max(0, x), y);
    }

    private void react(String emoji) {
        window.dismiss();
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.isReactionSupport()) {
            Result result = chat.sendReaction(emoji, messageId, messageTime);
            ActivityUtil.showErrorToast(context, result);
        } else if (context instanceof Activity) {
            app.showReactionAlert((Activity) context);
        }
        if (callback != null) callback.clearActionMenus();
    }
}
