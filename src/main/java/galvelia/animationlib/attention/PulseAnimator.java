package galvelia.animationlib.attention;

import android.animation.ObjectAnimator;
import android.view.View;

import galvelia.animationlib.BaseViewAnimator;

public class PulseAnimator extends BaseViewAnimator {
    @Override
    protected void prepare(View target) {
        // Swells by 10% and settles back.
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleY", 1, 1.1f, 1),
                ObjectAnimator.ofFloat(target, "scaleX", 1, 1.1f, 1));
    }
}
