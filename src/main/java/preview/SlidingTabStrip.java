package preview;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import viewpager.PagerSlidingTabStrip;

/**
 * The thumbnail row under a file preview pager: one thumbnail per file (from an adapter that is
 * a ThumbnailProvider, else the page title), the current one underlined. A long press starts
 * dragging the thumbnail; the drag carries the tab's position as text, so a drop target can
 * remove that file.
 */
public class SlidingTabStrip extends PagerSlidingTabStrip {

    /** An adapter whose pages have a thumbnail. */
    public interface ThumbnailProvider {
        Bitmap getThumbnail(int position);
    }

    public SlidingTabStrip(Context context) {
        super(context);
        showIndicator = false;
    }

    /** Space left and right of each thumbnail, in pixels. */
    public void setTabPaddingLeftRight(int padding) {
        tabPadding = padding;
        if (pager != null) notifyDataSetChanged();
    }

    @Override
    protected View createTab(final int position) {
        PagerAdapter adapter = pager.getAdapter();
        if (!(adapter instanceof ThumbnailProvider)) return super.createTab(position);

        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setAdjustViewBounds(true);
        thumbnail.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
        thumbnail.setImageBitmap(((ThumbnailProvider) adapter).getThumbnail(position));
        thumbnail.setOnLongClickListener(v -> v.startDragAndDrop(
                ClipData.newPlainText("position", String.valueOf(position)),
                new View.DragShadowBuilder(v), null, 0));
        return thumbnail;
    }
}
