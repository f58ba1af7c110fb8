/*
 * Wraps an Android PopupWindow with the setup and the show and dismiss helpers that subclasses
 * share; subclasses supply the content view and read the protected window, resources, handler and
 * listener fields. The constructor builds the window with a background and dismisses it on touches
 * outside, so every subclass starts with that behaviour. Most show methods mark the window
 * focusable before displaying it, while the one-argument showAsDropDown leaves that flag alone.
 * Delayed showing is posted through a Handler created in the constructor.
 */
package com.privalia.srimaxutility.popup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.R;

public abstract class Popup {

    protected PopupWindow mWindow = null;
    protected Resources resources = null;
    protected Context context = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the popup,
     * so that thread must have one, as the main thread does.
     */
    protected Handler handler = null;
    /**
     * Set through setOnPopupListClickListener and may stay null, so subclasses check it before
     * reporting a choice.
     */
    protected OnPopupListClickListener popuplist_clicklistener = null;

    public Popup(Context context) {
        resources = context.getResources();
        this.context = context;
        handler = new Handler();
        mWindow = new PopupWindow(context);

        // Close the window when touched outside of it
        mWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE only reaches this interceptor because the window is made
                // outside-touchable below; returning true consumes the event after dismissing.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        mWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.icon_popup));
        mWindow.setOutsideTouchable(true);
    }

    public void setOnPopupListClickListener(OnPopupListClickListener popuplist_clicklistener) {
        this.popuplist_clicklistener = popuplist_clicklistener;
    }

    public void setOnKeyListener(final View.OnKeyListener listener) {
        // Needs a content view already set, as subclass constructors do; before that,
        // getContentView returns null.
        mWindow.getContentView().setOnKeyListener(listener);
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void show(View anchor) {
        // Focusable lets the popup take key events, which a listener set through setOnKeyListener
        // depends on.
        mWindow.setFocusable(true);
        mWindow.showAsDropDown(anchor);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mWindow.setFocusable(true);
        mWindow.showAtLocation(parent, gravity, x, y);
    }

    public void showWithDelay(final View anchor, long delayMillis) {
        // The show runs on the handler's thread after delayMillis.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(anchor);
            }
        }, delayMillis);
    }

    public void setanimationStyle(int style) {
        mWindow.setAnimationStyle(style);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public void showAsDropDown(View anchor) {
        // Unlike the other show paths, this leaves the focusable flag as it was.
        mWindow.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int locationX, int locationY) {
        mWindow.setFocusable(true);
        mWindow.showAsDropDown(anchor, locationX, locationY);
    }

    public interface OnPopupListClickListener {
        /**
         * The list position is narrowed to a short by the caller.
         */
        void onPopupItemClick(Popup source, short position, String item);
    }
}
