package com.privalia.outputdesklib.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small helpers of the desk screens: plain text from HTML, a few animations and a tooltip.
 */
public class DeskUtil {
    private static final long TOOLTIP_DURATION = 3000L;

    /**
     * The visible text of an HTML fragment, with runs of white space made single and the ends
     * trimmed. Null gives "".
     */
    public static String jsoup_striphtml(String html) {
        if (html == null || html.isEmpty())
            return "";
        CharSequence text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            text = Html.fromHtml(html);
        // Images become the object replacement character, which is not text.
        return text.toString().replace("\uFFFC", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Grows the view by a fifth and back once, over the given milliseconds.
     */
    public static void pulse(ImageView view, int duration) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.2f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(duration);
        set.start();
    }

    /**
     * Slides the layout in from its left edge while it fades in.
     */
    public static void slideIn(LinearLayout layout, Animator.AnimatorListener listener, int duration) {
        float from = -Math.max(layout.getWidth(), layout.getResources().getDisplayMetrics().density * 100);
        ObjectAnimator translate = ObjectAnimator.ofFloat(layout, View.TRANSLATION_X, from, 0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(layout, View.ALPHA, 0f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translate, alpha);
        set.setDuration(duration);
        if (listener != null)
            set.addListener(listener);
        set.start();
    }

    /**
     * Slides the layout out to its left while it fades out, after the given delay.
     */
    public static void slideOut(LinearLayout layout, Animator.AnimatorListener listener, int duration, int delay) {
        float to = -Math.max(layout.getWidth(), layout.getResources().getDisplayMetrics().density * 100);
        ObjectAnimator translate = ObjectAnimator.ofFloat(layout, View.TRANSLATION_X, 0f, to);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(layout, View.ALPHA, layout.getAlpha(), 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translate, alpha);
        set.setDuration(duration);
        set.setStartDelay(delay);
        if (listener != null)
            set.addListener(listener);
        set.start();
    }

    /**
     * Shows the HTML text in a small popup above the anchor. It closes on a touch outside or after
     * three seconds.
     */
    public static void showToolTip(Context context, String html, View anchor) {
        int padding = (int) (context.getResources().getDisplayMetrics().density * 8);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(Color.parseColor("#E0333333"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else
            textView.setText(Html.fromHtml(html));
        final PopupWindow popupWindow = new PopupWindow(textView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + textView.getMeasuredHeight()));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        }, TOOLTIP_DURATION);
    }
}
