/*
 * Holds the single text view of a calendar drawer header.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import privalia.outputmessenger.R;

public class DrawerHeaderHolder {
    public TextView txtView;

    public DrawerHeaderHolder(View view) {
        this.txtView = view.findViewById(R.id.layout_calendar_header_txt_view);
    }
}
