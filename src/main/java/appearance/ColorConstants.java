/*
 * Holds one shared table of named colors and turns those names into Android color integers.
 * `initialize` creates the single instance and fills three collections through `loadColorValues`,
 * and `getInstance` hands that instance out. `initialize` must therefore run first, or callers get
 * null. A key without a hyphen names a solid color in one map, and a key with a hyphen names a
 * gradient in the other. `verifyColorKey` replaces unknown keys with defaults of the same kind
 * before they reach the parsing methods. A separate list marks which keys take black text and a
 * darker `getTimeColorValue` result instead of white.
 */
package appearance;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lookup data lives in instance fields but is reached through one static instance. That
 * instance is only usable after `loadColorValues` has filled all three collections, because every
 * lookup method reads them directly.
 */
public class ColorConstants {
    /**
     * The single shared instance is null until `initialize` runs. Each later call replaces it with
     * a fresh object, so references fetched earlier keep pointing at the old object and its old
     * maps.
     */
    private static ColorConstants colorConstants;
    /**
     * Builds the instance and loads its data in two separate steps. Calling it again discards the
     * previous instance and rebuilds every map and the list from scratch.
     */
    public static void initialize(){
        colorConstants = new ColorConstants();
        // The static field is assigned before the data is loaded. So the instance reachable
        // through `getInstance` has null maps and a null list until this call returns, and any
        // lookup made in that window throws.
        colorConstants.loadColorValues();
    }

    /**
     * Returns whatever `initialize` last stored, without creating an instance on demand. Before
     * the first `initialize` it returns null.
     */
    public static ColorConstants getInstance(){
        return colorConstants;
    }

    /**
     * Maps a solid key with no hyphen, such as "color7", to one "#RRGGBB" string. It holds 21
     * entries once loaded.
     */
    private HashMap<String, String> mapColorCodes = null;
    /**
     * Maps a gradient key such as "color7-gtop" to an ordered array of "#RRGGBB" stops. Each of
     * the 21 base colors has five direction keys, giving 105 entries in all. Arrays are stored and
     * handed out as they are, so a caller that changes an element changes the table itself.
     */
    private HashMap<String, String[]> mapGradientColors = null;
    /**
     * Holds the keys whose text color is black rather than white. It mixes solid and gradient
     * keys, so one contains check serves either kind. Being a list, each lookup scans up to all 78
     * entries in order.
     */
    private ArrayList<String> listBlackColorKeys;

    /**
     * The hyphen is the only thing that tells a gradient key from a solid one, both in
     * `isGradientColorKey` and in `getColorValue`. No solid key may ever contain it, or it would
     * be looked up in the wrong map.
     */
    public interface ColorSeparator{
        String HYPHEN = "-";
    }

    /**
     * Interface fields are implicitly public, static and final, and each joined value is a
     * compile-time constant. So `color3_gtop` is simply the string "color3-gtop" and works as a
     * map key or list entry like any literal. Lookups use exact string equality, so "color1" never
     * matches inside "color10".
     */
    public interface ColorConstantKeys {

