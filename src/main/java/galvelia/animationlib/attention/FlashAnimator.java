package galvelia.animationlib.attention;

import android.animation.ObjectAnimator;
import android.view.View;

import galvelia.animationlib.BaseViewAnimator;

public class FlashAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        // Blinks twice: opaque, gone, back, gone, back.
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 1, 0, 1, 0, 1));
    }
}
