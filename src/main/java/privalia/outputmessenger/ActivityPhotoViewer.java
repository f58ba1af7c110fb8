/*
 * Shows one image file in a zoomable view, with a toolbar action that shares the file. openPhoto
 * puts the path into the launching intent under a fixed key, and onCreate reads it back and wires
 * the toolbar. onCreate then starts a background loader that first reads only the image bounds,
 * picks a power-of-two sample size against the screen's pixel size, and decodes the scaled bitmap.
 * onPostExecute either sets the bitmap on the view or shows an alert when decoding gave null.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.FileUtil;

import java.io.File;

public class ActivityPhotoViewer extends BaseActivity {


    private PhotoView photoView = null;
    private Toolbar toolbar = null;

    public static void openPhoto(Activity activity, String filePath) {

        Intent intent = new Intent(activity, ActivityPhotoViewer.class);
        intent.putExtra("privalia.outputmessenger.filepath", filePath);

        activity.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_photoview);

        // The path is null if the activity was started without the extra; the same value is
        // captured by the menu lambda and handed to the loader.
        String srcFile = getIntent().getStringExtra("privalia.outputmessenger.filepath");

        this.photoView = findViewById(R.id.layout_photoview_photoview);
        this.toolbar = findViewById(R.id.layout_photoview_toolbar);

        this.toolbar.inflateMenu(R.menu.menu_photoview);
        // The item id is not checked, so any menu item shares the file; a false result from
        // shareFile shows the alert instead.
        this.toolbar.setOnMenuItemClickListener(menuitem -> {

            if (!FileUtil.shareFile(ActivityPhotoViewer.this, new File(srcFile), getResources().getString(R.string.share_file))) {

                showAlertMessage("File not Found!");
            }
            return true;
        });

        new AsyncPhotoLoader().execute(srcFile);
    }


    private void showAlertMessage(String message) {

        ActivityUtil.showDialog(ActivityPhotoViewer.this, message, getResources().getString(R.string.ok));
    }


    private class AsyncPhotoLoader extends CoroutineAsyncTask<String, Integer, Bitmap> {

        @Override
        public Bitmap doInBackground(String... strings) {

            String filePath = strings[0];

            // System resources report the whole display rather than this window, so the bound is
            // the full screen size in pixels.
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            int deviceDisplayWidth = displayMetrics.widthPixels;
            int deviceDisplayHeight = displayMetrics.heightPixels;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; on a decode error both are set to -1, so the check below fails, and
            // the full decode returns null.
            BitmapFactory.decodeFile(filePath, options);

            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            options.inSampleSize = 1;

            if (imageHeight > deviceDisplayHeight || imageWidth > deviceDisplayWidth) {

                options.inSampleSize = calculateInSampleSize(options, deviceDisplayWidth, deviceDisplayHeight);
            }

            // Must be cleared, or the second decode would again return only bounds and a null
            // bitmap.
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(filePath, options);
        }


        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Null here covers a missing file as well as one that could not be decoded.
            if (bitmap == null) {

                showAlertMessage("File not Found!");
            } else {

                photoView.setImageBitmap(bitmap);
            }
        }


        /**
         * Doubles the sample size while half of each side, divided by it, still reaches the
         * request. Example: a 4000x4000 image against 1080x1920 gives halves of 2000, so 2000 >=
         * 1920 and 2000 >= 1080 yield 2; then 1000 < 1920 stops, and the image decodes at
         * 2000x2000.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && ((halfWidth / inSampleSize) >= reqWidth)) {

                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }
}
