package to;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggestions of the "To" field: the recipients whose name has a word starting with the typed
 * text ("ja" finds "Jane" and "Mary Jackson"), each with its picture.
 */
public class ToAdapter extends ArrayAdapter<ToItem> {

    private final Activity activity;
    private final ArrayList<ToItem> all;
    private final ArrayList<ToItem> shown = new ArrayList<>();

    public ToAdapter(Activity activity, ArrayList<ToItem> items) {
        super(activity, 0);
        this.activity = activity;
        this.all = new ArrayList<>(items);
        shown.addAll(items);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ToItem getItem(int position) {
        return shown.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = newRow(activity);
        ToItem item = getItem(position);
        ((ImageView) ((ViewGroup) convertView).getChildAt(0)).setImageBitmap(item.getBitmap());
        ((TextView) ((ViewGroup) convertView).getChildAt(1)).setText(item.getDisplayName());
        return convertView;
    }

    /** A row: picture (40dp) then name. */
    public static LinearLayout newRow(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density), size = (int) (40 * density);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(activity);
        name.setPadding(pad, 0, pad, 0);
        name.setTextSize(16);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<ToItem> result = new ArrayList<>();
            String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
            for (ToItem item : all) {
                String name = item.getDisplayName().toLowerCase(Locale.ROOT);
                if (key.isEmpty() || name.startsWith(key) || name.contains(" " + key)) result.add(item);
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shown.clear();
            if (results.values != null) shown.addAll((ArrayList<ToItem>) results.values);
            if (results.count > 0) notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((ToItem) resultValue).getDisplayName();
        }
    };
}
