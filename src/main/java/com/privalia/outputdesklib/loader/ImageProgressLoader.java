package com.privalia.outputdesklib.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.privalia.outputdesklib.views.DeskImageLoadingView;

/**
 * Loads attachment images at full size for the image viewer, with the view's progress bar shown
 * while loading.
 */
public class ImageProgressLoader extends ImageLoader {
    private static ImageProgressLoader instance;

    public static void initialize(Context context) {
        instance = new ImageProgressLoader(context);
    }

    public static ImageProgressLoader getInstance() {
        return instance;
    }

    private ImageProgressLoader(Context context) {
        super(context, "Desk_Images", 0);
    }

    /**
     * A null bitmap makes the view show its progress bar until the image is there. A failed load
     * hides the bar again.
     */
    public void DisplayImage(String url, final DeskImageLoadingView view) {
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
