/*
 * Lists strings as radio buttons in a single-choice list and checks only the row whose position
 * equals selectedIndex. setSelectedIndex only stores the index, so the caller must trigger a
 * redraw for the change to show.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

import privalia.outputmessenger.R;

public class SingleChoiceAdapter extends BaseAdapter
{
    private LayoutInflater inflater = null;
    private ArrayList<String> items = null;
    /**
     * One holder field is shared by all rows and is pointed at the current row's holder on each
     * getView.
     */
    private ViewHolder holder = null;
    private short selectedIndex;

    public SingleChoiceAdapter(Context context, ArrayList<String> items, short selectedIndex)
    {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged to update the checked
     * row.
     */
    public void setSelectedIndex(short index)
    {
        this.selectedIndex = index;
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public String getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.layout_options, parent, false);
            this.holder = new ViewHolder();
            this.holder.radio_btn = (RadioButton) convertView.findViewById(R.id.options);
            convertView.setTag(this.holder);
        }
        else
            this.holder = (ViewHolder)convertView.getTag();

        this.holder.radio_btn.setText(this.getItem(position));

        // Every recycled row is set explicitly, so no row keeps a stale check from an earlier
        // position.
        if(this.selectedIndex == position)
            this.holder.radio_btn.setChecked(true);
        else
            this.holder.radio_btn.setChecked(false);

        return convertView;
    }

    private class ViewHolder
    {
        protected RadioButton radio_btn;

        ViewHolder()
        {
            this.radio_btn = null;
        }
    }
}
