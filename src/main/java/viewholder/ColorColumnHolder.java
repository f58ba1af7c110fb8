/*
 * Groups the dark, medium and light colour cells of one appearance colour column, each wrapped in
 * a ColorItemHolder built from its own child view. A ColorItemType picks the matching cell, and
 * setSelectedItem shows the tick mark on only that cell.
 */
package viewholder;

import android.view.View;

import appearance.ColorItemType;

import privalia.outputmessenger.R;

public class ColorColumnHolder {
    public ColorItemHolder colorItemHolderDark;
    public ColorItemHolder colorItemHolderMedium;
    public ColorItemHolder colorItemHolderLight;

    /**
     * Each cell gets its own child view, so each ColorItemHolder looks up its colour view and tick
     * mark within that cell only.
     */
    public ColorColumnHolder(View view) {
        colorItemHolderDark = new ColorItemHolder(view.findViewById(R.id.layout_chat_appearance_color_column_dark));
        colorItemHolderMedium = new ColorItemHolder(view.findViewById(R.id.layout_chat_appearance_color_column_medium));
        colorItemHolderLight = new ColorItemHolder(view.findViewById(R.id.layout_chat_appearance_color_column_light));
    }

    /**
     * GONE also removes the tick marks from layout, not just from sight.
     */
    public void hideAllTickMark() {
        colorItemHolderDark.imgViewTickMark.setVisibility(View.GONE);
        colorItemHolderMedium.imgViewTickMark.setVisibility(View.GONE);
        colorItemHolderLight.imgViewTickMark.setVisibility(View.GONE);
    }

    /**
     * Medium returns the medium holder; any type other than Dark or Medium, Light included,
     * returns the light holder; a null type throws NullPointerException at the switch.
     */
    public ColorItemHolder getColorItemHolderFromType(ColorItemType type) {
        switch (type) {
            case Dark:
                return colorItemHolderDark;
            case Medium:
                return colorItemHolderMedium;
            default:
                return colorItemHolderLight;
        }
    }

    /**
     * All ticks are hidden first, so at most one is visible afterwards; a type matching no case
     * leaves all three hidden.
     */
    public void setSelectedItem(ColorItemType type) {
        hideAllTickMark();
        switch (type){
            case Dark:
                colorItemHolderDark.imgViewTickMark.setVisibility(View.VISIBLE);
                break;
            case Medium:
                colorItemHolderMedium.imgViewTickMark.setVisibility(View.VISIBLE);
                break;
            case Light:
                colorItemHolderLight.imgViewTickMark.setVisibility(View.VISIBLE);
                break;
        }
    }
}
