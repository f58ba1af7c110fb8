/*
 * Shows one mail as four fixed rows, where the list index decides each row's meaning: 0 sender, 1
 * date, 2 subject and 3 body. getView recycles rows through a ViewHolder tag and prefixes the
 * first three rows with a label. Only the body row gets clickable links, and its separator is
 * hidden.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import privalia.outputmessenger.R;

public class MailviewAdapter extends BaseAdapter
{
    /**
     * Labels prepended to items 0 to 2.
     */
    private final String  FROM    = "From : ";
    private final String  SUBJECT = "Subject : ";
    private final String  DATE    = "Date :";

    private LayoutInflater        inflater   = null;
    private ArrayList<String>     items      = null;
    private ViewHolder            holder     = null;

    public MailviewAdapter(Context context, ArrayList<String> array_item)
    {
        inflater = LayoutInflater.from(context);
        items = array_item;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public String getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.mail_contentview, null);

            holder = new ViewHolder();
            holder.textview = (TextView) convertView.findViewById(R.id.mail_contentview_textview);
            holder.view = convertView.findViewById(R.id.mail_contentview_separator);

            // Text size and separator colour are the same for every row, so they are set only when
            // a row is inflated.
            holder.textview.setTextSize(17);
            holder.view.setBackgroundColor(Color.parseColor("#e0e0e0"));

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Reset on every bind, because a recycled row last used for the body would otherwise keep
        // linking text in the header rows.
        holder.textview.setAutoLinkMask(0);

        switch (position)
        {
            case 0:
                holder.textview.setText(FROM + getItem(position));
                holder.view.setVisibility(View.VISIBLE);
                break;

            case 1:
                holder.textview.setText(DATE + getItem(position));
                holder.view.setVisibility(View.VISIBLE);
                break;

            case 2:
                holder.textview.setText(SUBJECT + getItem(position));
                holder.view.setVisibility(View.VISIBLE);
                break;

            case 3:
                // The mask is set before setText because links are detected when the text is set.
                holder.textview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
                holder.textview.setText(getItem(position));
                // INVISIBLE hides the separator line under the body but keeps its space.
                holder.view.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }

    private class ViewHolder
    {
        protected TextView textview = null;
        protected View     view     = null;
    }
}
