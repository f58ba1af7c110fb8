/*
 * Lets a ViewPager hold zoomable images without taking their pans. While an image is zoomed in, a
 * horizontal drag goes to the image until its bitmap's edge reaches the pager's visible edge, and
 * only then can the pager change pages.
 */
package views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            ImageViewTouch imageViewTouch = (ImageViewTouch) v;
            // At the minimum scale the image has nothing to pan, so the pager's default check
            // decides.
            if (imageViewTouch.getScale() == imageViewTouch.getMinScale())
                return super.canScroll(v, checkV, dx, x, y);
            return imageViewTouchCanScroll(imageViewTouch, dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    private boolean imageViewTouchCanScroll(ImageViewTouch imageViewTouch, int dx) {
        RectF rectF = imageViewTouch.getBitmapRect();
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        // With no bitmap rectangle there is nothing to pan, so the pager may take the drag.
        if (rectF == null) {
            return false;
        }
        // A negative dx checks the right edge and any other value checks the left. For example, a
        // bitmap right of 1200 against a visible right of 1080 differs by 120, which is over the
        // one-pixel tolerance, so the image keeps the drag.
        if (dx < 0) {
            return Math.abs(rectF.right - rect.right) > 1;
        } else {
            return Math.abs(rectF.left - rect.left) > 1;
        }
    }
}
