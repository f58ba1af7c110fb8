/*
 * Base for holders that take a root view and bind a cursor row.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;

public abstract class ViewHolder {

    public ViewHolder(View root)
    {

    }
    public abstract void bindView(Cursor cursor);

}
