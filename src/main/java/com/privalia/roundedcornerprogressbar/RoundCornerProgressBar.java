package com.privalia.roundedcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import privalia.outputmessenger.R;

/**
 * A flat bar with fully rounded ends: a light track and, over it, the part for progress out of
 * max (e.g. the votes of a poll answer out of all votes).
 */
public class RoundCornerProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int trackColor = 0xffe0e0e0;
    private final int progressColor;
    private int max = 100;
    private int progress = 0;

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressColor = ContextCompat.getColor(context, R.color.wall_pollcolor);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(trackColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (max <= 0 || progress <= 0) return;
        float fraction = Math.min(1f, (float) progress / max);
        // never narrower than the rounded ends, so a small share still shows as a dot
        rect.right = Math.max(getHeight(), getWidth() * fraction);
        paint.setColor(progressColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
