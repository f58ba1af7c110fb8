package com.privalia.outputdesklib.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on a view that handles touches itself (a web view or an HTML text
 * view), while still letting the view handle the touch, e.g. for links and scrolling.
 */
public abstract class TouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public TouchListener(final View view) {
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClick(view);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongClick(view);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public abstract void onLongClick(View v);

    public abstract void onClick(View view);
}
