/*
 * Supplies the rows of a popup list from a map whose keys are the labels and whose values are
 * drawable resource ids, in the map's insertion order. Each row is built in code as a
 * RelativeLayout holding an icon and a label to its right, then reused through a ViewHolder kept
 * as the view's tag. getCount snapshots the keys into an array that getItem indexes, so the list
 * must count before it asks for items, as ListView does. The owning list sets the row height and
 * the icon hiding before rows are created.
 */
package com.privalia.srimaxutility.popup;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.R;

import java.util.LinkedHashMap;

class PopupListAdapter extends BaseAdapter {

    /**
     * Ids are assigned by hand to the two child views so getView can find them in a recycled row
     * and the label can be placed RIGHT_OF the icon.
     */
    private final short id_imageview = 1;
    private final short id_textview = 2;
    private Resources resources = null;
    private LinkedHashMap<String, Integer> items = null;
    private RelativeLayout.LayoutParams params = null;
    private Context context = null;
    private RelativeLayout layout = null;
    private TextView textview = null;
    private ImageView imageview = null;
    private short rowheight;
    private ViewHolder holder = null;
    /**
     * Key snapshot taken in getCount; positions follow the map's insertion order as of the last
     * count.
     */
    private Object[] strings = null;
    /**
     * Read only when a row is first built, so rows created before it is set keep their icon.
     */
    protected boolean hideIcon = false;

    private int colorTxt;

    public PopupListAdapter(Context context, LinkedHashMap<String, Integer> items) {
        this.items = items;
        this.context = context;
        resources = context.getResources();
        colorTxt = ContextCompat.getColor(context, R.color.util_textReadableColor);
    }

    protected void setItems(LinkedHashMap<String, Integer> items) {
        this.items = items;
    }

    protected void setRowHeight(short rowheight) {
        this.rowheight = rowheight;
    }

    @Override
    public int getCount() {
        // Refreshing the snapshot here keeps getItem in step with the map when
        // notifyDataSetChanged makes the list count again.
        strings = items.keySet().toArray();
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        return (String) strings[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = getLayout();
            holder = new ViewHolder();
            // Lookup by the hand-set ids from getLayout; the holder saves repeating these searches
            // on recycled rows.
            holder.textview = convertView.findViewById(id_textview);
            holder.imageview = convertView.findViewById(id_imageview);
            convertView.setTag(holder);
            if (hideIcon)
                holder.imageview.setVisibility(View.GONE);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each key must map to a non-null resource id, because a null value fails when it is
        // unboxed to int. The label is looked up twice, once for the icon and once for the text.
        holder.imageview.setImageResource(items.get(getItem(position)));
        holder.textview.setText(getItem(position));
        return convertView;
    }

    private RelativeLayout getLayout() {

        layout = new RelativeLayout(context);
        // rowheight stays zero until setRowHeight runs, which leaves the row with no minimum
        // height.
        layout.setMinimumHeight(rowheight);

        // ImageView
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // getDimension returns the dimension in pixels, and the cast to short drops the fraction.
        params.leftMargin = (short) resources.getDimension(R.dimen.value_util_10);
        imageview = new ImageView(context);
        imageview.setLayoutParams(params);
        imageview.setId(id_imageview);
        layout.addView(imageview);

        // Textview
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, id_imageview);
        params.leftMargin = (short) resources.getDimension(R.dimen.value_util_14);
        textview = new TextView(context);
        textview.setLayoutParams(params);
        textview.setId(id_textview);
        // The one-argument setTextSize takes scaled pixels (sp).
        textview.setTextSize(16.5f);
        textview.setTextColor(colorTxt);
        layout.addView(textview);
        params = null;
        return layout;
    }

    private static class ViewHolder {
        TextView textview = null;
        ImageView imageview = null;
    }
}
