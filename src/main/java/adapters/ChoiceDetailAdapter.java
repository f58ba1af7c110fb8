/*
 * Shows each entry of a name-to-drawable map as a row with the name as text and the drawable as
 * its icon, in the map's insertion order.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import privalia.outputmessenger.R;

public class ChoiceDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private LinkedHashMap<String, Integer> items = null;
	private ViewHolder holder = null;
	private String[] name = null;

	public ChoiceDetailAdapter(Context context,
			LinkedHashMap<String, Integer> items) {
		this.items = items;

		inflater = LayoutInflater.from(context);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The key array is rebuilt on each count, and getItem and getView index into it. They
		// therefore depend on getCount having run since the map last changed; a list view calls it
		// before asking for rows.
		name = items.keySet().toArray(new String[items.size()]);
		return items.size();
	}

	@Override
	public Integer getItem(int position) {
		// Example: with keys Copy and Paste, position 1 looks up Paste and returns its drawable
		// id.
		return items.get(name[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// New rows are inflated once and keep their holder in the tag, and recycled rows reuse
		// that holder.
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.popup_row, parent, false);

			holder = new ViewHolder();
			holder.textview = (TextView) convertview
					.findViewById(R.id.popup_row_textview);
			holder.imageview = (ImageView) convertview
					.findViewById(R.id.popup_row_imageview);

			convertview.setTag(holder);
		}

		else {
			holder = (ViewHolder) convertview.getTag();
		}

		holder.imageview.setImageResource(getItem(position));
		holder.textview.setText(name[position]);

		return convertview;
	}

	private class ViewHolder {
		protected TextView textview = null;
		protected ImageView imageview = null;
	}
}
