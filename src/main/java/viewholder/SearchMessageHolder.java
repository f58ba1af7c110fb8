/*
 * Cursor-bound holder for a search result row: finds the name, date and message views, fixes two
 * text sizes, and on bind turns the current cursor row into a Message.
 */
package viewholder;

import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import database.messengermodel.Message;

import privalia.outputmessenger.R;

public class SearchMessageHolder extends ViewHolder
{
    protected TextView txtview_name = null;
    protected TextView txtview_date = null;
    protected TextView txtview_message=null;
    public Message message=null;

    public SearchMessageHolder(View root)
    {
        super(root);
        txtview_name = (TextView)root.findViewById(R.id.layout_searchmessage_name);
        txtview_date = (TextView)root.findViewById(R.id.layout_searchmessage_date);
        txtview_message = (TextView)root.findViewById(R.id.layout_searchmessage_message);

        // Sizes are in scale-independent pixels, so they follow the user's font scale: 13 sp for
        // the date, 15 sp for the message.
        txtview_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txtview_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    @Override
    public void bindView(final Cursor cursor) {
        // The cursor must already sit on the wanted row; a new Message is created on every call.
        message  =new Message(cursor);
    }
}
