/*
 * Frame that stacks a zoomable image view under a centered progress spinner, so one view can show
 * either a loading state or a picture. Setting a bitmap or resource decides whether the spinner
 * shows. The last choice is kept in a field so setProgressBarVisibility can apply it again later.
 */
package views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.privalia.outputwall.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageLoadingView extends FrameLayout {

    private ImageViewTouch touchImageView = null;
    private LayoutParams params = null;
    private ProgressBar progressBar = null;
    private boolean progressbarVisiblity = false;

    public ImageLoadingView(Context context) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so its size comes from the MATCH_PARENT values passed to
        // addView below.
        touchImageView = (ImageViewTouch) layoutInflater.inflate(R.layout.zoomimageview, null);
        touchImageView.setId(R.id.wall_id_2);
        addView(touchImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Resources resources = getResources();
        resources.getDimension(R.dimen.post_progressbarsize);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.wall_id_3);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(false);
        // The spinner starts hidden and determinate until showProgresbar turns it on.
        progressBar.setVisibility(INVISIBLE);
        addView(progressBar);


    }

    public void setImageBitmap(Bitmap bitmap) {
        touchImageView.setImageBitmap(bitmap);
        // A null bitmap counts as still loading and shows the spinner, while any real bitmap hides
        // it.
        if (null != bitmap) {
            showProgresbar(false);
        } else {
            showProgresbar(true);
        }
    }

    public void setImageResource(int resourceID) {
        showProgresbar(false);
        touchImageView.setImageResource(resourceID);

    }

    public void showProgresbar(boolean ishidden) {
        // Passing true makes the spinner visible and indeterminate. Passing false hides it and
        // makes it determinate again. The value is stored so setProgressBarVisibility can restore
        // the same state.
        progressBar.setVisibility(ishidden ? VISIBLE : INVISIBLE);
        progressBar.setIndeterminate(ishidden);
        progressbarVisiblity = ishidden;
    }

    public void setImageTransitionName(String name) {
        touchImageView.setTransitionName(name);
    }

    public void setProgressBarVisibility() {
        showProgresbar(progressbarVisiblity);
    }
}
