package galvelia.animationlib.sliders;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import galvelia.animationlib.BaseViewAnimator;

public class SlideInLeftAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // Example: parent width 1080 and left 80 give a start at -1000, which slides to 0.
        int distance = ((ViewGroup) target.getParent()).getWidth() - target.getLeft();
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationX", -distance, 0));
    }
}
