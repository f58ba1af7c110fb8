/*
 * Popup showing awards in a five-column grid. A tap forwards the grid position to the listener
 * registered through Popup, which can then read the chosen Award with getAward.
 */
package popup;

import adapters.AwardPickerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.privalia.outputwall.R;

import util.Award;

public class AwardPicker extends Popup implements AdapterView.OnItemClickListener {

    private GridView gridView = null;
    private AwardPickerAdapter adapter = null;
    public AwardPicker(Context context) {
        super(context);

        gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.wall_gridview, null);
        gridView.setNumColumns(5);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // getDimension returns pixels as a float; the short cast drops the fraction.
        gridView.setColumnWidth((short) resources.getDimension(R.dimen.wall_value_50));
        gridView.setOnItemClickListener(this);
        adapter = new AwardPickerAdapter(context);
        gridView.setAdapter(adapter);

        mWindow.setContentView(gridView);
        mWindow.setWidth((short) resources.getDimension(R.dimen.wall_value_300));
        mWindow.setHeight((short) resources.getDimension(R.dimen.wall_value_120));

    }

    /**
     * The position is narrowed to short and sent with an empty string; with no listener
     * registered, taps do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
        if(popuplist_clicklistener!=null)
            popuplist_clicklistener.onPopupItemClick(this,(short) postion,"");
    }

    /**
     * pos is the same grid position passed to onPopupItemClick.
     */
    public Award getAward(short pos){
        return adapter.getItem(pos);
    }
}
