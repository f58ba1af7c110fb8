package doodle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.privalia.srimaxutility.popup.Popup;

/**
 * Popup of paint colours for the doodle pad: a grid of swatches. A tap tells the listener the
 * swatch's position; pickedColor gives its colour.
 */
public class ColorPicker extends Popup {

    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff3949ab,
            0xff1e88e5, 0xff00acc1, 0xff43a047, 0xff7cb342,
            0xfffdd835, 0xffffb300, 0xfffb8c00, 0xff6d4c41};

    public ColorPicker(Context context) {
        super(context);
        float density = resources.getDisplayMetrics().density;
        int size = (int) (36 * density), margin = (int) (4 * density);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin, margin, margin, margin);
        for (int i = 0; i < COLORS.length; i++) {
            final short position = (short) i;
            View swatch = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(COLORS[i]);
            circle.setStroke(Math.max(1, (int) density), Color.LTGRAY);
            swatch.setBackground(circle);
            swatch.setOnClickListener(v -> {
                if (popuplist_clicklistener != null) popuplist_clicklistener.onPopupItemClick(this, position, "");
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        mWindow.setContentView(grid);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** The colour of the swatch at this position. */
    public int pickedColor(short position) {
        return COLORS[position];
    }
}
