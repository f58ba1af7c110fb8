/*
 * Shows each Emojicon of an array as one centered, black, 25sp TextView cell, reusing recycled
 * views. The array can be swapped while the adapter is attached, which makes any bound list or
 * grid redraw from the new data.
 */
package emotion;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalia.srimaxutility.emoji.Emojicon;

import privalia.outputmessenger.R;

public class EmojiAdapter extends BaseAdapter {

    private short      padding;
    private Context    context;
    private Emojicon[] emojicons;

    public EmojiAdapter(Context context, Emojicon[] emojicons) {
        this.context = context;
        this.emojicons=emojicons;
        // getDimension returns pixels as a float, and the cast to short drops the fraction.
        padding = (short) context.getResources().getDimension(R.dimen.value_8);
    }

    /**
     * Only the array reference is replaced; notifyDataSetChanged makes the bound view query
     * getCount and getView again.
     */
    public void changeEmojiData(Emojicon[] emojicons){
        this.emojicons=emojicons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return emojicons.length;
    }

    @Override
    public Emojicon getItem(int position) {
        return emojicons[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a different emoji after changeEmojiData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast to TextView, so it must be one that newTextView built.
        if (convertView == null)
            convertView = newTextView();
        Emojicon emoji = getItem(position);
        ((TextView) convertView).setText(emoji.emoji);
        // The emoji string is stored as the tag so a click handler can read it from the clicked
        // view.
        convertView.setTag(emoji.emoji);
        return convertView;
    }

    private TextView newTextView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(25);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
