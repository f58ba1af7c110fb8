package galvelia.animationlib;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Techniques animation on a view, set up fluently:
 * YoYo.with(Techniques.ZoomIn).duration(200).interpolate(...).playOn(view).
 * A pivot of Float.MAX_VALUE keeps the view's own (centre) pivot. playOn returns a handle that
 * stops the animation, which matters for those repeated forever (repeat(-1)).
 */
public class YoYo {

    public static final float CENTER_PIVOT = Float.MAX_VALUE;

    private final BaseViewAnimator animator;
    private long duration = BaseViewAnimator.DURATION;
    private int repeat = 0;
    private float pivotX = CENTER_PIVOT, pivotY = CENTER_PIVOT;
    private Interpolator interpolator = null;
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();

    private YoYo(BaseViewAnimator animator) {
        this.animator = animator;
    }

    public static YoYo with(Techniques technique) {
        return new YoYo(technique.getAnimator());
    }

    public YoYo duration(long millis) {
        duration = millis;
        return this;
    }

    /** Number of extra runs; -1 runs until stopped. */
    public YoYo repeat(int times) {
        repeat = times;
        return this;
    }

    public YoYo pivot(float x, float y) {
        pivotX = x;
        pivotY = y;
        return this;
    }

    public YoYo interpolate(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public YoYo withListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public YoYoString playOn(View target) {
        animator.setTarget(target);
        if (pivotX != CENTER_PIVOT) target.setPivotX(pivotX);
        if (pivotY != CENTER_PIVOT) target.setPivotY(pivotY);
        animator.setDuration(duration);
        if (repeat != 0) animator.setRepeatCount(repeat);
        if (interpolator != null) animator.setInterpolator(interpolator);
        for (Animator.AnimatorListener l : listeners) animator.addAnimatorListener(l);
        animator.start();
        return new YoYoString(animator);
    }

    /** Handle of a running animation. */
    public static final class YoYoString {
        private final BaseViewAnimator animator;

        private YoYoString(BaseViewAnimator animator) {
            this.animator = animator;
        }

        /** Stops and puts the view back to its plain state. */
        public void stop() {
            stop(true);
        }

        /** Stops; with reset the view is put back to its plain state, else it stays where it is. */
        public void stop(boolean reset) {
            animator.cancel();
            if (reset) animator.reset();
        }
    }
}
