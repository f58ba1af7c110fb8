/*
 * Finds the name, time, icon and two indicator views of one chat user row once, so the list can
 * fill them directly. The two indicators use custom view classes that are not android widgets.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import panel.AcknowledgeIndicator;
import panel.MessageIndicator;

import privalia.outputmessenger.R;

public class ChatUserHolder
{
    public TextView txtview = null;
    public TextView txtview_time=null;
    public ImageView imageview = null;
    public MessageIndicator indicator=null;
    public AcknowledgeIndicator acknowledgeIndicator=null;

    public ChatUserHolder(final View root)
    {
        txtview = (TextView)root.findViewById(R.id.layout_chatusers_txtview);
        txtview_time = (TextView)root.findViewById(R.id.layout_chatusers_msgtime);
        imageview = (ImageView)root.findViewById(R.id.layout_chatusers_icon);
        // These casts need the layout ids to hold MessageIndicator and AcknowledgeIndicator views,
        // or they throw ClassCastException.
        indicator = (MessageIndicator)root.findViewById(R.id.layout_chatusers_msgindicator);
        acknowledgeIndicator =(AcknowledgeIndicator)root.findViewById(R.id.layout_chatusers_ackindicator);
    }
}
