package backend;

import android.content.Context;
import android.graphics.Bitmap;

import com.privalia.outputdesklib.loader.ImageLoader;

import privalia.outputmessenger.MyApplication;

import views.ImageLoadingView;

/**
 * Loads post photos at full size for the image viewer, the view's progress bar showing while
 * loading. getBitmap gives a loaded photo again (for sharing).
 */
public class PostImageProgressLoader extends ImageLoader {

    private static PostImageProgressLoader instance = null;

    private PostImageProgressLoader(Context context) {
        super(context, "Wall_Images", 0);
    }

    public static synchronized PostImageProgressLoader getInstance() {
        if (instance == null) {
            instance = new PostImageProgressLoader(MyApplication.appInstance);
        }
        return instance;
    }

    /**
     * A null bitmap makes the view show its progress bar until the photo is there; a failed load
     * hides the bar again.
     */
    public void DisplayImage(String url, final ImageLoadingView view) {
        view.setImageBitmap(null);
        load(url, view, new Result() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (bitmap != null)
                    view.setImageBitmap(bitmap);
                else
                    view.showProgresbar(false);
            }
        });
    }
}
