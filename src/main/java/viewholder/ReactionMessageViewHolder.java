/*
 * Finds the name, remove label, avatar and reaction views of one row in a message's reaction list.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class ReactionMessageViewHolder {

    /**
     * The remove label is a TextView, so any click handling is set on the text view itself.
     */
    public TextView txtViewName,txtViewRemove;
    public ImageView imgViewAvatar;
    public TextView txtViewReaction;

    public ReactionMessageViewHolder(View root) {

        this.txtViewName = root.findViewById(R.id.layout_reaction_message_view_txtView_name);
        this.txtViewRemove = root.findViewById(R.id.layout_reaction_message_view_txtView_remove);
        this.imgViewAvatar = root.findViewById(R.id.layout_reaction_message_view_imgView_avatar);
        this.txtViewReaction = root.findViewById(R.id.layout_reaction_message_view_txtView_reaction);
    }

}
