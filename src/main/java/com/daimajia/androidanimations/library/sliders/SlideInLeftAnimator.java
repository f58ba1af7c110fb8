package com.daimajia.androidanimations.library.sliders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.BaseViewAnimator;

public class SlideInLeftAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // Example: left 80 and width 200 give a start at -280, which slides to 0.
        int distance = target.getLeft() + target.getWidth();
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", -distance, 0));
    }
}
