package appearance;

import android.graphics.drawable.GradientDrawable;

/**
 * Direction of a chat-bubble colour gradient. The ordinals are the positions of the gradient
 * spinner in FragmentChatAppearance, so the order must stay fixed.
 */
public enum GradientType {
    None, Left, Right, Top, Bottom, Diagonally;

    public static GradientType gradientTypeFromInt(int value) {
        GradientType[] types = values();
        if (value < 0 || value >= types.length) {
            return None;
        }
        return types[value];
    }

    public String userReadableName() {
        return name();
    }

    /**
     * The end named by the type gets the first colour.
     */
    public GradientDrawable.Orientation getOrientation() {
        switch (this) {
            case Right:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case Top:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case Bottom:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case Diagonally:
                return GradientDrawable.Orientation.TL_BR;
            case Left:
            case None:
            default:
                return GradientDrawable.Orientation.LEFT_RIGHT;
        }
    }
}