        /**
         * The direction suffixes are never stored or looked up on their own. They only appear
         * after a base name and the hyphen.
         */
        String gleft = "gleft";
        String gtop = "gtop";
        String gbottom = "gbottom";
        String gright = "gright";
        String gdiagonally = "gdiagonally";
        /**
         * Each base name is followed by its five gradient variants. Every variant is one base
         * name, one hyphen and one suffix, so splitting on the hyphen would recover both parts.
         */
        String color1 = "color1";
        String color1_gleft = "color1" + ColorSeparator.HYPHEN + gleft;
        String color1_gtop = "color1" + ColorSeparator.HYPHEN + gtop;
        String color1_gbottom = "color1" + ColorSeparator.HYPHEN + gbottom;
        String color1_gright = "color1" + ColorSeparator.HYPHEN + gright;
        String color1_gdiagonally = "color1" + ColorSeparator.HYPHEN + gdiagonally;
        String color2 = "color2";
        String color2_gleft = "color2" + ColorSeparator.HYPHEN + gleft;
        String color2_gtop = "color2" + ColorSeparator.HYPHEN + gtop;
        String color2_gbottom = "color2" + ColorSeparator.HYPHEN + gbottom;
        String color2_gright = "color2" + ColorSeparator.HYPHEN + gright;
        String color2_gdiagonally = "color2" + ColorSeparator.HYPHEN + gdiagonally;
        String color3 = "color3";
        String color3_gleft = "color3" + ColorSeparator.HYPHEN + gleft;
        String color3_gtop = "color3" + ColorSeparator.HYPHEN + gtop;
        String color3_gbottom = "color3" + ColorSeparator.HYPHEN + gbottom;
        String color3_gright = "color3" + ColorSeparator.HYPHEN + gright;
        String color3_gdiagonally = "color3" + ColorSeparator.HYPHEN + gdiagonally;
        String color4 = "color4";
        String color4_gleft = "color4" + ColorSeparator.HYPHEN + gleft;
        String color4_gtop = "color4" + ColorSeparator.HYPHEN + gtop;
        String color4_gbottom = "color4" + ColorSeparator.HYPHEN + gbottom;
        String color4_gright = "color4" + ColorSeparator.HYPHEN + gright;
        String color4_gdiagonally = "color4" + ColorSeparator.HYPHEN + gdiagonally;
        String color5 = "color5";
        String color5_gleft = "color5" + ColorSeparator.HYPHEN + gleft;
        String color5_gtop = "color5" + ColorSeparator.HYPHEN + gtop;
        String color5_gbottom = "color5" + ColorSeparator.HYPHEN + gbottom;
        String color5_gright = "color5" + ColorSeparator.HYPHEN + gright;
        String color5_gdiagonally = "color5" + ColorSeparator.HYPHEN + gdiagonally;
        String color6 = "color6";
        String color6_gleft = "color6" + ColorSeparator.HYPHEN + gleft;
        String color6_gtop = "color6" + ColorSeparator.HYPHEN + gtop;
        String color6_gbottom = "color6" + ColorSeparator.HYPHEN + gbottom;
        String color6_gright = "color6" + ColorSeparator.HYPHEN + gright;
        String color6_gdiagonally = "color6" + ColorSeparator.HYPHEN + gdiagonally;
        String color7 = "color7";
        String color7_gleft = "color7" + ColorSeparator.HYPHEN + gleft;
        String color7_gtop = "color7" + ColorSeparator.HYPHEN + gtop;
        String color7_gbottom = "color7" + ColorSeparator.HYPHEN + gbottom;
        String color7_gright = "color7" + ColorSeparator.HYPHEN + gright;
        String color7_gdiagonally = "color7" + ColorSeparator.HYPHEN + gdiagonally;
        String color8 = "color8";
        String color8_gleft = "color8" + ColorSeparator.HYPHEN + gleft;
        String color8_gtop = "color8" + ColorSeparator.HYPHEN + gtop;
        String color8_gbottom = "color8" + ColorSeparator.HYPHEN + gbottom;
        String color8_gright = "color8" + ColorSeparator.HYPHEN + gright;
        String color8_gdiagonally = "color8" + ColorSeparator.HYPHEN + gdiagonally;
        String color9 = "color9";
        String color9_gleft = "color9" + ColorSeparator.HYPHEN + gleft;
        String color9_gtop = "color9" + ColorSeparator.HYPHEN + gtop;
        String color9_gbottom = "color9" + ColorSeparator.HYPHEN + gbottom;
        String color9_gright = "color9" + ColorSeparator.HYPHEN + gright;
        String color9_gdiagonally = "color9" + ColorSeparator.HYPHEN + gdiagonally;
        String color10 = "color10";
        String color10_gleft = "color10" + ColorSeparator.HYPHEN + gleft;
        String color10_gtop = "color10" + ColorSeparator.HYPHEN + gtop;
        String color10_gbottom = "color10" + ColorSeparator.HYPHEN + gbottom;
        String color10_gright = "color10" + ColorSeparator.HYPHEN + gright;
        String color10_gdiagonally = "color10" + ColorSeparator.HYPHEN + gdiagonally;
        String color11 = "color11";
        String color11_gleft = "color11" + ColorSeparator.HYPHEN + gleft;
        String color11_gtop = "color11" + ColorSeparator.HYPHEN + gtop;
        String color11_gbottom = "color11" + ColorSeparator.HYPHEN + gbottom;
        String color11_gright = "color11" + ColorSeparator.HYPHEN + gright;
        String color11_gdiagonally = "color11" + ColorSeparator.HYPHEN + gdiagonally;
        String color12 = "color12";
        String color12_gleft = "color12" + ColorSeparator.HYPHEN + gleft;
        String color12_gtop = "color12" + ColorSeparator.HYPHEN + gtop;
        String color12_gbottom = "color12" + ColorSeparator.HYPHEN + gbottom;
        String color12_gright = "color12" + ColorSeparator.HYPHEN + gright;
        String color12_gdiagonally = "color12" + ColorSeparator.HYPHEN + gdiagonally;
        String color13 = "color13";
        String color13_gleft = "color13" + ColorSeparator.HYPHEN + gleft;
        String color13_gtop = "color13" + ColorSeparator.HYPHEN + gtop;
        String color13_gbottom = "color13" + ColorSeparator.HYPHEN + gbottom;
        String color13_gright = "color13" + ColorSeparator.HYPHEN + gright;
        String color13_gdiagonally = "color13" + ColorSeparator.HYPHEN + gdiagonally;
        String color14 = "color14";
        String color14_gleft = "color14" + ColorSeparator.HYPHEN + gleft;
        String color14_gtop = "color14" + ColorSeparator.HYPHEN + gtop;
        String color14_gbottom = "color14" + ColorSeparator.HYPHEN + gbottom;
        String color14_gright = "color14" + ColorSeparator.HYPHEN + gright;
        String color14_gdiagonally = "color14" + ColorSeparator.HYPHEN + gdiagonally;
        String color15 = "color15";
        String color15_gleft = "color15" + ColorSeparator.HYPHEN + gleft;
        String color15_gtop = "color15" + ColorSeparator.HYPHEN + gtop;
        String color15_gbottom = "color15" + ColorSeparator.HYPHEN + gbottom;
        String color15_gright = "color15" + ColorSeparator.HYPHEN + gright;
        String color15_gdiagonally = "color15" + ColorSeparator.HYPHEN + gdiagonally;
        String color16 = "color16";
        String color16_gleft = "color16" + ColorSeparator.HYPHEN + gleft;
        String color16_gtop = "color16" + ColorSeparator.HYPHEN + gtop;
        String color16_gbottom = "color16" + ColorSeparator.HYPHEN + gbottom;
        String color16_gright = "color16" + ColorSeparator.HYPHEN + gright;
        String color16_gdiagonally = "color16" + ColorSeparator.HYPHEN + gdiagonally;
        String color17 = "color17";
        String color17_gleft = "color17" + ColorSeparator.HYPHEN + gleft;
        String color17_gtop = "color17" + ColorSeparator.HYPHEN + gtop;
        String color17_gbottom = "color17" + ColorSeparator.HYPHEN + gbottom;
        String color17_gright = "color17" + ColorSeparator.HYPHEN + gright;
        String color17_gdiagonally = "color17" + ColorSeparator.HYPHEN + gdiagonally;
        String color18 = "color18";
        String color18_gleft = "color18" + ColorSeparator.HYPHEN + gleft;
        String color18_gtop = "color18" + ColorSeparator.HYPHEN + gtop;
        String color18_gbottom = "color18" + ColorSeparator.HYPHEN + gbottom;
        String color18_gright = "color18" + ColorSeparator.HYPHEN + gright;
        String color18_gdiagonally = "color18" + ColorSeparator.HYPHEN + gdiagonally;
        String color19 = "color19";
        String color19_gleft = "color19" + ColorSeparator.HYPHEN + gleft;
        String color19_gtop = "color19" + ColorSeparator.HYPHEN + gtop;
        String color19_gbottom = "color19" + ColorSeparator.HYPHEN + gbottom;
        String color19_gright = "color19" + ColorSeparator.HYPHEN + gright;
        String color19_gdiagonally = "color19" + ColorSeparator.HYPHEN + gdiagonally;
        String color20 = "color20";
        String color20_gleft = "color20" + ColorSeparator.HYPHEN + gleft;
        String color20_gtop = "color20" + ColorSeparator.HYPHEN + gtop;
        String color20_gbottom = "color20" + ColorSeparator.HYPHEN + gbottom;
        String color20_gright = "color20" + ColorSeparator.HYPHEN + gright;
        String color20_gdiagonally = "color20" + ColorSeparator.HYPHEN + gdiagonally;
        String color21 = "color21";
        String color21_gleft = "color21" + ColorSeparator.HYPHEN + gleft;
        String color21_gtop = "color21" + ColorSeparator.HYPHEN + gtop;
        String color21_gbottom = "color21" + ColorSeparator.HYPHEN + gbottom;
        String color21_gright = "color21" + ColorSeparator.HYPHEN + gright;
        String color21_gdiagonally = "color21" + ColorSeparator.HYPHEN + gdiagonally;
    }

