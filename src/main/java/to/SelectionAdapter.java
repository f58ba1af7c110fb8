package to;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import privalia.outputmessenger.R;

/**
 * The recipients picked so far, each with a button that takes it out of the list again; the
 * listener then drops the name from its own collection. The list is the caller's own.
 */
public class SelectionAdapter extends BaseAdapter {

    public interface RemoveListener {
        void removeName(String displayName);
    }

    private final Activity activity;
    private final ArrayList<ToItem> items;
    private final RemoveListener listener;

    public SelectionAdapter(Activity activity, ArrayList<ToItem> items, RemoveListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ToItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LinearLayout row = ToAdapter.newRow(activity);
            ImageView remove = new ImageView(activity);
            remove.setImageResource(R.drawable.icon_discard);
            remove.setScaleType(ImageView.ScaleType.CENTER);
            row.addView(remove);
            convertView = row;
        }
        final ToItem item = getItem(position);
        ViewGroup row = (ViewGroup) convertView;
        ((ImageView) row.getChildAt(0)).setImageBitmap(item.getBitmap());
        ((TextView) row.getChildAt(1)).setText(item.getDisplayName());
        row.getChildAt(2).setOnClickListener(v -> {
            items.remove(item);
            notifyDataSetChanged();
            if (listener != null) listener.removeName(item.getDisplayName());
        });
        return convertView;
    }
}
