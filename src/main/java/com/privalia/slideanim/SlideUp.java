package com.privalia.slideanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Slides a view in from the bottom (or top) edge and out again, e.g. the reply composer of a
 * ticket. Listeners hear the slide position as the percent hidden (100 hidden, 0 shown) and the
 * visibility changes. With gestures on, the view can be dragged away, and dragged out of the
 * other view (e.g. the toolbar). Built with SlideUpBuilder.
 */
public class SlideUp {

    public enum State {
        HIDDEN,
        SHOWED
    }

    public interface Listener {
        interface Events extends Listener {
            void onSlide(float percent);

            void onVisibilityChanged(int visibility);
        }
    }

    private static final long DURATION = 300;

    private final View view;
    private final Listener.Events listener;
    private final int gravity;
    private final boolean gesturesEnabled;
    private boolean hideKeyboard = false;
    private ValueAnimator animator = null;
    private State state;
    private float downY, downTranslation;

    SlideUp(View view, Listener.Events listener, State startState, int gravity, boolean gesturesEnabled, View otherView) {
        this.view = view;
        this.listener = listener;
        this.gravity = gravity;
        this.gesturesEnabled = gesturesEnabled;
        this.state = startState;
        if (startState == State.HIDDEN) {
            // laid out once while invisible so the height is known, then gone until shown
            view.setVisibility(View.INVISIBLE);
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getHeight() == 0) return;
                    v.removeOnLayoutChangeListener(this);
                    v.setTranslationY(hiddenTranslation());
                    if (state == State.SHOWED) animateTo(0, null);
                    else if (v.getVisibility() == View.INVISIBLE) v.setVisibility(View.GONE);
                }
            });
        }
        if (gesturesEnabled) {
            view.setOnTouchListener(dragListener);
            if (otherView != null) otherView.setOnTouchListener(dragListener);
        }
    }

    public void setHideKeyboardWhenDisplayed(boolean hide) {
        hideKeyboard = hide;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        state = State.SHOWED;
        hideSoftKeyboard();
        if (view.getVisibility() != View.VISIBLE) {
            if (view.getTranslationY() == 0) view.setTranslationY(hiddenTranslation());
            view.setVisibility(View.VISIBLE);
            notifyVisibility(View.VISIBLE);
        }
        animateTo(0, null);
    }

    /** Slides the view out, then runs the task. */
    public void hide(Runnable whenHidden) {
        state = State.HIDDEN;
        hideSoftKeyboard();
        animateTo(hiddenTranslation(), whenHidden);
    }

    /** Hides the view at once, then runs the task. */
    public void hideImmediately(Runnable whenHidden) {
        if (animator != null) animator.cancel();
        state = State.HIDDEN;
        hideSoftKeyboard();
        setTranslation(hiddenTranslation());
        finishHidden(whenHidden);
    }

    private float hiddenTranslation() {
        int height = view.getHeight();
        return gravity == Gravity.TOP ? -height : height;
    }

    private void setTranslation(float translation) {
        view.setTranslationY(translation);
        float hidden = Math.abs(hiddenTranslation());
        if (listener != null && hidden > 0) listener.onSlide(Math.min(100f, 100f * Math.abs(translation) / hidden));
    }

    private void animateTo(float target, final Runnable whenDone) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(view.getTranslationY(), target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> setTranslation((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled && state == State.HIDDEN) finishHidden(whenDone);
            }
        });
        animator.start();
    }

    private void finishHidden(Runnable whenHidden) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
            notifyVisibility(View.GONE);
        }
        if (whenHidden != null) whenHidden.run();
    }

    private void notifyVisibility(int visibility) {
        if (listener != null) listener.onVisibilityChanged(visibility);
    }

    private void hideSoftKeyboard() {
        if (!hideKeyboard) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!gesturesEnabled) return false;
            float hidden = hiddenTranslation();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    downTranslation = view.getVisibility() == View.VISIBLE ? view.getTranslationY() : hidden;
                    return v != view;
                case MotionEvent.ACTION_MOVE: {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setTranslationY(hidden);
                        view.setVisibility(View.VISIBLE);
                        notifyVisibility(View.VISIBLE);
                    }
                    float t = downTranslation + (event.getRawY() - downY) * (v == view ? 1 : -1);
                    // keep between shown (0) and hidden
                    t = hidden > 0 ? Math.max(0, Math.min(hidden, t)) : Math.min(0, Math.max(hidden, t));
                    setTranslation(t);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (view.getVisibility() != View.VISIBLE) return false;
                    if (Math.abs(view.getTranslationY()) > Math.abs(hidden) / 2) hide(null);
                    else show();
                    return v != view || Math.abs(event.getRawY() - downY) > 10;
                default:
                    return false;
            }
        }
    };
}
