/*
 * Holds one colour cell's swatch view and tick mark image.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import privalia.outputmessenger.R;

public class ColorItemHolder {
    public View viewColor = null;
    public ImageView imgViewTickMark = null;

    /**
     * The ids are looked up inside this cell's view, so sibling cells can reuse the same ids.
     */
    public ColorItemHolder(View view) {
        viewColor = view.findViewById(R.id.layout_chat_appearance_color_item_view);
        imgViewTickMark = view.findViewById(R.id.layout_chat_appearance_color_item_tickmark_imgview);
    }
}
