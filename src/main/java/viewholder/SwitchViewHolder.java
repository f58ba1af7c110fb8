/*
 * Holds the label and SwitchCompat toggle of one settings-style row.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import privalia.outputmessenger.R;

public class SwitchViewHolder
{
    public TextView txtViewLabel=null;
    public SwitchCompat switchCompat=null;
    public SwitchViewHolder(View root)
    {
        txtViewLabel = root.findViewById(R.id.layout_switch_txtview_label);
        switchCompat = root.findViewById(R.id.layout_switch_switchview);
    }
}
