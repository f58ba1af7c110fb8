/*
 * Groups one color's shade variants and its gradient variants; every field is public and null
 * until a caller assigns it.
 */
package appearance;

public class ColorRange {
    public Colors colorDark;
    public Colors colorMedium;
    public Colors colorLight;

    public Colors colorGRight;
    public Colors colorGTop;
    public Colors colorGDiagonally;
    public Colors colorGLeft;
    public Colors colorGBottom;



    /**
     * Returns the field for the given shade; a null type throws in the switch.
     */
    public Colors getColorFromType(ColorItemType type){
        switch (type){
            case Dark: return colorDark;
            case Medium: return colorMedium;
            case Light: return colorLight;
        }
        return colorLight;
    }

}
