/*
 * Finds the name text, avatar image and checkbox of one selectable user row once and exposes them
 * as public fields.
 */
package viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class AddUserCheckableHolder {
    public TextView txtViewName;
    public ImageView imgViewAvatar;
    public CheckBox checkBox;

    /**
     * findViewById returns null for an id missing from the view's tree, and nothing here checks
     * for that.
     */
    public AddUserCheckableHolder(final View view) {
        this.txtViewName = view.findViewById(R.id.layout_add_user_name);
        this.imgViewAvatar = view.findViewById(R.id.layout_add_user_avatar);
        this.checkBox = view.findViewById(R.id.layout_add_user_checkbox);
    }

}
