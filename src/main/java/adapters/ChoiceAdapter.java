/*
 * Shows a list of plain strings as text rows built in code, each with a minimum height, side
 * padding, vertically centred text and a readable text colour. The row sizes come from dimension
 * resources read once in the constructor.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import privalia.outputmessenger.R;

public class ChoiceAdapter extends BaseAdapter
{
    private Context context = null;
    private ArrayList<String> items = null;
    /**
     * Holds the row most recently returned by getView. Every call rewrites it, and it is used only
     * there.
     */
    private TextView textview = null;
    private Resources resources = null;

    /**
     * Pixel values from dimension resources, cast to short so that any fraction is dropped.
     */
    private short min_height, padding_left;


    public ChoiceAdapter(Context context, ArrayList<String> items)
    {
        this.context = context;
        this.items = items;
        this.resources = context.getResources();

        this.min_height = (short)this.resources.getDimension(R.dimen.dialogbox_item_height);
        this.padding_left = (short)this.resources.getDimension(R.dimen.value_20);
    }


    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent)
    {
        // Styling is applied only when a new TextView is made. A recycled row keeps its styling
        // and just gets new text.
        if (convertview == null)
        {
            textview = new TextView(context);

            textview.setMinHeight(min_height);

            textview.setPadding(padding_left, 0, padding_left, 0);

            textview.setGravity(Gravity.CENTER_VERTICAL);
            // 17 is in scaled pixels, the default unit of setTextSize.
            textview.setTextSize(17F);
            textview.setTextColor(ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor));
        }

        else
        {
            textview = (TextView) convertview;
        }

        textview.setText(items.get(position));

        return textview;
    }
}
