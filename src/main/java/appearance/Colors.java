/*
 * Resolves color codes into parsed Android color ints for background and text, and holds gradient
 * variants keyed by GradientType.userReadableName(). Color.parseColor throws
 * IllegalArgumentException on any unparseable code, whether it comes through a constructor or
 * through addGradient.
 */
package appearance;

import android.graphics.Color;

import java.util.HashMap;

public class Colors {

    public String colorKey;
    public int bgColor;
    public int txtColor;
    private HashMap<String, GradientColor> map = new HashMap<>();

    /**
     * Both codes are looked up in ColorConstants under this key; the two-string constructor leaves
     * colorKey null.
     */
    public Colors(String colorKey) {
        this.colorKey = colorKey;
        ColorConstants cc = ColorConstants.getInstance();
        String bgColorCode = cc.getColor(this.colorKey);
        bgColor = Color.parseColor(bgColorCode);
        String txtColorCode = cc.getTextColorCode(this.colorKey);
        txtColor = Color.parseColor(txtColorCode);
    }

    public Colors(String bgColor, String txtColor) {
        this.bgColor = Color.parseColor(bgColor);
        this.txtColor = Color.parseColor(txtColor);
    }

    /**
     * Background codes are parsed in the given order into the gradient's color array, and
     * gradientKey stays null. A second gradient of the same type replaces the first, because the
     * map key is the type's name.
     */
    public void addGradient(GradientType type, String textColor, String... bgColors) {
        int[] bgColorValues = new int[bgColors.length];
        for (int i = 0; i < bgColors.length; i++) {
            String color = bgColors[i];
            bgColorValues[i] = Color.parseColor(color);
        }

        GradientColor gradientColor = new GradientColor();
        gradientColor.colors = bgColorValues;
        gradientColor.txtColor = Color.parseColor(textColor);
        map.put(type.userReadableName(), gradientColor);
    }

    /**
     * @param gradientColorKey color5-gbottom
     */
    public void addGradient(GradientType type, String gradientColorKey) {

        // Colors and text color are resolved from ColorConstants using the full gradient key,
        // which is also kept in gradientKey.
        ColorConstants cc = ColorConstants.getInstance();

        String tempStringTextColor = cc.getTextColorCode(gradientColorKey);
        String[] tempString = cc.getGradientColor(gradientColorKey);
        int[] tempColor = cc.getGradientColorValue(tempString);
        GradientColor gradientColor = new GradientColor();
        gradientColor.gradientKey = gradientColorKey;
        gradientColor.colors = tempColor;
        gradientColor.txtColor = Color.parseColor(tempStringTextColor);
        map.put(type.userReadableName(), gradientColor);
    }

    public class GradientColor {
        public int[] colors;
        public String gradientKey;
        public int txtColor;
    }

    /**
     * Returns null for a type that was never added.
     */
    public GradientColor getGradientColor(GradientType type) {
        return map.get(type.userReadableName());
    }
}
