/*
 * Holds the time, description, separator and icon views of one weekly event row, either found by
 * id in an inflated layout or borrowed from an existing EventView. Text reaches the row only
 * through setTimeDescription and setMessage, since bindView ignores the cursor. formatAsSubText
 * builds a two-line description with a smaller second line in a caller's SpannableStringBuilder.
 */
package viewholder;

import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalia.srimaxutility.Util;

import privalia.outputmessenger.R;

import userinterface.EventView;

public class WeeklyEventHolder extends ViewHolder
{
    public TextView txtViewTime = null;
    public TextView txtViewDescription = null;
    public View viewSeparator = null;
    public View viewSeparatorDivider=null;
    public ImageView imgViewIcon=null;

    public WeeklyEventHolder(View root)
    {
        super(root);
        txtViewTime = (TextView)root.findViewById(R.id.layout_weeklyEvent_txtViewTime);
        txtViewDescription = (TextView)root.findViewById(R.id.layout_weeklyEvent_txtViewDescription);
        viewSeparator = root.findViewById(R.id.layout_weeklyEvent_viewSeparator);
        viewSeparatorDivider = root.findViewById(R.id.layout_weeklyEvent_viewSeparatorDivider);
        imgViewIcon = root.findViewById(R.id.layout_weeklyEvent_imgView);
    }

    /**
     * viewSeparator is not assigned on this path and stays null, so holders built from an
     * EventView need a null check before it is used.
     */
    public WeeklyEventHolder(final EventView eventView) {
        super(eventView);
        this.txtViewTime = eventView.txtViewTime;
        this.txtViewDescription = eventView.txtViewDescription;
        this.viewSeparatorDivider = eventView.viewDivider;
        this.imgViewIcon = eventView.imgViewEvent;
    }

    @Override
    public void bindView(final Cursor cursor) {

    }

    /**
     * The content is wrapped in small tags and the result passed to Util.htmlText, so any markup
     * inside content becomes part of that string too.
     */
    public void setTimeDescription(final String content) {
        txtViewTime.setText(Util.htmlText("<small>"+content+"</small>"));
    }

    /**
     * The message goes through the same Util.htmlText step as the time, with no extra tags.
     */
    public void setMessage(final String msg) {
        txtViewDescription.setText(Util.htmlText(msg));
    }

    /**
     * With message "Lunch" and subtext "Room 2", appends "Lunch", a newline, then "Room 2" at 0.8
     * of the surrounding size; an empty message appends only the subtext at full size, an empty
     * subtext adds no newline, and a null argument throws NullPointerException.
     */
    public void formatAsSubText(final SpannableStringBuilder builder, final String message, final String subtext) {
        if (message.isEmpty()) {
            builder.append(subtext);
        } else {
            builder.append(message);
            if (!subtext.isEmpty()) {
                builder.append("\n");
                SpannableString subtext_span = new SpannableString(subtext);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge from taking
                // the smaller size.
                subtext_span.setSpan(new RelativeSizeSpan(0.8f), 0, subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(subtext_span);
            }
        }
    }
}
