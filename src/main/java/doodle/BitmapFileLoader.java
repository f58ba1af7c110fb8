package doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * Loads a picture file (a file Uri) scaled down, by powers of two, to about the size it is shown
 * at, so a large camera photo does not fill the memory. Example: 4000x3000 into 1000x800 is read
 * at a quarter, 1000x750.
 */
public class BitmapFileLoader {

    public static Bitmap loadFromUri(Uri uri, int width, int height) throws FileNotFoundException {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new FileNotFoundException("not a picture: " + uri);

        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
