/*
 * Holds the checkbox of one calendar filter row.
 */
package viewholder;

import android.view.View;
import android.widget.CheckBox;

import privalia.outputmessenger.R;

public class FilterCheckBoxHolder {
    public CheckBox checkBox;

    public FilterCheckBoxHolder(View view) {
        this.checkBox = view.findViewById(R.id.layout_calendar_filter_view_checkbox);
    }
}
