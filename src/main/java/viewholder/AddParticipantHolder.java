/*
 * Finds the avatar, name and tick views of one add-participant row once, so code that fills the
 * row can reuse them without repeating findViewById.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class AddParticipantHolder
{
    /**
     * The fields are protected, so only subclasses and classes in this package can reach them.
     */
    protected ImageView imgview_avatar=null;
    protected ImageView imgview_tick=null;
    protected TextView txtview_name=null;

    public AddParticipantHolder(View view)
    {
        imgview_avatar = (ImageView)view.findViewById(R.id.layout_add_participant_imgview);
        txtview_name = (TextView)view.findViewById(R.id.layout_add_participant_txtview);
        imgview_tick = (ImageView)view.findViewById(R.id.layout_add_participant_imgview_tick);
    }
}
