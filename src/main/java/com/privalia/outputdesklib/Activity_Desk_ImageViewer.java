/*
 * Full-screen pager over a ticket message's attachments, with menu actions to open, download or
 * share the one on screen. The launching intent carries a JSON array of attachments, a start
 * position, and the ticket entity id and posted-on values. onCreate parses the array into
 * MediaPagerAdapter and moves the pager to that position. Each menu action rebuilds an Attachment
 * from the array entry at the pager's current index and builds its URL from entityid and postedon.
 * Sharing works only for photos whose bitmap ImageProgressLoader already holds: AsyncShare writes
 * it to the received-files folder off the UI thread and then opens a share chooser.
 */
package com.privalia.outputdesklib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.privalia.outputdesklib.adapter.MediaPagerAdapter;
import com.privalia.outputdesklib.database.models.Attachment;
import com.privalia.outputdesklib.loader.ImageProgressLoader;
import views.ImageViewTouchViewPager;
import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.AsyncDownload;
import com.privalia.srimaxutility.BaseActivity;
import com.privalia.srimaxutility.Util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class Activity_Desk_ImageViewer extends BaseActivity {
    /**
     * Shown whenever sharing cannot go ahead: for non-photo attachments, for photos the loader has
     * no bitmap for, and when saving the bitmap returns no path.
     */
    private final String TOAST_MESAGE ="Please download and Share";

    private ImageViewTouchViewPager viewPager = null;
    private Toolbar toolbar = null;
    private ActionBar actionBar = null;
    private String entityid;
    private String postedon;

    private JSONArray attachmentArray = null;
    private MediaPagerAdapter adapter = null;

    /**
     * Starts the viewer with a shared-element transition from the tapped thumbnail; shareShortName
     * is the transition name that pairs the thumbnail with its counterpart in the new screen.
     */
    public static void start(Activity activity,Intent intent, ImageView image,String shareShortName) {
        ActivityCompat.startActivity(activity,intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(image, shareShortName)).toBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_desk_imageviewer);
        toolbar =findViewById(R.id.layout_desk_imageviewer_toolbar);
        setSupportActionBar(toolbar);
        actionBar =getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent intent =getIntent();
        try {
            // The position defaults to 0, the first attachment, when the extra is absent.
            int position = intent.getIntExtra("com.privalia.outputdesklib.position",0);
            String str = intent.getStringExtra("com.privalia.outputdesklib.files");
            entityid = intent.getStringExtra("com.privalia.outputdesklib.ticketentityid");
            postedon = intent.getStringExtra("com.privalia.outputdesklib.ticketmessagepostedon");
            // The pager only gets its adapter when the files extra parses as a JSON array; a
            // JSONException skips every step after this one.
            attachmentArray =new JSONArray(str);
            adapter = new MediaPagerAdapter(getSupportFragmentManager(), attachmentArray);
            // The adapter gets the same entity id and posted-on values that the menu actions use
            // to build attachment URLs.
            adapter.entityid = entityid;
            adapter.postedon = postedon;
            viewPager =findViewById(R.id.layout_desk_imageviewer_viewpager);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
        }catch (JSONException ex){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the pager to refresh its pages each time the screen returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.menu_attachment,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id =item.getItemId();

        if (id == android.R.id.home){
            // Up closes the screen with the reverse shared-element transition back to the
            // thumbnail.
            supportFinishAfterTransition();
        }
        else if (id == R.id.menu_attachment_open){
            openWithOtherApp();
        }
        else if (id == R.id.menu_attachment_download){
            downloadFile();
        }
        else if (id == R.id.menu_attachment_share){
            shareFile();
        }

        // Every item also falls through to the superclass, whose return value decides whether the
        // selection counts as handled.
        return super.onOptionsItemSelected(item);
    }

    private void showToastMessage(String msg){
        ActivityUtil.showToastMessage(this,msg);
    }

    /**
     * Re-reads the entry at the pager's current index on every call, so each action applies to the
     * visible page. It returns null when getJSONObject throws because that entry is not an object
     * or the index is out of range.
     */
    private Attachment getAttachment(){
        try {
            Attachment attachment = new Attachment();
            attachment.bind(attachmentArray.getJSONObject(viewPager.getCurrentItem()));
            return attachment;
        }
        catch (JSONException ex){
            return null;
        }
    }

    private void openWithOtherApp(){
        Attachment attachment = getAttachment();
        if (attachment !=null){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (attachment.isPhoto()){
                intent.setDataAndType(Uri.parse(attachment.attachmentUrl(entityid,postedon)),"image/*");
            }
            else {
                intent.setData(Uri.parse(attachment.attachmentUrl(entityid,postedon)));
            }
            startActivity(intent);
        }
    }

    private void downloadFile() {
        Attachment attachment = getAttachment();
        if (attachment !=null) {
            OutputDesk deskApp = OutputDesk.getInstance();
            // The file is saved in the received-files folder under the attachment's own filename,
            // so two attachments with the same name target the same path.
            AsyncDownload asyncDownload = new AsyncDownload(this, "Output Desk", attachment.filename, deskApp.getReceivedFilePath() + File.separator + attachment.filename);
            asyncDownload.execute(attachment.attachmentUrl(entityid,postedon));
        }
    }

    private void shareFile() {
        Attachment attachment = getAttachment();
        if (attachment !=null) {
            String stringuri = attachment.attachmentUrl(entityid,postedon);
            // A photo is only shared if the loader already holds its bitmap; otherwise the user is
            // asked to download it first.
            if (attachment.isPhoto()) {
                // only images already loaded into the cache can be shared directly
                Bitmap bm = ImageProgressLoader.getInstance().getBitmap(stringuri);
                if (bm != null) {
                    new AsyncShare().execute(bm);
                }
                else {
                    showToastMessage(TOAST_MESAGE);
                }
            } else {
                showToastMessage(TOAST_MESAGE);
            }
        }
    }

    private void shareFile(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The saved path is wrapped by Util.uriFromFile to form the EXTRA_STREAM that the
        // receiving app reads.
        intent.putExtra(Intent.EXTRA_STREAM, Util.uriFromFile(new File(uri)));
        startActivity(Intent.createChooser(intent, "Share file"));
    }

    private class AsyncShare extends AsyncTask<Bitmap,Void,String>{

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            // Each share saves the bitmap under a freshly generated image name in the
            // received-files folder.
            String imgName =Util.randomImageName();
            return Util.saveBmptoPath(bitmaps[0],OutputDesk.getInstance().getReceivedFilePath(),imgName);
        }

        @Override
        protected void onPostExecute(String s) {
            // A null path from saveBmptoPath is treated as a failed save, so a toast is shown
            // instead of the chooser.
            if (s!=null){
                shareFile(s);
            }
            else {
                showToastMessage(TOAST_MESAGE);
            }
        }
    }
}
