package panel;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose number of columns follows the list width: as many columns of columnWidth pixels
 * as fit, at least one. Example: 1080 px wide with 500 px columns gives 2 columns.
 */
public class AutoGridLayoutManager extends GridLayoutManager {

    private final int columnWidth;
    private int lastWidth = -1;

    public AutoGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && width != lastWidth && columnWidth > 0) {
            lastWidth = width;
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
