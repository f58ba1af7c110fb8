/*
 * Finds a user row's name, checkbox and icon once and keeps them in public fields for later
 * updates.
 */
package viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class AddUserHolder
{
    public TextView txtViewName = null;
    public CheckBox checkBox = null;
    public ImageView imgViewIcon=null;

    public AddUserHolder(final View root)
    {
        // Each lookup searches under root, so all three ids must sit inside that view.
        txtViewName= root.findViewById(R.id.layout_addusers_name);
        checkBox = root.findViewById(R.id.layout_addusers_checkbox);
        imgViewIcon = root.findViewById(R.id.layout_addusers_icon);
    }
}
