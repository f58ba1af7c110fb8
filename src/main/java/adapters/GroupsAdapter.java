/*
 * Lists groups from a cursor as name rows with check boxes, reusing UsersAdapter.ViewHolder with
 * its image hidden. Each box's state comes from the groups map when append has recorded a choice
 * for that name, and otherwise from the row's filter column. getSelectedGroups hands back that
 * same map.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

import privalia.outputmessenger.R;

public class GroupsAdapter extends CursorAdapter
{
    private boolean                     checked          = false;

    private LayoutInflater              inflater         = null;
    private UsersAdapter.ViewHolder     holder_new       = null;
    private RelativeLayout              layout_new       = null;

    private UsersAdapter.ViewHolder     holder_bind      = null;

    /**
     * Choices recorded by append, keyed by group name. When a row is bound, they take precedence
     * over the database value.
     */
    private HashMap<String, Boolean>    groups           = null;

    public GroupsAdapter(Context context, Cursor cursor)
    {
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        groups = new HashMap<String, Boolean>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        holder_bind = (UsersAdapter.ViewHolder) view.getTag();
        holder_bind.name = cursor.getString(cursor.getColumnIndex("groupname"));
        // Any nonzero filter value counts as checked.
        checked = (cursor.getShort(cursor.getColumnIndex("filter")) == 0) ? false : true;

        holder_bind.textview_name.setText(holder_bind.name);

        // For example, filter 0 with no map entry gives an unchecked box, but after append(name,
        // true) the same row binds as checked.
        if (groups.containsKey(holder_bind.name))
        {
            holder_bind.checkbox.setChecked(groups.get(holder_bind.name));
        }
        else
            holder_bind.checkbox.setChecked(checked);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        layout_new = (RelativeLayout) inflater.inflate(R.layout.layout_addusers, parent, false);

        holder_new = new UsersAdapter.ViewHolder();
        holder_new.textview_name = (TextView) layout_new.findViewById(R.id.layout_addusers_name);
        holder_new.imageview_image = (ImageView) layout_new.findViewById(R.id.layout_addusers_icon);
        holder_new.checkbox = (CheckBox) layout_new.findViewById(R.id.layout_addusers_checkbox);

        holder_new.imageview_image.setVisibility(View.GONE);
        layout_new.setTag(holder_new);

        return layout_new;
    }

    public void append(String groups, boolean b)
    {
        this.groups.put(groups, b);
    }

    /**
     * Returns the live map, not a copy, so later append calls show up in it.
     */
    public HashMap<String, Boolean> getSelectedGroups()
    {
        return this.groups;
    }
}