    /**
     * Builds the black-text list, then the solid map, then the gradient map, each as a new
     * collection. Repeated calls therefore start over rather than adding duplicates. Nothing in
     * here reads the collections back, so the order of the three blocks has no effect on later
     * lookups.
     */
    public void loadColorValues(){
        //Black Color Keys:
        listBlackColorKeys = new ArrayList<>();
        // Thirteen base keys are listed: 1 to 6, 13, 14, 15, 18, 19, 20 and 21. Their order has no
        // effect, because only contains is ever called on this list.
        listBlackColorKeys.add(ColorConstantKeys.color1);
        listBlackColorKeys.add(ColorConstantKeys.color2);
        listBlackColorKeys.add(ColorConstantKeys.color3);
        listBlackColorKeys.add(ColorConstantKeys.color4);
        listBlackColorKeys.add(ColorConstantKeys.color5);
        listBlackColorKeys.add(ColorConstantKeys.color6);
        listBlackColorKeys.add(ColorConstantKeys.color13);
        listBlackColorKeys.add(ColorConstantKeys.color14);
        listBlackColorKeys.add(ColorConstantKeys.color19);
        listBlackColorKeys.add(ColorConstantKeys.color20);
        listBlackColorKeys.add(ColorConstantKeys.color15);
        listBlackColorKeys.add(ColorConstantKeys.color21);
        listBlackColorKeys.add(ColorConstantKeys.color18);
        // Each listed base color also gets all five gradient keys added. `getTextColorCode` and
        // `getTimeColorValue` receive the full key as given, so a gradient key left out here would
        // be treated as white even when its base color is black.
        listBlackColorKeys.add(ColorConstantKeys.color1_gright);
        listBlackColorKeys.add(ColorConstantKeys.color1_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color1_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color1_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color1_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color2_gright);
        listBlackColorKeys.add(ColorConstantKeys.color2_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color2_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color2_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color2_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color3_gright);
        listBlackColorKeys.add(ColorConstantKeys.color3_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color3_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color3_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color3_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color4_gright);
        listBlackColorKeys.add(ColorConstantKeys.color4_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color4_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color4_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color4_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color5_gright);
        listBlackColorKeys.add(ColorConstantKeys.color5_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color5_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color5_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color5_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color6_gright);
        listBlackColorKeys.add(ColorConstantKeys.color6_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color6_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color6_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color6_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color13_gright);
        listBlackColorKeys.add(ColorConstantKeys.color13_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color13_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color13_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color13_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color14_gright);
        listBlackColorKeys.add(ColorConstantKeys.color14_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color14_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color14_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color14_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color15_gright);

        listBlackColorKeys.add(ColorConstantKeys.color15_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color15_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color15_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color15_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color18_gright);
        listBlackColorKeys.add(ColorConstantKeys.color18_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color18_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color18_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color18_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color19_gright);
        listBlackColorKeys.add(ColorConstantKeys.color19_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color19_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color19_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color19_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color20_gright);
        listBlackColorKeys.add(ColorConstantKeys.color20_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color20_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color20_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color20_gdiagonally);
        listBlackColorKeys.add(ColorConstantKeys.color21_gright);
        listBlackColorKeys.add(ColorConstantKeys.color21_gleft);
        listBlackColorKeys.add(ColorConstantKeys.color21_gtop);
        listBlackColorKeys.add(ColorConstantKeys.color21_gbottom);
        listBlackColorKeys.add(ColorConstantKeys.color21_gdiagonally);

        //Solid Colors:
        mapColorCodes = new HashMap<>();
        // Every value is a "#RRGGBB" string that `Color.parseColor` reads later. A value in some
        // other form is stored without complaint and only throws `IllegalArgumentException` when
        // `getColorValue` parses it.
        mapColorCodes.put(ColorConstantKeys.color1,"#B2f686");// lgreen
        mapColorCodes.put(ColorConstantKeys.color2, "#FFC29E");// lorange
        mapColorCodes.put(ColorConstantKeys.color3,"#FDA4AA");// lpink
        mapColorCodes.put(ColorConstantKeys.color4,"#c9bcff");// lpurple
        mapColorCodes.put(ColorConstantKeys.color5,"#D1D6DC");// lgray
        mapColorCodes.put(ColorConstantKeys.color6,"#b6deff");// lblue
        // `color7` to `color12`, together with `color16` and `color17`, are the base keys missing
        // from the black list. Any of these keys, solid or gradient, gets white from both
        // `getTextColorCode` and `getTimeColorValue`.
        mapColorCodes.put(ColorConstantKeys.color7,"#028f01");// green
        mapColorCodes.put(ColorConstantKeys.color8,"#FC5F01");// orange
        mapColorCodes.put(ColorConstantKeys.color9,"#FD2130");// red
        mapColorCodes.put(ColorConstantKeys.color10,"#6A3EFE");// purple
        mapColorCodes.put(ColorConstantKeys.color11,"#434343");// dgray
        mapColorCodes.put(ColorConstantKeys.color12,"#0084ff"); // blue
        mapColorCodes.put(ColorConstantKeys.color13,"#58fe58");// green
        mapColorCodes.put(ColorConstantKeys.color14,"#FB8A4A");// orange
        mapColorCodes.put(ColorConstantKeys.color15,"#FF6A79");// red
        mapColorCodes.put(ColorConstantKeys.color16,"#a87cff");// purple
        mapColorCodes.put(ColorConstantKeys.color17,"#5d5d5d");// gray
        mapColorCodes.put(ColorConstantKeys.color18,"#20cdf5");// blue
        mapColorCodes.put(ColorConstantKeys.color19,"#fff5c1");// yellow
        mapColorCodes.put(ColorConstantKeys.color20,"#FFCD04");// yellow
        mapColorCodes.put(ColorConstantKeys.color21,"#FFE873");// yellow

        //Gradient Colors:
        mapGradientColors = new HashMap<>();

        // The four straight directions of a color share the same two-stop pair, but each put
        // builds its own array, so no two entries share one object. The direction suffix itself
        // changes nothing in the stored colors.
        mapGradientColors.put(ColorConstantKeys.color1_gright, new String[]{"#B9F98E", "#EAFFDD"});
        mapGradientColors.put(ColorConstantKeys.color1_gleft, new String[]{"#B9F98E", "#EAFFDD"});
        mapGradientColors.put(ColorConstantKeys.color1_gtop, new String[]{"#B9F98E", "#EAFFDD"});
        mapGradientColors.put(ColorConstantKeys.color1_gbottom, new String[]{"#B9F98E", "#EAFFDD"});
        // Diagonal arrays hold between three and seven stops depending on the color: `color7` has
        // three, while `color12` and `color21` have seven. `getGradientColorValue` sizes its
        // result from the array, so any length works there. Code that reads a fixed index must
        // check the length first.
        mapGradientColors.put(ColorConstantKeys.color1_gdiagonally, new String[]{"#B9F98E", "#c8ffa3", "#d3ffb5", "#f0fce8", "#f2fceb"});


        mapGradientColors.put(ColorConstantKeys.color2_gright, new String[]{"#FFC9A8", "#FFE7DA"});
        mapGradientColors.put(ColorConstantKeys.color2_gleft, new String[]{"#FFC9A8", "#FFE7DA"});
        mapGradientColors.put(ColorConstantKeys.color2_gtop, new String[]{"#FFC9A8", "#FFE7DA"});
        mapGradientColors.put(ColorConstantKeys.color2_gbottom, new String[]{"#FFC9A8", "#FFE7DA"});
        mapGradientColors.put(ColorConstantKeys.color2_gdiagonally, new String[]{"#FFC9A8", "#ffd3b8", "#ffdec9", "#ffe8d9", "#ffeee3"});

        mapGradientColors.put(ColorConstantKeys.color3_gright, new String[]{"#FFAEB4", "#FFE0E2"});
        mapGradientColors.put(ColorConstantKeys.color3_gleft, new String[]{"#FFAEB4", "#FFE0E2"});
        mapGradientColors.put(ColorConstantKeys.color3_gtop, new String[]{"#FFAEB4", "#FFE0E2"});
        mapGradientColors.put(ColorConstantKeys.color3_gbottom, new String[]{"#FFAEB4", "#FFE0E2"});
        mapGradientColors.put(ColorConstantKeys.color3_gdiagonally, new String[]{"#FFAEB4", "#ffbabf", "#ffc4c9", "#fccfd3", "#ffdbde", "#ffe8ea"});

        mapGradientColors.put(ColorConstantKeys.color4_gright, new String[]{"#C9B6FF", "#E4DAFF"});
        mapGradientColors.put(ColorConstantKeys.color4_gleft, new String[]{"#C9B6FF", "#E4DAFF"});
        mapGradientColors.put(ColorConstantKeys.color4_gtop, new String[]{"#C9B6FF", "#E4DAFF"});
        mapGradientColors.put(ColorConstantKeys.color4_gbottom, new String[]{"#C9B6FF", "#E4DAFF"});
        mapGradientColors.put(ColorConstantKeys.color4_gdiagonally, new String[]{"#C9B6FF", "#d4c4ff", "#ded1ff", "#e7deff", "#eee8ff", "#f1edfc"});


        mapGradientColors.put(ColorConstantKeys.color5_gright, new String[]{"#D5D5D5", "#FFFFFF"});
        mapGradientColors.put(ColorConstantKeys.color5_gleft, new String[]{"#D5D5D5", "#FFFFFF"});
        mapGradientColors.put(ColorConstantKeys.color5_gtop, new String[]{"#D5D5D5", "#FFFFFF"});
        mapGradientColors.put(ColorConstantKeys.color5_gbottom, new String[]{"#D5D5D5", "#FFFFFF"});
        mapGradientColors.put(ColorConstantKeys.color5_gdiagonally, new String[]{"#D5D5D5", "#dbdbdb", "#e3e3e3", "#e8e8e8"});


        mapGradientColors.put(ColorConstantKeys.color6_gright, new String[]{"#B6DEFF", "#E0F1FF"});
        mapGradientColors.put(ColorConstantKeys.color6_gleft, new String[]{"#B6DEFF", "#E0F1FF"});
        mapGradientColors.put(ColorConstantKeys.color6_gtop, new String[]{"#B6DEFF", "#E0F1FF"});
        mapGradientColors.put(ColorConstantKeys.color6_gbottom, new String[]{"#B6DEFF", "#E0F1FF"});
        mapGradientColors.put(ColorConstantKeys.color6_gdiagonally, new String[]{"#B6DEFF", "#bde1ff", "#c4e4ff", "#c7e4fc", "#cfe7fa", "#dbefff"});

        mapGradientColors.put(ColorConstantKeys.color7_gright, new String[]{"#005e00", "#009901"});
        mapGradientColors.put(ColorConstantKeys.color7_gleft, new String[]{"#005e00", "#009901"});
        mapGradientColors.put(ColorConstantKeys.color7_gtop, new String[]{"#005e00", "#009901"});
        mapGradientColors.put(ColorConstantKeys.color7_gbottom, new String[]{"#005e00", "#009901"});
        // For every base color, the diagonal array begins with the same stop as that color's
        // straight pair, so index 0 is the same across all five directions.
        mapGradientColors.put(ColorConstantKeys.color7_gdiagonally, new String[]{"#005e00", "#007300", "#00c900"});

        mapGradientColors.put(ColorConstantKeys.color8_gright, new String[]{"#BD4D00", "#FF6700"});
        mapGradientColors.put(ColorConstantKeys.color8_gleft, new String[]{"#BD4D00", "#FF6700"});
        mapGradientColors.put(ColorConstantKeys.color8_gtop, new String[]{"#BD4D00", "#FF6700"});
        mapGradientColors.put(ColorConstantKeys.color8_gbottom, new String[]{"#BD4D00", "#FF6700"});
        mapGradientColors.put(ColorConstantKeys.color8_gdiagonally, new String[]{"#BD4D00", "#e05b00", "#ff6800", "#FF6700"});

        mapGradientColors.put(ColorConstantKeys.color9_gright, new String[]{"#AA000E", "#FF2638"});
        mapGradientColors.put(ColorConstantKeys.color9_gleft, new String[]{"#AA000E", "#FF2638"});
        mapGradientColors.put(ColorConstantKeys.color9_gtop, new String[]{"#AA000E", "#FF2638"});
        mapGradientColors.put(ColorConstantKeys.color9_gbottom, new String[]{"#AA000E", "#FF2638"});
        mapGradientColors.put(ColorConstantKeys.color9_gdiagonally, new String[]{"#AA000E", "#c40010", "#d40011", "#e80013", "#f50014", "#ff0014"});

        mapGradientColors.put(ColorConstantKeys.color10_gright, new String[]{"#3300C4", "#7646FE"});
        mapGradientColors.put(ColorConstantKeys.color10_gleft, new String[]{"#3300C4", "#7646FE"});
        mapGradientColors.put(ColorConstantKeys.color10_gtop, new String[]{"#3300C4", "#7646FE"});
        mapGradientColors.put(ColorConstantKeys.color10_gbottom, new String[]{"#3300C4", "#7646FE"});
        mapGradientColors.put(ColorConstantKeys.color10_gdiagonally, new String[]{"#3300C4", "#3700cf", "#3b00de", "#3f00ed", "#5c21ff", "#6d38ff"});

        mapGradientColors.put(ColorConstantKeys.color11_gright, new String[]{"#353535", "#686868"});
        mapGradientColors.put(ColorConstantKeys.color11_gleft, new String[]{"#353535", "#686868"});
        mapGradientColors.put(ColorConstantKeys.color11_gtop, new String[]{"#353535", "#686868"});
        mapGradientColors.put(ColorConstantKeys.color11_gbottom, new String[]{"#353535", "#686868"});
        mapGradientColors.put(ColorConstantKeys.color11_gdiagonally, new String[]{"#353535", "#4a4a4a", "#5e5d5d", "#616161", "#6e6e6e"});


        mapGradientColors.put(ColorConstantKeys.color12_gright, new String[]{"#0084FF", "#359DFF"});
        mapGradientColors.put(ColorConstantKeys.color12_gleft, new String[]{"#0084FF", "#359DFF"});
        mapGradientColors.put(ColorConstantKeys.color12_gtop, new String[]{"#0084FF", "#359DFF"});
        mapGradientColors.put(ColorConstantKeys.color12_gbottom, new String[]{"#0084FF", "#359DFF"});
        mapGradientColors.put(ColorConstantKeys.color12_gdiagonally, new String[]{"#0084FF", "#0d8aff", "#1f93ff", "#2b99ff", "#3ba1ff", "#4da9ff", "#5eb1ff"});

        mapGradientColors.put(ColorConstantKeys.color13_gright, new String[]{"#5FFF63", "#ACFFAF"});
        mapGradientColors.put(ColorConstantKeys.color13_gleft, new String[]{"#5FFF63", "#ACFFAF"});
        mapGradientColors.put(ColorConstantKeys.color13_gtop, new String[]{"#5FFF63", "#ACFFAF"});
        mapGradientColors.put(ColorConstantKeys.color13_gbottom, new String[]{"#5FFF63", "#ACFFAF"});
        mapGradientColors.put(ColorConstantKeys.color13_gdiagonally, new String[]{"#5FFF63", "#6eff70", "#80ff83", "#ACFFAF", "#c4ffc6", "#dbffdc"});

        mapGradientColors.put(ColorConstantKeys.color14_gright, new String[]{"#F79455", "#FFBE94"});
        mapGradientColors.put(ColorConstantKeys.color14_gleft, new String[]{"#F79455", "#FFBE94"});
        mapGradientColors.put(ColorConstantKeys.color14_gtop, new String[]{"#F79455", "#FFBE94"});
        mapGradientColors.put(ColorConstantKeys.color14_gbottom, new String[]{"#F79455", "#FFBE94"});
        mapGradientColors.put(ColorConstantKeys.color14_gdiagonally, new String[]{"#F79455", "#fca168","#faaf7f","#ffdbc4"});

        mapGradientColors.put(ColorConstantKeys.color15_gright, new String[]{"#FF7682", "#FFAAB1"});
        mapGradientColors.put(ColorConstantKeys.color15_gleft, new String[]{"#FF7682", "#FFAAB1"});
        mapGradientColors.put(ColorConstantKeys.color15_gtop, new String[]{"#FF7682", "#FFAAB1"});
        mapGradientColors.put(ColorConstantKeys.color15_gbottom, new String[]{"#FF7682", "#FFAAB1"});
        mapGradientColors.put(ColorConstantKeys.color15_gdiagonally, new String[]{"#FF7682", "#ff7d88", "#ff8a94", "#ff9ca4", "#ffb3b9", "#ffc7cb"});

        mapGradientColors.put(ColorConstantKeys.color16_gright, new String[]{"#8346FF", "#A77CFF"});
        mapGradientColors.put(ColorConstantKeys.color16_gleft, new String[]{"#8346FF", "#A77CFF"});
        mapGradientColors.put(ColorConstantKeys.color16_gtop, new String[]{"#8346FF", "#A77CFF"});
        mapGradientColors.put(ColorConstantKeys.color16_gbottom, new String[]{"#8346FF", "#A77CFF"});
        mapGradientColors.put(ColorConstantKeys.color16_gdiagonally, new String[]{"#8346FF", "#8c54ff", "#9866ff", "#a275ff", "#ae87ff", "#b896ff"});

        mapGradientColors.put(ColorConstantKeys.color17_gright, new String[]{"#626262", "#979797"});
        mapGradientColors.put(ColorConstantKeys.color17_gleft, new String[]{"#626262", "#979797"});
        mapGradientColors.put(ColorConstantKeys.color17_gtop, new String[]{"#626262", "#979797"});
        mapGradientColors.put(ColorConstantKeys.color17_gbottom, new String[]{"#626262", "#979797"});
        mapGradientColors.put(ColorConstantKeys.color17_gdiagonally, new String[]{"#626262", "#707070", "#7d7d7d", "#8f8f8f", "#949494", "#969696"});

        mapGradientColors.put(ColorConstantKeys.color18_gright, new String[]{"#20CDF5", "#80E7FF"});
        mapGradientColors.put(ColorConstantKeys.color18_gleft, new String[]{"#20CDF5", "#80E7FF"});
        mapGradientColors.put(ColorConstantKeys.color18_gtop, new String[]{"#20CDF5", "#80E7FF"});
        mapGradientColors.put(ColorConstantKeys.color18_gbottom, new String[]{"#20CDF5", "#80E7FF"});
        mapGradientColors.put(ColorConstantKeys.color18_gdiagonally, new String[]{"#20CDF5", "#2ccff5", "#38d1f5", "#45d5f7", "#57d9f7", "#69dffa"});

        mapGradientColors.put(ColorConstantKeys.color19_gright, new String[]{"#fff5c1", "#fffef6"});
        mapGradientColors.put(ColorConstantKeys.color19_gleft, new String[]{"#fff5c1", "#fffef6"});
        mapGradientColors.put(ColorConstantKeys.color19_gtop, new String[]{"#fff5c1", "#fffef6"});
        mapGradientColors.put(ColorConstantKeys.color19_gbottom, new String[]{"#fff5c1", "#fffef6"});
        // Repeated stops, like the last two here, are kept as separate entries and parse to two
        // equal integers.
        mapGradientColors.put(ColorConstantKeys.color19_gdiagonally, new String[]{"#fff5c1", "#fff7cc", "#fff8d4", "#fcf7de", "#fcf7de"});

        mapGradientColors.put(ColorConstantKeys.color20_gright, new String[]{"#ffd600", "#ffe873"});
        mapGradientColors.put(ColorConstantKeys.color20_gleft, new String[]{"#ffd600", "#ffe873"});
        mapGradientColors.put(ColorConstantKeys.color20_gtop, new String[]{"#ffd600", "#ffe873"});
        mapGradientColors.put(ColorConstantKeys.color20_gbottom, new String[]{"#ffd600", "#ffe873"});
        mapGradientColors.put(ColorConstantKeys.color20_gdiagonally, new String[]{"#ffd600", "#ffd80f", "#ffdb1f", "#ffde30", "#ffe142", "#ffe34f"});

        mapGradientColors.put(ColorConstantKeys.color21_gright, new String[]{"#ffe873", "#fff3b4"});
        mapGradientColors.put(ColorConstantKeys.color21_gleft, new String[]{"#ffe873", "#fff3b4"});
        mapGradientColors.put(ColorConstantKeys.color21_gtop, new String[]{"#ffe873", "#fff3b4"});
        mapGradientColors.put(ColorConstantKeys.color21_gbottom, new String[]{"#ffe873", "#fff3b4"});
        // `color21` ends the table. Adding a `color22` means adding its keys to
        // `ColorConstantKeys`, a solid entry and five gradient entries here, and, if it should
        // take black text, six list entries above.
        mapGradientColors.put(ColorConstantKeys.color21_gdiagonally, new String[]{"#ffe873", "#ffea7d", "#ffec8a", "#ffee96", "#fceea2", "#fcf4ca","#fff8d6"});



    }

