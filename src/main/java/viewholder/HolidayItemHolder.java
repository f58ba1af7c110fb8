/*
 * Finds a holiday row's name and date views inside its container layout.
 */
package viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class HolidayItemHolder {
    public TextView txtViewName;
    public TextView txtViewDate;
    public HolidayItemHolder(View root) {
        // The two text views are searched only inside this container; if the container id is
        // missing, itemView is null and the next line throws NullPointerException.
        LinearLayout itemView = root.findViewById(R.id.layout_holidays_item_view_container);
        this.txtViewName = itemView.findViewById(R.id.layout_holidays_item_txtView_name);
        this.txtViewDate = itemView.findViewById(R.id.layout_holidays_item_txtView_date);

    }
}
