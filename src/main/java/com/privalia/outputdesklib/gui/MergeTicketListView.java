package com.privalia.outputdesklib.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.callback.MergeListCallback;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.model.MergeTicket;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dimmed panel listing the tickets of the same contact that the open ticket can be merged with
 * (GMTL, page by page, narrowed by a ticket code). Picking one and confirming sends the merge
 * (SAVMER); the panel closes when the server confirms it.
 */
public class MergeTicketListView extends FrameLayout implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
    private final Ticket ticket;
    private final MergeListCallback callback;
    private final ArrayList<MergeTicket> mergeTickets = new ArrayList<>();
    private final MergeAdapter adapter = new MergeAdapter();
    private final LoadMoreListView listView;
    private final TextView txtview_info;
    private String query = "";
    private int pageno = 1;
    private boolean completed = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("desk_broadcast_merge_tickets".equals(action)) {
                received(intent.getStringExtra("com.privalia.outputdesklib.mergetickets"),
                        intent.getIntExtra("com.privalia.outputdesklib.pageno", 1));
            } else if ("desk_broadcast_merge_saved".equals(action)) {
                if (ticket.ticket_id.equals(intent.getStringExtra("com.privalia.outputdesklib.ticketid"))) {
                    ActivityUtil.showToastMessageAsCenter(getContext(), "Merged");
                    callback.dismissView();
                }
            }
        }
    };

    public MergeTicketListView(Context context, Ticket ticket, MergeListCallback callback) {
        super(context);
        this.ticket = ticket;
        this.callback = callback;
        int margin = (int) getResources().getDimension(R.dimen.value_util_5);
        setPadding((int) getResources().getDimension(R.dimen.value_util_20), (int) getResources().getDimension(R.dimen.value_util_40),
                (int) getResources().getDimension(R.dimen.value_util_20), (int) getResources().getDimension(R.dimen.value_util_40));
        setBackgroundColor(ContextCompat.getColor(context, R.color.desk_color_dim));
        // Taps on the dimmed border must not reach the views underneath.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(margin, margin, margin, margin);
        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.desk_color_dialogbg));
        addView(panel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        TextView txtview_title = new TextView(context);
        txtview_title.setText("Merge " + ticket.getcTicketCode() + " with");
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txtview_title.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
        panel.addView(txtview_title);

        EditText editText = new EditText(context);
        editText.setHint("Ticket code");
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString().trim();
                pageno = 1;
                request();
            }
        });
        panel.addView(editText);

        txtview_info = new TextView(context);
        txtview_info.setTextColor(Color.GRAY);
        txtview_info.setPadding(margin, margin, margin, margin);
        txtview_info.setText("Loading...");
        panel.addView(txtview_info);

        listView = new LoadMoreListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);
        panel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button btn_cancel = new Button(context);
        btn_cancel.setText(getResources().getString(R.string.desk_cancel));
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MergeTicketListView.this.callback.dismissView();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = android.view.Gravity.END;
        panel.addView(btn_cancel, buttonParams);

        IntentFilter filter = new IntentFilter();
        filter.addAction("desk_broadcast_merge_tickets");
        filter.addAction("desk_broadcast_merge_saved");
        Util.registerMyReceiver(context, receiver, filter);
        request();
    }

    /**
     * Unregisters the receiver; safe to call more than once.
     */
    public void deinitialize() {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void request() {
        final String q = query;
        final int page = pageno;
        Util.postRunnable(new Runnable() {
            @Override
            public void run() {
                OutputDeskHandler.getInstance().requestMergeTicket(q, ticket.from_email, page);
            }
        }, 0);
    }

    /**
     * Page 1 replaces the list; an empty page ends the paging. The open ticket itself is left out.
     */
    private void received(String json, int page) {
        if (page <= 1)
            mergeTickets.clear();
        int count = 0;
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                MergeTicket mergeTicket = new MergeTicket(array.getJSONObject(i));
                if (!mergeTicket.mergeTicketid.equals(ticket.ticket_id)) {
                    mergeTickets.add(mergeTicket);
                    count++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        completed = count == 0;
        pageno = page + 1;
        txtview_info.setText(mergeTickets.isEmpty() ? "No ticket to merge with" : "Select the ticket to merge with");
        adapter.notifyDataSetChanged();
        listView.onLoadMoreComplete();
    }

    @Override
    public void onLoadMore() {
        if (completed)
            listView.onLoadMoreComplete();
        else
            request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= mergeTickets.size())
            return;
        final MergeTicket mergeTicket = mergeTickets.get(position);
        ActivityUtil.showConfirmationDialog(getContext(), "Merge #" + mergeTicket.ticketCode + " into " + ticket.getcTicketCode() + "?",
                null, "Merge", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtview_info.setText("Merging...");
                        ticket.mergeWithTicket(mergeTicket);
                    }
                });
    }

    private class MergeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mergeTickets.size();
        }

        @Override
        public Object getItem(int position) {
            return mergeTickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int padding = (int) context.getResources().getDimension(R.dimen.value_util_8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor));
            MergeTicket mergeTicket = mergeTickets.get(position);
            textView.setText("#" + mergeTicket.ticketCode + "  " + mergeTicket.subject + "  (" + Ticket.getStatusString(mergeTicket.status) + ")");
            return textView;
        }
    }
}
