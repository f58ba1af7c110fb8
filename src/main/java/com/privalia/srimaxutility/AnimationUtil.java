package com.privalia.srimaxutility;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class AnimationUtil {

    private static final long HEIGHT_ANIMATION_DURATION = 300;

    /**
     * Animates the view's layout height from one pixel value to another.
     */
    public static void viewHeightAnimation(final View view, int fromHeight, int toHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(HEIGHT_ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animator.start();
    }
}
