package galvelia.animationlib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * One view animation: a subclass fills the AnimatorSet in prepare(target); this class resets the
 * view, applies duration, repeat, interpolator and listeners, and starts or cancels the set.
 */
public abstract class BaseViewAnimator {

    public static final long DURATION = 1000;

    private AnimatorSet animatorSet = new AnimatorSet();
    private View target = null;

    protected abstract void prepare(View target);

    public AnimatorSet getAnimatorAgent() {
        return animatorSet;
    }

    public BaseViewAnimator setTarget(View target) {
        this.target = target;
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(DURATION);
        prepare(target);
        return this;
    }

    public BaseViewAnimator setDuration(long duration) {
        animatorSet.setDuration(duration);
        return this;
    }

    public BaseViewAnimator setInterpolator(Interpolator interpolator) {
        animatorSet.setInterpolator(interpolator);
        return this;
    }

    /** Repeats each part of the animation; -1 repeats until stopped. */
    public BaseViewAnimator setRepeatCount(int count) {
        for (Animator animator : animatorSet.getChildAnimations()) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).setRepeatCount(count < 0 ? ValueAnimator.INFINITE : count);
                ((ValueAnimator) animator).setRepeatMode(ValueAnimator.RESTART);
            }
        }
        return this;
    }

    public BaseViewAnimator addAnimatorListener(Animator.AnimatorListener listener) {
        animatorSet.addListener(listener);
        return this;
    }

    public void start() {
        animatorSet.start();
    }

    public void cancel() {
        animatorSet.cancel();
    }

    /** Puts the target back to its plain state: opaque, unscaled, unmoved, unrotated. */
    public void reset() {
        if (target == null) return;
        target.setAlpha(1);
        target.setScaleX(1);
        target.setScaleY(1);
        target.setTranslationX(0);
        target.setTranslationY(0);
        target.setRotation(0);
    }
}
