package galvelia.animationlib;

import galvelia.animationlib.attention.FlashAnimator;
import galvelia.animationlib.attention.PulseAnimator;
import galvelia.animationlib.attention.ShakeAnimator;
import galvelia.animationlib.zoom_entrances.ZoomInAnimator;
import galvelia.animationlib.zoom_entrances.ZoomOutAnimator;

/**
 * The animations YoYo can play; each makes a fresh animator.
 */
public enum Techniques {

    Flash(FlashAnimator.class),
    Pulse(PulseAnimator.class),
    Shake(ShakeAnimator.class),
    ZoomIn(ZoomInAnimator.class),
    ZoomOut(ZoomOutAnimator.class);

    private final Class<? extends BaseViewAnimator> animatorClazz;

    Techniques(Class<? extends BaseViewAnimator> clazz) {
        animatorClazz = clazz;
    }

    public BaseViewAnimator getAnimator() {
        try {
            return animatorClazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + animatorClazz.getName(), e);
        }
    }
}
