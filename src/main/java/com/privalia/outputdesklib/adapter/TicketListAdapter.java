/*
 * Shows ticket rows from a database cursor, one per row. The constructor reads the avatar size and
 * margins once, and every holder uses them. newView inflates the row layout and attaches a
 * TicketViewHolder as the view's tag. bindView takes that holder back from the tag and rebuilds a
 * Ticket from the current cursor row. It highlights unseen tickets, shows the online indicator,
 * date and source icon, and mirrors the avatar, bar and message layout to the start or end side
 * depending on who sent the last reply.
 */
package com.privalia.outputdesklib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketOperator;
import com.privalia.srimaxutility.Util;

public class TicketListAdapter extends CursorAdapter {

    /**
     * Resolved once here and applied to the code and subject of tickets the user has already seen.
     */
    private int colorReadable;

    private LayoutInflater inflater = null;
    private Context mycontext = null;

    /**
     * getDimension returns pixels as a float, and the cast to short drops the fraction, so a
     * dimension of 40.7px becomes 40; these values rebuild layout params on every bind.
     */
    private short size;
    private short margin8;
    private short margin5;
    private short margin1;
    private short margin10;

    public TicketListAdapter(final Context context) {
        // Starts with no cursor, so the list stays empty until a cursor is supplied through
        // changeCursor or swapCursor; false turns off auto-requery.
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.mycontext = context;

        final Resources resources = context.getResources();
        size = (short) resources.getDimension(R.dimen.ticketlist_avatar_size);
        margin8 = (short) resources.getDimension(R.dimen.value_util_8);
        margin5 = (short) resources.getDimension(R.dimen.value_util_5);
        margin1 = (short) resources.getDimension(R.dimen.value_util_1);
        margin10 = (short) resources.getDimension(R.dimen.value_util_10);

        colorReadable = ContextCompat.getColor(context, R.color.util_textReadableColor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false gives the row the parent's layout params without attaching
        // it; the list adds the row itself.
        View convertView = this.inflater.inflate(R.layout.layout_ticket_beta, parent, false);
        // The holder attaches itself to the view as its tag
        new TicketViewHolder(convertView);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Recycled rows come here too, so the tag set by the holder's constructor in newView must
        // already be present.
        TicketViewHolder ticketViewHolder = (TicketViewHolder) view.getTag();
        ticketViewHolder.bindView(cursor);

    }

    /**
     * An inner, non-static class, so it can read the adapter's context, colour and pixel sizes
     * directly.
     */
    public class TicketViewHolder {

        /**
         * Scratch field, replaced with a new params object for each of the three views on every
         * bind.
         */
        private RelativeLayout.LayoutParams params = null;

        private View view_verticalbar = null;
        private FrameLayout frameLayout_replycount_bubble = null;

        protected TextView txtview_ticketcode = null;
        protected TextView txtview_name = null;
        protected TextView txtview_subject = null;
        protected TextView txtview_date = null;
        protected TextView txtview_message = null;
        protected TextView txtview_replycount = null;
        protected ImageView imgview_status = null;
        protected ImageView imgview_avatar = null;

        /**
         * Holds the ticket for the row last bound to this holder.
         */
        public Ticket ticket = null;
        private View parentView = null;

        public TicketViewHolder(View view) {

            txtview_ticketcode = (TextView) view.findViewById(R.id.layout_ticket_ticketcode);
            txtview_name = (TextView) view.findViewById(R.id.layout_ticket_name);
            txtview_subject = (TextView) view.findViewById(R.id.layout_ticket_subject);
            txtview_date = (TextView) view.findViewById(R.id.layout_ticket_date);
            txtview_message = (TextView) view.findViewById(R.id.layout_ticket_message);
            txtview_replycount = (TextView) view.findViewById(R.id.layout_ticket_replycount);
            frameLayout_replycount_bubble = (FrameLayout) view.findViewById(R.id.layout_ticket_replycount_bubble);

            imgview_status = (ImageView) view.findViewById(R.id.layout_ticket_statusimgview);
            imgview_avatar = (ImageView) view.findViewById(R.id.layout_ticket_avatar);
            view_verticalbar = view.findViewById(R.id.layout_ticket_img);

            // The tag is the only link bindView has back to this holder.
            view.setTag(this);
            this.parentView = view;
        }

        protected void bindView(Cursor cursor) {

            // A new Ticket is built on every bind instead of reusing the previous row's object.
            this.ticket = new Ticket();
            this.ticket.bind(cursor);

            //Ticket Seen status
            if (ticket.seenbyme) {
                txtview_ticketcode.setText("#" + ticket.ticket_code);
                txtview_ticketcode.setBackgroundColor(Color.TRANSPARENT);
                txtview_subject.setTextColor(colorReadable);
                txtview_ticketcode.setTextColor(colorReadable);
            } else {
                txtview_ticketcode.setText(" #" + ticket.ticket_code + " ");
                txtview_ticketcode.setBackgroundColor(ContextCompat.getColor(mycontext, R.color.desk_color_highlight_newticketcode));
                txtview_subject.setTextColor(ContextCompat.getColor(mycontext, R.color.desk_color_highlight_newticketsubject));
                txtview_ticketcode.setTextColor(Color.WHITE);
            }

            txtview_name.setText(ticket.from_name);
            txtview_subject.setText(ticket.subject);

            // The reply bubble is always hidden, even though its count text is still filled in
            // below.
            frameLayout_replycount_bubble.setVisibility(View.GONE);

            // Spaces pad the count on both sides, so 3 replies shows " 3 ".
            txtview_replycount.setText(" " + ticket.getTicketReplyCount() + " ");

            txtview_message.setText(ticket.displayContent());

            if (Ticket.isVisitorOnline(ticket.from_id)) {
                imgview_status.setVisibility(View.VISIBLE);
            } else {
                imgview_status.setVisibility(View.GONE);
            }
            // Parses c_updatedon with a pattern that has a literal 'Z' and shows it as day, short
            // month and 12-hour time with an AM/PM marker.
            txtview_date.setText(Util.GmtToLocal(this.ticket.c_updatedon, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd MMM hh:mm aa"));

            // Switching on a String throws NullPointerException when src is null; any value other
            // than C, E or L sets no image, so the avatar keeps its current drawable.
            switch (this.ticket.src) {
                case "C": {
                    imgview_avatar.setImageResource(R.drawable.icon_desk_list_chat);
                }
                break;
                case "E": {
                    imgview_avatar.setImageResource(R.drawable.icon_desk_list_mail);
                }
                break;
                case "L": {
                    imgview_avatar.setImageResource(R.drawable.icon_desk_list_link);
                }
                break;
            }

            // No operator name for the last reply sender puts the avatar at the start, the bar
            // after it and the message after the bar; otherwise the same three views are mirrored
            // to the end side. All three get new params each time, because a recycled row may hold
            // the other arrangement.
            if (TicketOperator.getNameFromOperatorId(this.ticket.last_reply_senderid) == null) {

                params = new RelativeLayout.LayoutParams(size, size);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.topMargin = margin8;
                params.setMarginEnd(margin10);
                imgview_avatar.setLayoutParams(params);

                // The vertical bar is margin1 pixels wide and exactly as tall as the avatar.
                params = new RelativeLayout.LayoutParams(/*width*/margin1, /*height*/size);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                params.addRule(RelativeLayout.END_OF, R.id.layout_ticket_avatar);
                params.topMargin = margin8;
                params.setMarginEnd(margin10);
                view_verticalbar.setLayoutParams(params);

                // The message wraps its content and sits to the end of the bar, whose id is
                // layout_ticket_img.
                params = new RelativeLayout.LayoutParams(/*width*/RelativeLayout.LayoutParams.WRAP_CONTENT, /*height*/ RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                params.addRule(RelativeLayout.END_OF, R.id.layout_ticket_img);
                params.topMargin = margin8;
                params.setMarginEnd(margin10);
                txtview_message.setLayoutParams(params);

            } else {
                // No end margin here, since the avatar sits flush against the parent's end edge.
                params = new RelativeLayout.LayoutParams(size, size);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.topMargin = margin8;
                imgview_avatar.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(/*width*/margin1, /*height*/size);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                params.addRule(RelativeLayout.START_OF, R.id.layout_ticket_avatar);
                params.topMargin = margin8;
                params.setMarginEnd(margin10);
                view_verticalbar.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(/*width*/RelativeLayout.LayoutParams.WRAP_CONTENT, /*height*/ RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.layout_ticket_name);
                // Places the message before the bar, so the order reads message, bar, avatar from
                // the start side.
                params.addRule(RelativeLayout.START_OF, R.id.layout_ticket_img);
                params.topMargin = margin8;
                params.setMarginEnd(margin10);
                txtview_message.setLayoutParams(params);
            }
        }
    }
}
