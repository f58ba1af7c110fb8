package galvelia.animationlib.attention;

import android.animation.ObjectAnimator;
import android.view.View;

import galvelia.animationlib.BaseViewAnimator;

public class ShakeAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        // Jolts left and right by 25 px, five times, and comes to rest where it started.
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0));
    }
}
