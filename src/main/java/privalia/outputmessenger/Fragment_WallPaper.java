/*
 * Lets the user pick an image, pan and scale it, and save the visible part as the chat wallpaper.
 * The image file path comes from the host Activity's intent extra; changeWallPaper validates it,
 * decodes it, corrects EXIF rotation and scales it so it covers the screen below the action bar.
 * The image sits in a HorizontalScrollView nested in a ScrollView, so a picture larger than the
 * screen can be scrolled both ways, and onTouch can also move or zoom it through a shared Matrix.
 * The OK menu item calls capture, which stores the target height and starts AsyncSave; AsyncSave
 * snapshots the scroll view, saves it, broadcasts the update and closes through ActivityCallback.
 */
package privalia.outputmessenger;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import callbacks.ActivityCallback;

import com.privalia.srimaxutility.ActivityUtil;

import general.BitmapScaler;
import general.DeviceDimensionsHelper;
import general.OUMWallPaper;

import java.io.File;

import panel.ParentLayout;

public class Fragment_WallPaper extends Fragment implements Toolbar.OnMenuItemClickListener,View.OnTouchListener {

    private MyApplication application = null;
    private Activity activity = null;
    private ActivityCallback activityCallback = null;
    private Resources resources = null;

    private Intent extra = null;

    private ParentLayout parentLayout = null;

    private RelativeLayout.LayoutParams params = null;

    private ScrollView scrollView = null;
    private HorizontalScrollView hScrollView = null;

    private ImageView imgview = null;
    private int deviceHeight;
    /**
     * Casts the host Activity to ActivityCallback, so the host must implement it or this throws
     * ClassCastException; the intent is kept for the file path read in onActivityCreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity ();
        activityCallback = (ActivityCallback) activity;
        application = (MyApplication) activity.getApplicationContext ();
        resources = activity.getResources ();
        extra = activity.getIntent ();

    }

    /**
     * The two scroll views come from layouts without scroll thumbs; the image is WRAP_CONTENT
     * inside them so its full scaled size is scrollable.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        parentLayout = new ParentLayout (activity);

        scrollView = (ScrollView)inflater.inflate (R.layout.scrollview_withoutthumb, container, false);
        parentLayout.addView (scrollView, MATCH_PARENT, MATCH_PARENT);

        hScrollView = (HorizontalScrollView)inflater.inflate(R.layout.hscrollview_withoutthumb, container, false);
        scrollView.addView(hScrollView, MATCH_PARENT, MATCH_PARENT);

        imgview = new ImageView (activity);
        hScrollView.addView (imgview, WRAP_CONTENT, WRAP_CONTENT);
        hScrollView.setHorizontalScrollBarEnabled(false);

        return parentLayout;
    }

    /**
     * The path is read here, after the views exist, because changeWallPaper writes into imgview.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String path = extra.getStringExtra("privalia.outputmessenger.filepath");
        changeWallPaper(path);


    }

    private Rect rect = null;
    private Point screenSize = null;
    /**
     * Returns dx only when the new scroll position stays within [0, rect.right - screenSize.x); a
     * step that would cross either edge becomes 0 instead of being shortened, e.g. scrollX 10 with
     * dx -20 gives -10, so 0 is returned.
     */
    private int getX(int dx) {
        if (imgview.getScrollX() + dx < 0) {
            return 0;
        } else if (imgview.getScrollX() + dx >= rect.right - screenSize.x) {
            return 0;
        } else {
            return dx;
        }
    }

    /**
     * Same rule vertically: dy is kept only if scrollY + dy lies in [0, rect.bottom -
     * screenSize.y), otherwise 0.
     */
    private int getY(int dy) {
        if (imgview.getScrollY() + dy < 0) {
            return 0;
        } else if (imgview.getScrollY() + dy >= rect.bottom - screenSize.y) {
            return 0;
        } else {
            return dy;
        }
    }

    /**
     * matrix is the live image transform; savedMatrix is its copy at the start of a gesture, and
     * each move rebuilds matrix from it so deltas do not accumulate.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    private float mx,my;

    /**
     * Each move sets the matrix to savedMatrix plus one translation or one scale, both measured
     * from the gesture's start, so only the total change since the finger went down applies.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView view1 = (ImageView) view;
        view1.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                Log.d(TAG, "mode=DRAG");
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                Log.d(TAG, "oldDist=" + oldDist);
                // Fingers closer than 5 px are ignored so a near-zero oldDist cannot produce a
                // huge scale factor on the next move.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    Log.d(TAG, "mode=ZOOM");
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; a further move without a new down event changes
            // nothing until the mode is set again.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                Log.d(TAG, "mode=NONE");
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY()
                            - start.y); // create the transformation in the matrix of points

                    Log.v("WallPaper", "Event x "+(event.getX() - start.x));

                } else if (mode == ZOOM) {
                    // pinch zooming
                    float newDist = spacing(event);
                    Log.d(TAG, "newDist=" + newDist);
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // Scale is relative to the distance at second-finger-down: fingers moving
                        // from 100 px apart to 150 px give 1.5, and to 50 px give 0.5, applied
                        // around the saved midpoint.
                        scale = newDist / oldDist; // setting the scaling of the
                        // matrix...if scale > 1 means
                        // zoom in...if scale < 1 means
                        // zoom out
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }

        view1.setImageMatrix(matrix);


        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // receives it.
        return false;
    }

    private static final String TAG = "Touch";
    private static final float MAX_ZOOM = 1f;

    private static final float MIN_ZOOM = 1f;
    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; it is only reached on a second finger down or while
        // zooming. For points (0,0) and (30,40) it returns 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers, so (0,0) and (30,40) give (15,20) as the zoom pivot.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The navigation bar dimension is converted to pixels and truncated to int; both
     * changeWallPaper and takeScreenShot subtract it from the display height.
     */
    private int getActionbarHeight(){
        return (int)resources.getDimension(R.dimen.navigationbar_height);
    }

