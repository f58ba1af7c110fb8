package backend;

import android.content.Context;

import com.privalia.outputdesklib.loader.ImageLoader;

import privalia.outputmessenger.MyApplication;

/**
 * Loads the thumbnails of post photos by URL, kept in memory and in the "Wall_Thumbs" cache folder.
 */
public class PostImageLoader extends ImageLoader {
    private static final int THUMB_SIZE = 246;

    private static PostImageLoader instance = null;

    private PostImageLoader(Context context) {
        super(context, "Wall_Thumbs", THUMB_SIZE);
    }

    public static synchronized PostImageLoader getInstance() {
        if (instance == null) {
            instance = new PostImageLoader(MyApplication.appInstance);
        }
        return instance;
    }
}
