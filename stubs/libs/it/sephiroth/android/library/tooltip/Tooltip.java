/*
 * Stand-in for the tooltip library it.sephiroth.android.library.tooltip, which no package registry
 * reachable here serves. Written from this app's one caller (TicketMessageAdapter): a text in a
 * PopupWindow beside the anchor view, styled from a style resource, closed by a touch or a timeout.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.Arrays;

/** A tooltip made by make() from a Builder; show() puts it up. */
public final class Tooltip {

    /** Where the tooltip stands relative to its anchor. */
    public enum Gravity {
        LEFT
    }

    /** What closes the tooltip. */
    public enum ClosePolicy {
        /** Any touch, inside or outside, closes it; the touch goes no further. */
        TOUCH_ANYWHERE_CONSUME
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.LEFT;
        private ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        private long closeTimeoutMs;
        private CharSequence text = "";
        private boolean arrow;
        private boolean overlay;
        private int styleId;
        private long showDelayMs;

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** timeoutMs > 0 also closes the tooltip that long after it is shown. */
        public Builder closePolicy(ClosePolicy policy, long timeoutMs) {
            this.closePolicy = policy;
            this.closeTimeoutMs = timeoutMs;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /** Whether the anchor is covered by a translucent highlight while the tooltip is up. */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /** A style with android:textColor, textSize, background, padding. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder showDelay(long delayMs) {
            this.showDelayMs = delayMs;
            return this;
        }

        public Builder build() {
            if (anchor == null) {
                throw new IllegalStateException("Tooltip needs an anchor view");
            }
            return this;
        }
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder.build());
    }

    private final Context context;
    private final Builder b;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow popup;
    private PopupWindow overlayPopup;

    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.b = builder;
    }

    public void show() {
        handler.postDelayed(this::showNow, b.showDelayMs);
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (overlayPopup != null) {
            overlayPopup.dismiss();
            overlayPopup = null;
        }
    }

    private void showNow() {
        View anchor = b.anchor;
        if (popup != null || !anchor.isAttachedToWindow()) {
            return;
        }
        TextView textView = new TextView(context);
        textView.setText(b.text);
        int bubbleColor = 0xE6424242;
        int[] attrs = {android.R.attr.textColor, android.R.attr.textSize, android.R.attr.background, android.R.attr.padding};
        Arrays.sort(attrs);
        if (b.styleId != 0) {
            TypedArray a = context.obtainStyledAttributes(b.styleId, attrs);
            textView.setTextColor(a.getColor(Arrays.binarySearch(attrs, android.R.attr.textColor), Color.WHITE));
            float size = a.getDimension(Arrays.binarySearch(attrs, android.R.attr.textSize), 0);
            if (size > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            Drawable bg = a.getDrawable(Arrays.binarySearch(attrs, android.R.attr.background));
            if (bg instanceof ColorDrawable) {
                bubbleColor = ((ColorDrawable) bg).getColor();
            }
            int pad = a.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.padding), 0);
            textView.setPadding(pad, pad, pad, pad);
            a.recycle();
            textView.setBackground(bg != null ? bg : new ColorDrawable(bubbleColor));
        } else {
            textView.setTextColor(Color.WHITE);
            textView.setBackground(new ColorDrawable(bubbleColor));
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(android.view.Gravity.CENTER_VERTICAL);
        content.addView(textView);
        if (b.arrow) {
            int size = Math.round(8 * context.getResources().getDisplayMetrics().density);
            content.addView(new ArrowView(context, bubbleColor), new LinearLayout.LayoutParams(size, size * 2));
        }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // TOUCH_ANYWHERE_CONSUME: a focusable popup takes every touch, and each one closes it.
        if (b.closePolicy == ClosePolicy.TOUCH_ANYWHERE_CONSUME) {
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hide();
                }
                return true;
            });
        }
        popup.setOnDismissListener(this::hide);

        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int x;
        int y;
        switch (b.gravity) {
            case LEFT:
            default:
                // right edge at the anchor's left edge, centred on it vertically
                x = loc[0] - content.getMeasuredWidth();
                y = loc[1] + anchor.getHeight() / 2 - content.getMeasuredHeight() / 2;
                break;
        }
        if (b.overlay) {
            View shade = new View(context);
            shade.setBackgroundColor(0x33FFFFFF);
            overlayPopup = new PopupWindow(shade, anchor.getWidth(), anchor.getHeight());
            overlayPopup.setTouchable(false);
            overlayPopup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, loc[0], loc[1]);
        }
        popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
        if (b.closeTimeoutMs > 0) {
            handler.postDelayed(this::hide, b.closeTimeoutMs);
        }
    }

    /** A triangle pointing right, towards the anchor. */
    private static final class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), getHeight() / 2f);
            path.lineTo(0, getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
