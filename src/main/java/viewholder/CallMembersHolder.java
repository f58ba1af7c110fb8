/*
 * Finds the avatar and name views of one call member row once, so they can be set without new
 * lookups.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class CallMembersHolder
{
    public ImageView imgViewAvatar = null;
    public TextView txtViewName = null;

    public CallMembersHolder(View root) 
    {
        imgViewAvatar = (ImageView)root.findViewById(R.id.layout_call_members_imgview);
        txtViewName = (TextView)root.findViewById(R.id.layout_call_members_txtview);
    }
}
