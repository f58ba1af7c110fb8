/*
 * Maps bubble shadow choices between three forms: the ordinal stored locally, the style string
 * exchanged with the server, and a color resource used for drawing. shadowFromInt and
 * shadowFromString invert ordinal() and getShadowValue() respectively.
 */
package appearance;

import privalia.outputmessenger.R;

public enum BubbleShadow {

    Default("box-shadow-none"),
    Full("box-shadow-dark"),
    Top("box-shadow-light"),
    Center("box-shadow-inset"),
    Bottom("box-shadow-border"),
    BottomEmbossed("box-shadow-embossed-light"),
    TopEmbossed("box-shadow-embossed-heavy");

    /**
     * The four plain shadows share R.color.shadow and Default is transparent. Both embossed kinds
     * fall through to R.color.innerShadow.
     */
    public int shadowColor(){
        switch (this) {
            case Full:
            case Top:
            case Center:
            case Bottom:
                return R.color.shadow;
            case Default:
                return R.color.colorTransparent;
        }
        return R.color.innerShadow;
    }

    private String shadowValue;
    /**
     * Indexes declaration order, so reordering the constants changes what stored ordinals mean.
     * Values outside 0..6 throw ArrayIndexOutOfBoundsException.
     */
    public static BubbleShadow shadowFromInt(int value){
        BubbleShadow[] bubbleShadows = BubbleShadow.values();
        return bubbleShadows[value];
    }

    public static BubbleShadow shadowFromString(String value) {
        // Trimming first means " box-shadow-dark " gives Full. A blank value gives Default, and
        // any unmatched string, not only the embossed-heavy one, gives TopEmbossed. A null value
        // throws.
        value = value.trim();
        if (value.isEmpty() || Default.getShadowValue().equals(value))
            return Default;
        if (Full.getShadowValue().equals(value))
            return Full;
        if (Top.getShadowValue().equals(value))
            return Top;
        if (Center.getShadowValue().equals(value))
            return Center;
        if (Bottom.getShadowValue().equals(value))
            return Bottom;
        if (BottomEmbossed.getShadowValue().equals(value))
            return BottomEmbossed;
        return TopEmbossed;
    }

    BubbleShadow(String shadowValue) {
        this.shadowValue = shadowValue;
    }

    public boolean isDefault(){
        return this == Default;
    }

    public boolean isFull(){
        return this == Full;
    }

    public String getShadowValue() {
        return shadowValue;
    }
}
