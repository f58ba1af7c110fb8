package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.models.Ticket;

/**
 * The line that tells a status change in a conversation, e.g. "Status: Open → Closed", each status
 * in its own colour. It is either a layout of its own or added to a status row's layout.
 */
public class TicketStatusview {
    private final View layout;
    private final TextView textView;

    public TicketStatusview(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        textView = createTextView(context);
        linearLayout.addView(textView);
        layout = linearLayout;
    }

    /**
     * The text goes under the row's time line.
     */
    public TicketStatusview(Context context, View view) {
        layout = view;
        textView = createTextView(context);
        View time = view.findViewById(R.id.layout_ticketmessage_time_txtview);
        ViewGroup group = (time != null && time.getParent() instanceof ViewGroup) ? (ViewGroup) time.getParent() : (ViewGroup) view;
        group.addView(textView);
    }

    private static TextView createTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTextColor(Color.GRAY);
        return textView;
    }

    public View getLayout() {
        return layout;
    }

    public void bindStatus(String before, String after) {
        SpannableStringBuilder text = new SpannableStringBuilder("Status: ");
        appendStatus(text, before);
        text.append(" \u2192 ");
        appendStatus(text, after);
        textView.setText(text);
    }

    private static void appendStatus(SpannableStringBuilder text, String status) {
        String label = Ticket.getStatusString(status == null ? "" : status);
        if (label.isEmpty())
            label = status == null ? "" : status;
        int start = text.length();
        text.append(label);
        text.setSpan(new ForegroundColorSpan(colorOf(status)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static int colorOf(String status) {
        if (status == null)
            return Color.GRAY;
        switch (status) {
            case Ticket.TicketStatus.OPEN:
                return Color.parseColor("#43A047");
            case Ticket.TicketStatus.PROGRESS:
                return Color.parseColor("#1E88E5");
            case Ticket.TicketStatus.PENDING:
                return Color.parseColor("#FB8C00");
            case Ticket.TicketStatus.SPAM:
                return Color.parseColor("#E53935");
            case Ticket.TicketStatus.TRASH:
                return Color.parseColor("#6D4C41");
            default:
                return Color.GRAY;
        }
    }
}
