/*
 * A full-screen pager over one post's attachments, opened with a shared-element transition from a
 * thumbnail. onCreate parses a JSON array of attachments and a start index from the intent extras
 * and gives them to MediaPagerAdapter. Each menu action rebuilds a PostAttachments from the JSON
 * element at the pager's current index and then acts on it. Download hands the URL to
 * AsyncDownload. Share saves an already loaded photo bitmap to a temp file in the background and
 * then offers it. Open passes the URL to another app through ACTION_VIEW.
 */
package com.privalia.outputwall;

import adapters.MediaPagerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;

import com.privalia.srimaxutility.AsyncDownload;
import backend.FileManager;
import backend.PostImageProgressLoader;

import com.privalia.srimaxutility.BaseActivity;

import config.OutputWallConfig;

import database.models.PostAttachments;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

import com.privalia.srimaxutility.ActivityUtil;
import util.WallUtils;

import views.ImageViewTouchViewPager;

public class Activity_ImageViewer extends BaseActivity {

    private ImageViewTouchViewPager viewPager = null;
    private Toolbar toolbar = null;
    private ActionBar actionBar = null;
    private JSONArray attacmentArray = null;
    private PagerAdapter adapter = null;
    /**
     * Shown whenever sharing cannot go ahead: a non-photo attachment, no loaded bitmap, or a
     * failed temp save.
     */
    private final String TOAST_MESAGE = "Please download and Share";

    /**
     * The transition animates the given image view into the view in the new activity that has the
     * same transition name.
     */
    public static void start(Activity activity, Intent intent,
                             ImageView imageView, String transitionname) {
        ActivityCompat.startActivity(activity, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity, Pair.create((View) imageView, transitionname))
                        .toBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView, because window features
        // cannot be requested once content exists.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(R.layout.layout_imageviewer);

        // Initialize Toolbar
        toolbar = (Toolbar) findViewById(R.id.layout_imageviewer_toolbar);
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar
        // with setSupportActionBar() call
        actionBar = getSupportActionBar();
        actionBar.setTitle("");

        // Make Home button visible in the navigation bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Retrieve data

        Intent intent = getIntent();

        // If the extra does not parse as JSON, the steps after the parse are skipped, so the pager
        // gets no adapter and the adapter field stays null.
        try {
            // With no position extra the pager opens on the first attachment.
            int position = intent.getIntExtra("com.privalia.outputwall.position",0);
            String attacment=intent.getStringExtra("com.privalia.outputwall.filepaths");
                attacmentArray = new JSONArray(attacment);
            adapter = new MediaPagerAdapter(getSupportFragmentManager(),attacmentArray);
            viewPager = (ImageViewTouchViewPager) findViewById(R.id.layout_imageviewer_viewpager);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);

        } catch (JSONException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the pages each time the activity comes back to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_postimage, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemid = item.getItemId();

        if (itemid == android.R.id.home) {
            // Plays the shared-element transition in reverse before closing, instead of finishing
            // at once.
            supportFinishAfterTransition();
        } else if (itemid == R.id.menu_postimge_download) {
            downloadFile();
        } else if (itemid == R.id.menu_postimage_share) {
            shareFile();
        } else if (itemid == R.id.menu_postimage_open) {
            openWithOtherApp();
        }

        // Every item, handled or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
    private void shareFile(){
        try {
            OutputWallConfig config = OutputWallConfig.getInstance();
            PostImageProgressLoader postImageProgressLoader = PostImageProgressLoader.getInstance();
            PostAttachments attachment = new PostAttachments();
            // The current page index is also used as the index into the JSON array; this holds
            // because the adapter was built from the same array.
            attachment.bind(attacmentArray.getJSONObject(viewPager.getCurrentItem()));
            if (attachment.isPhoto()) {
                // Only a bitmap the loader already has in memory can be shared; its key is the
                // config URL path joined with the attachment's file_path.
                Bitmap srcbitmap = postImageProgressLoader.getBitmap(config.getUrlPath()
                        +"/output//uploads/1/wall/940/"+attachment.file_path);
                if (srcbitmap != null) {
                    // Writing the bitmap to disk runs off the main thread inside AsyncShare.
                    new AsyncShare().execute(srcbitmap);
                } else {
                    showToastMessage(TOAST_MESAGE);
                }
            } else {
                showToastMessage(TOAST_MESAGE);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }
    /**
     * Saves the bitmap to a temp file in the background and returns the path, or null on failure;
     * onPostExecute runs on the main thread and either opens the share chooser or shows the toast.
     */
    private class AsyncShare extends AsyncTask<Bitmap,Void,String>{

        @Override
        protected String doInBackground(Bitmap[] bitmaps) {
            FileManager fileManager = FileManager.getInstance();
            return fileManager.saveToTmp(bitmaps[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if(s!=null){
                shareFile(s);

            }else{
                showToastMessage(TOAST_MESAGE);
            }
        }
    }
    private void shareFile(String path) {
        FileManager fileManager = FileManager.getInstance();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        // FileManager turns the temp file into the Uri that the receiving app reads.
        intent.putExtra(Intent.EXTRA_STREAM, fileManager.uriFromFile(new File(path)));
        startActivity(Intent.createChooser(intent, "Share file"));
    }

    private void downloadFile() {

        try {
            OutputWallConfig config = OutputWallConfig.getInstance();
                PostAttachments postAttachments = new PostAttachments();
                postAttachments.bind(attacmentArray.getJSONObject(viewPager.getCurrentItem()));
                // Photos are addressed by file_path; every other attachment is addressed by its
                // encrypt_key.
                String url = postAttachments.isPhoto()? config.getPhotoUrl(postAttachments.file_path)
                        :config.getAttachmentUrl(postAttachments.encrypt_key);

                // The saved name is five random characters plus the attachment's type; for
                // example, a file_type of "pdf" gives a random five-character stem followed by
                // ".pdf".
                String filename = WallUtils.getRandomString(5)+"."+postAttachments.file_type;
                new AsyncDownload(this, "Downloading. . .").execute(url, filename);

        } catch (JSONException ex) {
        }
    }

    private void openWithOtherApp() {
        PostAttachments postAttachments = getPostAttachment();
        if (postAttachments != null) {
            OutputWallConfig config = OutputWallConfig.getInstance();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (postAttachments.isPhoto()) {
                intent.setDataAndType(
                        Uri.parse(config.getPhotoUrl(postAttachments.file_path)),
                        "image/*");
            } else {
                intent.setDataAndType(
                        Uri.parse(config.getAttachmentUrl(postAttachments.encrypt_key))
                        , "video/*");
            }

            startActivity(intent);
        }
    }


    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null, after a toast with the parse error, when the current element cannot be read;
     * callers must check for null.
     */
    private PostAttachments getPostAttachment() {
        try {
            PostAttachments postAttachments = new PostAttachments();
            postAttachments.bind(attacmentArray.getJSONObject(viewPager.getCurrentItem()));

            return postAttachments;

        } catch (JSONException e) {
            ActivityUtil.showToast(this, e.getMessage());
            return null;
        }
    }
}
