/*
 * Cursor-bound holder for a chat room row: the name and icon views are found once, and bindView
 * turns the current cursor row into a Room.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import database.messengermodel.Room;

import privalia.outputmessenger.R;

public class RoomViewHolder extends ViewHolder
{
    protected TextView txtview_name=null;
    protected ImageView imgview=null;
    public Room room=null;

    public RoomViewHolder(View root)
    {
        super(root);
        txtview_name = (TextView)root.findViewById(R.id.layout_child_name);
        imgview = (ImageView)root.findViewById(R.id.layout_child_icon);
        // The chat room icon is set once at construction, so each room row starts with the same
        // image.
        imgview.setImageResource(R.drawable.icon_chatroom);
    }

    @Override
    public void bindView(final Cursor cursor) {
        // A new Room is built on every bind, from whatever row the cursor currently points at.
        room =new Room(cursor);
    }
}
