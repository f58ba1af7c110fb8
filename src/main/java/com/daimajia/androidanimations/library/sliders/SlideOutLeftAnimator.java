/*
 * Slides a view out to the left by animating translationX from 0 to minus its right edge. For
 * example, a view with right edge 280 ends at -280, which puts its right edge at the parent's left
 * side.
 */
package com.daimajia.androidanimations.library.sliders;

import android.animation.ObjectAnimator;
import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;

public class SlideOutLeftAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", 0, -target.getRight()));
    }
}