    private Bitmap takeScreenShot() {
        /* Getting root view of current Activity */

        View rootView = activity.getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap layoutViewBitmap = rootView.getDrawingCache();

        Rect frame = new Rect();
        activity.getWindow ().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame equals the status bar height, which together with the
        // action bar height gives the crop's top edge.
        int statusBarHeight = frame.top;

        int actionbar_height = getActionbarHeight();
        int capture_height = statusBarHeight + actionbar_height;

		/* Getting Screen width and height */
        int displayWidth = DeviceDimensionsHelper.getDisplayWidth(activity);
        int displayHeight = DeviceDimensionsHelper.getDisplayHeight(activity);

        // Crops from just below status and action bars, full display width; Bitmap.createBitmap
        // requires this rectangle to fit inside the cached decor bitmap.
        Bitmap bitmap = Bitmap.createBitmap(layoutViewBitmap, 0, capture_height, displayWidth,
                displayHeight - actionbar_height);

        /* destroy rootview's cache */
        rootView.destroyDrawingCache();

        return bitmap;
    }

    /**
     * deviceHeight must be set before the task starts because doInBackground passes it to
     * OUMWallPaper.saveBitmap.
     */
    private void capture(){
        int statusHeight = DeviceDimensionsHelper.getStatusBarHeight(activity);
        deviceHeight = DeviceDimensionsHelper.getDisplayHeight(activity) + statusHeight;

        new AsyncSave().execute();
    }

    /**
     * A null path shows one warning and a missing or zero-byte file shows another; in both cases
     * nothing is decoded.
     */
    protected boolean isValidPath(String filePath) {
        File file;
        if (filePath == null) {
            ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.file_warning_msg));
            return false;
        } else {
            file = new File(filePath);
            if (file.exists() == false || file.length() == 0) {
                ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.file_warning_msg2));
                return false;
            } else {
                return true;
            }
        }
    }

    protected void changeWallPaper(String path) {
        if (isValidPath(path)) {
            // A failed full decode is retried with inSampleSize 2, which halves width and height
            // and so needs a quarter of the memory; if that also fails a warning is shown and the
            // image is left unchanged.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (bitmap == null) {
                ActivityUtil.showToastMessageAsCenter(activity, getResources().getString(R.string.file_warning_msg2));
                return;
            }
            Bitmap rotatedBitmap = null;
            // A failed EXIF read leaves rotatedBitmap null, so the unrotated bitmap is used.
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                rotatedBitmap = BitmapScaler.rotateBitmap(bitmap, orientation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rotatedBitmap != null) {
                bitmap = rotatedBitmap;
            }

            int action_height = getActionbarHeight();
            int deviceHeight = DeviceDimensionsHelper.getDisplayHeight(activity) - action_height;
            int deviceWidth = DeviceDimensionsHelper.getDisplayWidth(activity);

            // First fit the visible height (display height minus action bar); if the result is
            // then narrower than the display, scale up to its width so the image covers the whole
            // area and any excess is scrollable.
            Bitmap scaledBitmap = BitmapScaler.scaleToFitHeight(bitmap, deviceHeight);

            if(scaledBitmap.getWidth() < deviceWidth) {
                scaledBitmap = BitmapScaler.scaleToFitWidth(scaledBitmap, deviceWidth);
            }
            imgview.setImageBitmap(scaledBitmap);

            imgview.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // OK saves the current view; the picture item opens the photo picker through the host with
        // request code 3002. Every item is reported as handled.
        if(id == R.id.menu_oum_wallpaper_ok) {
            capture();
        }else if(id == R.id.menu_oum_wallpaper_picture){
            Intent intent = application.getPhotoPickerIntent();

            activityCallback.open(intent, 3002);

        }

        return true;
    }

    /**
     * Runs its pre and post steps on the UI thread, where view caches and dialogs must be touched,
     * and only the saving in the background.
     */
    private class AsyncSave extends  AsyncTask<Object , Integer, Boolean>{

        private ProgressDialog progressDialog = null;
        private Bitmap bitmap_wallpaper = null;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show (activity, "", "Processing . . .", true);

            scrollView.setDrawingCacheEnabled (true);
            // The drawing cache holds what the scroll view currently shows, so the saved wallpaper
            // is the visible scrolled part of the image, not the whole bitmap.
            bitmap_wallpaper = scrollView.getDrawingCache();
        }

        @Override
        protected Boolean doInBackground(Object... objects) {

            // Saves through the application and OUMWallPaper; any exception from either makes the
            // task report failure.
            try{
                application.saveOUMWallPaper(bitmap_wallpaper);
                OUMWallPaper.getInstance().saveBitmap(bitmap_wallpaper,"oum_wallpaper",deviceHeight);
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {

            // The cache is destroyed only here, after doInBackground has finished with
            // bitmap_wallpaper.
            scrollView.destroyDrawingCache ();
            progressDialog.dismiss ();

            // On success two broadcasts tell chat screens and the appearance preview to reload the
            // wallpaper before the host closes this screen; on failure the screen stays open with
            // a toast.
            if(bool){

                application.sendBroadcast (new Intent("update Chat WallPaper"));
                application.sendBroadcast(new Intent("chatAppearanceUpdatePreview"));

                activityCallback.close ();
            }else{
                ActivityUtil.showToastMessageAsCenter(activity, "Unable to save wallpaper");
            }
        }
    }
}
