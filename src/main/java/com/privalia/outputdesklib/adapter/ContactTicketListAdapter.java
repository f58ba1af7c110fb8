package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.model.ContactTicket;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;

/**
 * The other tickets of a contact in the side panel: code and status, then the subject and date.
 */
public class ContactTicketListAdapter extends BaseAdapter {
    private final Context myContext;
    private ArrayList<ContactTicket> collections = new ArrayList<>();

    public ContactTicketListAdapter(Context context) {
        myContext = context;
    }

    public void setCollections(ArrayList<ContactTicket> collections) {
        this.collections = collections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return collections.size();
    }

    @Override
    public Object getItem(int position) {
        return collections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            int padding = (int) myContext.getResources().getDimension(R.dimen.value_util_8);
            LinearLayout row = new LinearLayout(myContext);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            holder = new ViewHolder();
            holder.title = new TextView(myContext);
            holder.title.setTextColor(ContextCompat.getColor(myContext, R.color.util_textReadableColor));
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            holder.detail = new TextView(myContext);
            holder.detail.setTextColor(Color.GRAY);
            holder.detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            row.addView(holder.title);
            row.addView(holder.detail);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactTicket ticket = collections.get(position);
        holder.title.setText("#" + ticket.ticket_code + "  " + Ticket.getStatusString(ticket.status));
        String date = ticket.updatedon.isEmpty() ? "" : Util.GmtToLocal(ticket.updatedon, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd MMM yyyy");
        holder.detail.setText(date.isEmpty() ? ticket.subject : ticket.subject + "\n" + date);
        return convertView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView detail;
    }
}
