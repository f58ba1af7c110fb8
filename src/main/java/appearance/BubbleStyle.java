/*
 * Maps chat bubble styles between stored ordinals, server style strings and dimension resources
 * for corner radius and padding, in the same way BubbleShadow does for shadows.
 */
package appearance;

import com.privalia.outputobo.R;

public enum BubbleStyle {

    Default("chat-style1"),
    RoundedCorner("chat-style2"),
    Rectangle("chat-style3");

    /**
     * The Default case and the trailing return give the same dimension, so every style gets a
     * radius.
     */
    public int cornerValue() {
        switch (this) {
            case RoundedCorner:
                return R.dimen.value_util_25;
            case Rectangle:
                return R.dimen.value_util_1;
            case Default:
                return R.dimen.value_util_5;
        }
        return R.dimen.value_util_5;
    }

    public int horizontalPadding() {
        switch (this) {
            case RoundedCorner:
                return R.dimen.value_util_20;
            default:
                return R.dimen.value_util_15;
        }
    }

    /**
     * All three styles return value_util_15, so only the horizontal padding differs by style.
     */
    public int verticalPadding() {
        switch (this) {
            case RoundedCorner:
            case Rectangle:
            case Default:
               return R.dimen.value_util_15;
        }
        return R.dimen.value_util_15;
    }

    private String styleValue;

    BubbleStyle(String styleValue) {
        this.styleValue = styleValue;
    }

    /**
     * Looks up by ordinal in declaration order; out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static BubbleStyle styleFromInt(int value) {
        BubbleStyle[] bubbleShadows = BubbleStyle.values();
        return bubbleShadows[value];
    }

    /**
     * Unlike shadowFromString, this does not trim, so " chat-style2" falls through to Rectangle.
     * Rectangle is also the fallback for any unknown string.
     */
    public static BubbleStyle styleFromString(String value) {
        if (value.isEmpty() || Default.getStyleValue().equals(value))
            return Default;
        if (RoundedCorner.getStyleValue().equals(value))
            return RoundedCorner;
        return Rectangle;
    }

    public boolean isRoundedCorner() {
        return this == RoundedCorner;
    }

    public String getStyleValue() {
        return styleValue;
    }
}
