package dialogboxInterface;

import android.view.View;
import android.widget.AdapterView;

/**
 * Told which row of a list dialog box was picked.
 */
public interface OnItemClickListener {
    void onListItemClick(AdapterView<?> parent, View view, int position, long id);
}
