package panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * Unread-message badge. In the title bar it counts the chat windows with unread messages (with
 * showChatIcon a speech bubble is drawn under the count); in a chat list row (setYouMessage) it
 * counts that chat's unread messages. The owner sets messagecount ("" for none) and invalidates.
 */
public class MessageIndicator extends View {

    public String messagecount = "";
    public boolean showChatIcon = false;

    private boolean youMessage = false;
    protected int badgeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public MessageIndicator(Context context) {
        this(context, null);
    }

    public MessageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        badgeColor = ContextCompat.getColor(context, R.color.colorAccent);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** A list-row badge: accent filled, white count; otherwise white on the title bar. */
    public void setYouMessage(boolean youMessage) {
        this.youMessage = youMessage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        boolean hasCount = messagecount != null && messagecount.length() > 0;

        if (showChatIcon) {
            // speech bubble outline: a rounded box with a small tail at its lower left
            float w = 26 * density, h = 20 * density;
            rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            canvas.drawRoundRect(rect, 5 * density, 5 * density, paint);
            canvas.drawLine(rect.left + 6 * density, rect.bottom, rect.left + 3 * density, rect.bottom + 5 * density, paint);
            if (hasCount) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                canvas.drawText(messagecount, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
            }
            return;
        }
        if (!hasCount) return;

        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        float radius = 10 * density;
        float half = Math.max(radius, paint.measureText(messagecount) / 2 + 5 * density);
        rect.set(cx - half, cy - radius, cx + half, cy + radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(youMessage ? badgeColor : Color.WHITE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(youMessage ? Color.WHITE : badgeColor);
        canvas.drawText(messagecount, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
