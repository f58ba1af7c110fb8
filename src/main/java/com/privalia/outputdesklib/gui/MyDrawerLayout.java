package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout that can sit in a container which does not give it an exact size, and that
 * ignores the stray multi-touch events DrawerLayout cannot handle.
 */
public class MyDrawerLayout extends DrawerLayout {

    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * DrawerLayout requires exact measure specs; a bounded or free one becomes exact.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(exactly(widthMeasureSpec, getResources().getDisplayMetrics().widthPixels),
                exactly(heightMeasureSpec, getResources().getDisplayMetrics().heightPixels));
    }

    private static int exactly(int measureSpec, int fallback) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY)
            return measureSpec;
        int size = mode == View.MeasureSpec.AT_MOST ? View.MeasureSpec.getSize(measureSpec) : fallback;
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Thrown for a pointer index that is no longer valid; the event is dropped.
            return false;
        }
    }
}
