/*
 * Cursor-bound holder for a group header that keeps only the title view.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class GroupViewHolder extends ViewHolder
{
    protected TextView txtview_title=null;

    public GroupViewHolder(View root)
    {
        super(root);
        txtview_title = (TextView)root.findViewById(R.id.layout_group_name);
    }

    /**
     * The cursor is ignored and nothing here sets the title text.
     */
    @Override
    public void bindView(final Cursor cursor) {

    }
}