    /**
     * This is the fallback for any hyphenated key missing from the gradient map. It resolves to
     * "color1-gleft", which `loadColorValues` always stores.
     */
    private String defaultGradientColorKey(){
        return ColorConstantKeys.color1_gleft;
    }

    /**
     * This is the fallback for any hyphen-free key missing from the solid map. "color2" is always
     * present after loading, so `verifyColorKey` only returns keys its maps contain.
     */
    private String defaultColorKey(){
        return ColorConstantKeys.color2;
    }

    /**
     * Classifies by the hyphen alone, not by checking the suffix. So "color2-gfoo" counts as a
     * gradient key and "foo" as a solid one. A null argument throws here.
     */
    private boolean isGradientColorKey(String colorKey){
        return (colorKey.contains(ColorSeparator.HYPHEN));
    }

    /**
     * The match is exact and case-sensitive, so "color1-GLeft" counts as missing and gets the
     * gradient default.
     */
    private boolean isGradientColorKeyAvailable(String colorKey){
        return mapGradientColors.containsKey(colorKey);
    }

    /**
     * Same exact match against the solid map, so "Color1" or "color1 " counts as missing and gets
     * "color2".
     */
    private boolean isColorKeyAvailable(String colorKey){
        return mapColorCodes.containsKey(colorKey);
    }

