package com.privalia.srimaxutility;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A dimmed overlay with a centred spinner and an optional text under it. It takes every touch,
 * so the views it covers stay inactive while it is shown; callers add it over their content and
 * remove it when the work is done.
 */
public class LoadingTransparentAlertView extends RelativeLayout {

    private final TextView textView;

    public LoadingTransparentAlertView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        setClickable(true);
        setFocusable(true);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(View.generateViewId());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(progressBar, params);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(BELOW, progressBar.getId());
        addView(textView, params);
    }

    /**
     * An empty or null text hides the text line.
     */
    public void setProgressText(String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
