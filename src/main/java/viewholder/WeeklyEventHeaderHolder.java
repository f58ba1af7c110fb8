/*
 * Holds the name and extra text views of a weekly event day header, either found by id in an
 * inflated layout or taken from an existing EventHeader.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import privalia.outputmessenger.R;

import userinterface.EventHeader;

public class WeeklyEventHeaderHolder extends ViewHolder {
    public TextView txtViewName,txtViewExtra;

    public WeeklyEventHeaderHolder(View root) {
        super(root);
        this.txtViewName = root.findViewById(R.id.layout_weeklyEvent_header_txtViewName);
        this.txtViewExtra = root.findViewById(R.id.layout_weeklyEvent_header_txtView_extra);
    }

    /**
     * Passing eventHeader to super requires EventHeader to be a View; its date and full-date text
     * views are reused, with no lookup.
     */
    public WeeklyEventHeaderHolder(EventHeader eventHeader) {
        super(eventHeader);

        this.txtViewName = eventHeader.txtViewDate;
        this.txtViewExtra = eventHeader.txtViewDateFull;
    }

    /**
     * The cursor is ignored, so header text is set through the public fields.
     */
    @Override
    public void bindView(Cursor cursor) {

    }
}