    /**
     * Verifies Color Key Returns:
     * If Gradient Color key does not exist it returns default gradient color
     * If Solid Color Key does not exist then it will return default solid color key
     */
    public String verifyColorKey(String colorKey){
        // Worked cases: "color7-gtop" has a hyphen and is present, so it comes back unchanged.
        // "color7-gup" has a hyphen but is missing, so "color1-gleft" is returned. "color99" has
        // no hyphen and is missing, so "color2" is returned. A hyphenated key never falls back to
        // a solid key, or the reverse, so the result keeps the kind the caller asked for.
        if(isGradientColorKey(colorKey)){
            if(!isGradientColorKeyAvailable(colorKey)){
                return defaultGradientColorKey();
            }
        }else{
            if(!isColorKeyAvailable(colorKey)){
                return defaultColorKey();
            }
        }

        // Reached only when the key was found in the map that matches its kind.
        return colorKey;
    }

    /**
     * A plain map lookup with no fallback. A gradient key or unknown key yields null.
     */
    public String getColor(String key){
        return mapColorCodes.get(key);
    }

    /**
     * Returns the stored array itself, not a copy. Solid or unknown keys yield null.
     */
    public String[] getGradientColor(String key){
        return mapGradientColors.get(key);
    }

    /**
     * Membership in the black list alone decides the result. Listed keys get "#000000", and every
     * other string gets "#ffffff", including unknown keys and null, since
     * `ArrayList.contains(null)` just returns false.
     */
    public String getTextColorCode(String categoryKey){
        if(listBlackColorKeys.contains(categoryKey)){
            return "#000000";
        }

        return "#ffffff";
    }

