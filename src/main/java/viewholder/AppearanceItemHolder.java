/*
 * Holds the bubble preview and tick mark of one chat appearance choice.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import privalia.outputmessenger.R;

public class AppearanceItemHolder {

    /**
     * A plain View is enough for the bubble.
     */
    public View viewBubble;
    public ImageView imgViewTickMark;

    public AppearanceItemHolder(View view) {
        viewBubble = view.findViewById(R.id.layout_chat_appearance_item_bubble_view);
        imgViewTickMark = view.findViewById(R.id.layout_chat_appearance_item_tickmark_imgview);
    }
}
