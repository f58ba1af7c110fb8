/*
 * Holds one external calendar row and fills it from a CalExternal: the name goes into the checkbox
 * label, isActive sets the check state, and a colour string tints the box. The constructor stores
 * the holder in the row view's tag.
 */
package viewholder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import calendar.CalExternal;

import privalia.outputmessenger.R;

public class CalExternalViewHolder {

    public RelativeLayout rootLayout;
    public CheckBox checkBox;
    public ImageView imgViewOverFlow;

    public CalExternalViewHolder(View view) {
        // The root itself is cast, so it must be a RelativeLayout or a ClassCastException is
        // thrown.
        rootLayout = (RelativeLayout) view;
        checkBox = view.findViewById(R.id.layout_calendar_external_check_box);
        imgViewOverFlow = view.findViewById(R.id.layout_calendar_external_img_view_overflow);
        // Placing the holder in the tag lets a reused row view return it through getTag.
        view.setTag(this);
    }

    public void bind(CalExternal calExternal) {
        // Two leading spaces pad the label away from the checkbox button.
        checkBox.setText("  "+calExternal.name);
        checkBox.setChecked(calExternal.isActive);
        // An empty colour keeps the current tint; a non-empty one must be a form Color.parseColor
        // accepts, such as "#RRGGBB", or it throws IllegalArgumentException; a null colour throws
        // NullPointerException.
        if(!calExternal.color.isEmpty()) {
            checkBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor(calExternal.color)));
        }
    }
}
