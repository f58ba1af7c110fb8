/*
 * Zooms a view out by running three keyframe animations together. Alpha reaches 0 halfway and
 * stays there, while both scales pass 0.3 at the midpoint before reaching 0.
 */
package com.daimajia.androidanimations.library.zoom_entrances;

import android.animation.ObjectAnimator;
import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;

public class ZoomOutAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target,"alpha",1,0,0),
                ObjectAnimator.ofFloat(target, "scaleX", 1f, .3f, 0f),
                ObjectAnimator.ofFloat(target, "scaleY", 1f, .3f, 0f)
        );
    }
}
