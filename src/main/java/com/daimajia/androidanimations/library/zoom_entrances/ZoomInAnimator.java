/*
 * Zooms a view in by growing both scale axes from 0.45 to full size while alpha rises from 0 to 1,
 * with all three animations running together.
 */
package com.daimajia.androidanimations.library.zoom_entrances;

import android.animation.ObjectAnimator;
import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;

public class ZoomInAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
            ObjectAnimator.ofFloat(target, "scaleX", 0.45f, 1f),
            ObjectAnimator.ofFloat(target, "scaleY", 0.45f, 1f),
                ObjectAnimator.ofFloat(target, "alpha", 0, 1)
        );
    }
}