    /**
     * Parses each code in order into an ARGB integer, keeping the stop order, so n codes give n
     * integers. A whole array can be passed as the varargs argument, which is how `getColorValue`
     * passes a stored gradient. The array must not be null, and an unparseable code makes
     * `Color.parseColor` throw `IllegalArgumentException`.
     */
    public int[] getGradientColorValue(String... colorCode){
        int[] colors = new int[colorCode.length];
        for (int c=0; c < colorCode.length; c++){
            // A "#RRGGBB" code parses to a fully opaque color. For example, "#FFFFFF" becomes
            // 0xFFFFFFFF, which is -1 as an int.
            colors[c] = Color.parseColor(colorCode[c]);
        }

        return colors;
    }

    /**
     * Always returns an array, so callers can treat both kinds alike: one element for a solid key,
     * one per stop for a gradient. For example, "color5-gright" gives two integers and "color5"
     * gives one. Pass keys through `verifyColorKey` first, because a key missing from its map
     * leaves no color string to parse.
     */
    public int[] getColorValue(String colorKey){
        // This repeats the hyphen test from `isGradientColorKey` inline. The two must stay in
        // agreement, or a key that `verifyColorKey` accepted would be looked up in the wrong map.
        if(colorKey.contains(ColorSeparator.HYPHEN)){
            return getGradientColorValue(getGradientColor(colorKey));
        }else{
            // Wraps the single parsed color in a one-element array, so the return type matches the
            // gradient branch.
            return new int[]{Color.parseColor(getColor(colorKey))};
        }
    }

    /**
     * Turns the black-or-white choice of `getTextColorCode` into an integer: -16777216 (opaque
     * black) for listed keys and -1 (opaque white) for all others.
     */
    public int getTextColorValue(String categoryKey){
        return Color.parseColor(getTextColorCode(categoryKey));
    }

    /**
     * Uses the same black list as the text color but returns "#444444" for listed keys instead of
     * black. Unlisted and unknown keys get white, just as in `getTextColorCode`.
     */
    public int getTimeColorValue(String colorKey){
        if(listBlackColorKeys.contains(colorKey)){
            return Color.parseColor("#444444");
        }else{
            return Color.parseColor("#ffffff");
        }
    }

    /**
     * The same membership test that the text and time methods use. It lets callers branch on a key
     * without parsing any color string.
     */
    public boolean isBlackColor(String key){
        return listBlackColorKeys.contains(key);
    }
}
