/*
 * Shows a full-screen preview of the files whose paths arrive in the fragment arguments, then
 * returns the files the user keeps to the host activity. After the view is built, an AsyncTask
 * runs: it fixes the rotation of rotated JPEG/PNG images, loads a preview bitmap for each file,
 * and adds up an approximate total size in whole megabytes. When it finishes, it builds a
 * ViewPager with a tab strip and a drag-target "Remove" label. Dropping a page on that label
 * removes the file from both lists and lowers the size total. Send packs each remaining
 * PreviewInfo as JSON into the result intent, and asks for confirmation first when the total is
 * over the limit.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import callbacks.ActivityListener;

import circularprogressview.CircularProgressView;

import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.FileUtil;

import database.DataBaseAdapter;

import dialogbox.MessageBox;

import general.FileType;
import general.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import panel.Navigationbar;
import panel.ParentLayout;

import preview.PreviewAdapter;
import preview.PreviewInfo;
import preview.SlidingTabStrip;
import preview.draganddrop.MyDragVisibleListener;

import thumbnail.Thumbnail;

import userinterface.OMButton;

public class Fragment_Preview extends Fragment implements View.OnClickListener, View.OnDragListener {

    /**
     * View ids that the RelativeLayout rules in initButtons, initNavigationbar, initLabel and
     * initImageSlider use to place views against one another (ABOVE/BELOW), so each must be set
     * before a rule refers to it.
     */
    private final short ID_NAVBAR = 1, ID_BTNLYT = 2, ID_SLIDING_TABS = 5, ID_VIEWPAGER = 6;

    /**
     * Compared against size_mb, which counts whole megabytes, so the unit here is MB and not
     * bytes.
     */
    private final short MAX_FILE_SIZE = 25 ; //25Mb

    /**
     * Both overlay colours share the same alpha, so a hovering drag only darkens the grey overlay
     * without changing how see-through it is.
     */
    private final int color_exit = Color.parseColor("#b0707070");

    private  final int color_enter = Color.parseColor("#b0000000");


    private MyApplication app = null;

    private DataBaseAdapter dbAdapter = null;


    private Activity activity = null;

    private ActivityListener alistener = null;

    private Resources resources = null;

    private ContentResolver resolver = null;

    private ParentLayout parentlayout = null;


    /**
     * One shared params field is reassigned before each view is added, so it must be rebuilt
     * before every new view and never reused after it is attached.
     */
    private RelativeLayout.LayoutParams params = null;

    private Bundle extra = null;

    /**
     * Running total of whole megabytes per file, built in getPreviewTitle and reduced on each
     * drop, so it always matches the files that remain.
     */
    private long size_mb = 0;

    private ArrayList<String> filepaths = null;

    private AsyncPreview aPreview = null;

    private Receiver receiver = null;


    private ViewPropertyAnimator propertyAnimator = null;
    private CircularProgressView circularProgressView = null;

    private View view_transparent = null;

    private TextView txtview_remove = null;
    private SlidingTabStrip imageTabStrip = null;
    private ViewPager vpager = null;
    private PreviewAdapter pAdapter = null;

    private ArrayList<PreviewInfo> previews = null;

    /**
     * Last page chosen in the pager, used to find the page whose player must stop when the user
     * swipes away.
     */
    private int previousPage = 0;


    private Navigationbar navbar = null;

    private LinearLayout lyt_buttons = null;

    private OMButton btn_send = null, btn_cancel = null;


    public Fragment_Preview() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so previews, filepaths and size_mb
        // survive, while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        activity = getActivity();
        alistener = (ActivityListener) activity;
        app = (MyApplication) activity.getApplication();
        resources = app.getResources();
        resolver = app.getContentResolver();
        dbAdapter = app.getDataBaseAdapter();

        extra = getArguments();

        filepaths = extra.getStringArrayList("privalia.outputmessenger.filepath");

        previews = new ArrayList<PreviewInfo>();

        receiver = new Receiver();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again here because a retained fragment can be attached to a new activity after
        // recreation.
        activity = getActivity();
        alistener = (ActivityListener) activity;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("HIDE transparent");
        iFilter.addAction("Show transparent");
        iFilter.addAction("ForceClose");
        // The receiver can only act after initLabel has created the overlay views, which happens
        // once loading ends.
        app.registerMyReceiver(activity, receiver, iFilter);

        parentlayout = new ParentLayout(activity);
        initNavigationbar();
        initButtons();
        parentlayout.setOnDragListener(new MyDragVisibleListener(activity));
        parentlayout.setBackgroundColor(Color.BLACK);



        final short size = (short) resources.getDimension(R.dimen.value_40);
        //CircularProgress
        params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        circularProgressView = new CircularProgressView(activity);
        circularProgressView.setLayoutParams(params);
        circularProgressView.setColor(resources.getColor(R.color.theme));
        circularProgressView.setThickness((int) resources.getDimension(R.dimen.value_4));
        circularProgressView.setIndeterminate(true);
        // Indeterminate spinner centred on screen while AsyncPreview loads, and hidden in
        // onPostExecute.
        circularProgressView.startAnimation();
        parentlayout.addView(circularProgressView);



        return parentlayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without file paths the spinner keeps spinning and no loading task starts.
        if (filepaths != null) {
            navbar.setTitle(extra.getString("privalia.outputmessenger.previewtitle"));
            aPreview = new AsyncPreview();
            // Buttons are hidden until onPostExecute, so Send can't fire before previews and
            // size_mb are filled.
            lyt_buttons.setVisibility(View.GONE);
            aPreview.execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // unregisterReceiver throws if the receiver is not registered, and that exception is
            // swallowed here on purpose.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private class Receiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // The overlay is shown and hidden through broadcasts, and ForceClose closes the screen
            // the same way Cancel does.
            if (action.equals("HIDE transparent")) {
                hideTransparent();
            } else if (action.equals("Show transparent")) {
                showTransparent();
            } else if (action.equals("ForceClose")) {
                alistener.close();
            }
        }

    }


    private class AsyncPreview extends AsyncTask<Object, Void, Object> {

        private PreviewInfo pInfo = null;

        @Override
        protected Object doInBackground(Object... objects) {
            // Reset at the start so that running the task again does not add duplicate previews or
            // count sizes twice.
            previews.clear();
            size_mb = 0;
            try {
                for (String filename : filepaths) {
                    // A rotated image is swapped for a corrected temporary copy, so that copy's
                    // path, not the original, goes into PreviewInfo and the result.
                    filename = normalizeImageOrientation(filename);
                    pInfo = new PreviewInfo();
                    pInfo.filepath = filename;
                    Bitmap bmp;
                    if(pInfo.isPdf()){
                        bmp = FileUtil.getPdfPreviewBitmap(filename);
                        // If a PDF page can't be rendered, this falls back to the general preview
                        // chain, which ends in the PDF icon.
                        if(bmp == null) bmp = getPreviewImage(filename);
                    } else {
                        bmp = getPreviewImage(filename);
                    }
                    pInfo.bmb = bmp;
                    // getPreviewTitle also adds this file's size to size_mb as a side effect, so
                    // it must run exactly once per file.
                    pInfo.title = getPreviewTitle(filename);
                    previews.add(pInfo);
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            circularProgressView.setIndeterminate(false);
            circularProgressView.setVisibility(View.GONE);
            lyt_buttons.setVisibility(View.VISIBLE);
            // A single file still gets a pager, but its tab strip is hidden because there is
            // nothing to switch between.
            boolean flag = previews.size() == 1;
            if(flag) {
                initImageSlider(View.GONE);
            } else {
                initImageSlider(View.VISIBLE);
            }

            // Called after the slider so the overlay and the Remove label are added later and
            // drawn on top of the pager.
            initLabel();
        }

        private String normalizeImageOrientation(String filepath){
            String ext = Media.getExtension(filepath);
            if(FileType.isJpg(ext) || FileType.isPng(ext)){
               float rotate = BitmapUtil.getRotateDegree(filepath);
               // A degree of 0 means no correction is needed, and the original path is returned
               // without decoding the image.
               if(rotate != 0){
                   Bitmap bmp = BitmapFactory.decodeFile(filepath);
                   if(bmp != null){
                       bmp = BitmapUtil.rotateBitmap(bmp, rotate);
                       if(bmp != null){
                           String filename = FileUtil.getFileNameFromPath(filepath);
                           // The copy keeps the original file name inside the app temp directory,
                           // so the preview title stays the same.
                           File file = new File(app.getTempFilePath() + File.separator + filename);
                           try {
                               FileOutputStream fos = new FileOutputStream(file);
                               try {
                                   if(FileType.isJpg(ext)){
                                       bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                   } else {
                                       bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                   }
                               } finally {
                                   fos.close();
                               }
                               // If decoding, rotating or writing fails at any step, the original
                               // path is returned instead.
                               return file.getAbsolutePath();
                           } catch (Exception e) {
                           }
                       }
                   }
               }
            }
            return filepath;
        }
    }

    private Bitmap getPreviewImage(String filepath) {
        // Fallback chain: a generated thumbnail first, then the music icon for files MediaStore
        // lists as audio, then a video frame, then a per-type icon.
        Bitmap bmp = Thumbnail.getPreviewImage(app, filepath);
        if (bmp == null) {
            if (isAudioFile(filepath)) bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_file_music);
            else if (isVideoFile(filepath)) {
                // Returns null for files that aren't decodable video, and those fall through to
                // the type icon.
                bmp = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                if (bmp == null) bmp = getFileBmp(filepath);
            }
            else bmp = getFileBmp(filepath);
        }
        return bmp;
    }

    private Bitmap getFileBmp(String filepath) {
        String ext = Media.getExtension(filepath);
        Bitmap bmp;
        if (FileType.isSheet(ext)) bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_preview_sheet);
        else if (FileType.isDoc(ext)) bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_preview_doc);
        else if (FileType.isPdf(ext)) {
            bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_preview_pdf);

        } else if (FileType.isApk(ext)) {
            // An APK shows the icon of the app inside it instead of a fixed drawable.
            bmp = app.getAppIconFromApk(filepath);
        }
        else if (FileType.isZip(ext)) bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_preview_zip);
        else bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_file_txt);
        return bmp;
    }

    private String getPreviewTitle(String filepath) {
        File file = new File(filepath);
        // Despite its name, this holds bytes until the division below.
        long length_in_mb = file.length();
        if (dbAdapter.compress) {
            String ext = Media.getExtension(filepath);
            // When compression is on, images count as 0 MB because they are not sent at their
            // current size.
            if (FileType.isPng(ext) || FileType.isJpg(ext)) length_in_mb = 0;
        }
        // Integer division truncates, so three files of 10.9 MB each add 10 + 10 + 10 = 30, which
        // is over the 25 MB limit, while a single 0.9 MB file adds 0.
        length_in_mb = length_in_mb/(1024*1024);
        size_mb = size_mb+length_in_mb;
        return file.getName();
    }

    /**
     * Repeats the calculation in getPreviewTitle, so a drop subtracts exactly the amount that file
     * added earlier.
     */
    private long getSizeInMb(String filepath) {
        String ext = Media.getExtension(filepath);
        if (dbAdapter.compress && (FileType.isPng(ext) || FileType.isJpg(ext))) return 0;
        return new File(filepath).length()/(1024*1024);
    }

    private boolean isAudioFile(String filepath) {
        boolean flag = false;
        try {
            String[] columns = new String[]{MediaStore.Audio.Media.DATA};
            // A file counts as audio only when MediaStore's external audio table has a row whose
            // DATA column equals this exact path, and any query failure gives false.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " = ?", new String[]{filepath}, null);
            if (cursor.getCount() == 0) {
                flag = false;
            } else {
                flag = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private boolean isVideoFile(String filepath) {
        String[] columns = new String[]{MediaStore.Video.Media.DATA};
        Cursor cur = null;
        boolean flag = false;
        // Same exact-path lookup against the external video table.
        cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DATA + " = ?", new String[]{filepath}, null);
        if (cur.getCount() == 0) {
            flag = false;
        } else {
            flag = true;
        }
        cur.close();
        return flag;
    }

    private void showTransparent() {
        view_transparent.setVisibility(View.VISIBLE);
        txtview_remove.setVisibility(View.VISIBLE);
    }

    private void hideTransparent() {
        view_transparent.setVisibility(View.INVISIBLE);
        txtview_remove.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == btn_cancel) {
            alistener.close();
        } else if (view == btn_send) {
            // Strictly greater, so a total of exactly 25 MB is sent without asking.
            if(size_mb > MAX_FILE_SIZE) {
                showConfirmation();
            } else {
                sendFile();
            }
        }
    }

    private void zoom(float x, float y) {
        // Animates from the current scale to the target over 300 ms, so 2.0 doubles the label and
        // 1.0 restores it.
        propertyAnimator = txtview_remove.animate();
        propertyAnimator.scaleX(x);
        propertyAnimator.scaleY(y);
        propertyAnimator.setDuration(300);
        propertyAnimator.start();
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                view_transparent.setBackgroundColor(color_enter);
                zoom(2.0f, 2.0f);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                view_transparent.setBackgroundColor(color_exit);
                zoom(1.0f, 1.0f);
                break;
            case DragEvent.ACTION_DROP:
                // The dragged page puts its index as text in the first clip item, and that index
                // points into both previews and filepaths.
                int position = Short.parseShort(dragEvent.getClipData().getItemAt(0).getText().toString());
                // Subtract before removing, while the entry at this index still names the dropped
                // file.
                size_mb = size_mb - getSizeInMb(previews.get(position).filepath);
                previews.remove(position);
                // Both lists are shortened together so their indexes stay aligned for the next
                // drop.
                filepaths.remove(position);
                pAdapter.notifyDataSetChanged();
                imageTabStrip.notifyDataSetChanged();
                // Setting the adapter again makes the pager rebuild its pages after the removal,
                // not only refresh its count.
                vpager.setAdapter(pAdapter);
                view_transparent.setBackgroundColor(color_exit);
                zoom(1.0f, 1.0f);
                // Hidden here directly, because no "HIDE transparent" broadcast comes after a
                // drop.
                hideTransparent();
                break;
            default:
                break;
        }
        // Returns true for every event, including drag start, so the label keeps getting enter,
        // exit and drop events.
        return true;
    }

    private void sendFile() {
        ArrayList<String> filenames = new ArrayList<String>();
        for(PreviewInfo info : previews) {
            // Uses the same extra key as the input arguments, but each entry is now a PreviewInfo
            // JSON string instead of a plain path.
            filenames.add(info.toJsonString());
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("privalia.outputmessenger.filepath", filenames);
        activity.setResult(Activity.RESULT_OK, intent);
        alistener.close();
    }

    private void showConfirmation() {
        MessageBox mBox = new MessageBox(activity);
        mBox.hideTitleView();
        // Only Ok sends, and Cancel has no action attached to it.
        mBox.setOkbutton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendFile();
            }
        });
        mBox.setCancelButton("Cancel", null);
        mBox.setMessage(MessageBox.messageboxString("File size exceeds 25MB. Do you want to send?"));
        mBox.show();
    }

    private void initNavigationbar() {
        navbar = new Navigationbar(activity);
        navbar.setId(ID_NAVBAR);

        short padding = (short) resources.getDimension(R.dimen.value_5);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        TextView txtview_title = navbar.getTitleView();
        txtview_title.setLayoutParams(params);
        // The title fills the whole navigation bar, with horizontal padding only.
        txtview_title.setPadding(padding, 0, padding, 0);
        parentlayout.addView(navbar);
    }


    private void initLabel() {
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Overlay below the navigation bar, kept invisible until a "Show transparent" broadcast
        // arrives.
        view_transparent = new View(activity);
        view_transparent.setLayoutParams(params);
        view_transparent.setBackgroundColor(color_exit);
        view_transparent.setVisibility(View.INVISIBLE);
        parentlayout.addView(view_transparent);


        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        txtview_remove = new TextView(activity);
        txtview_remove.setLayoutParams(params);
        txtview_remove.setText("Remove");
        txtview_remove.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
        txtview_remove.setTextColor(Color.RED);
        txtview_remove.setVisibility(View.INVISIBLE);
        // Only the Remove label listens for drops, so a page must be released over the label
        // itself to be removed.
        txtview_remove.setOnDragListener(this);
        short values = (short) resources.getDimension(R.dimen.value_15);
        txtview_remove.setPadding(values, values, values , values);
        parentlayout.addView(txtview_remove);
    }

    private void initButtons() {
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lyt_buttons = new LinearLayout(activity);
        lyt_buttons.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.preview_btncontainer_bg_color));
        lyt_buttons.setOrientation(LinearLayout.HORIZONTAL);
        lyt_buttons.setLayoutParams(params);
        lyt_buttons.setId(ID_BTNLYT);
        parentlayout.addView(lyt_buttons);

        // Width 0 with weight 1 splits the row evenly between the two buttons, which share this
        // local params, a different object from the field.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (short) resources.getDimension(R.dimen.signinbutton_height), 1);
        btn_cancel = new OMButton(activity);
        btn_cancel.setLayoutParams(params);
        btn_cancel.setText(resources.getString(R.string.cancel));
        btn_cancel.setOnClickListener(this);
        lyt_buttons.addView(btn_cancel);
        btn_send = new OMButton(activity);
        btn_send.setLayoutParams(params);
        btn_send.setText(resources.getString(R.string.send));
        btn_send.setOnClickListener(this);
        lyt_buttons.addView(btn_send);
    }

    private void initImageSlider(int visibility) {
        short height_tabs = (short) resources.getDimension(R.dimen.value_120);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height_tabs);
        // Fixed-height strip placed right above the buttons, with the pager filling the space
        // between it and the navigation bar.
        params.addRule(RelativeLayout.ABOVE, ID_BTNLYT);
        imageTabStrip = new SlidingTabStrip(activity);
        imageTabStrip.setLayoutParams(params);
        imageTabStrip.setId(ID_SLIDING_TABS);
        imageTabStrip.setTabPaddingLeftRight((short) resources.getDimension(R.dimen.value_10));
        imageTabStrip.setBackgroundColor(Color.BLACK);
        imageTabStrip.setIndicatorColorResource(R.color.colorAccent);
        imageTabStrip.setVisibility(visibility);
        imageTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(final int i) {
                Log.v("FragmentPreview", "Page Selected " + i + ", previous " + previousPage);
                // stop playback on the page that was left
                if(previousPage != -1 && previousPage != i) {
                    // The pager only keeps a few pages attached, so this scans its attached
                    // children for the one tagged with the previous position and stops only its
                    // player.
                    for(int idx = 0 ; idx < vpager.getChildCount(); idx++) {
                        View vv = vpager.getChildAt(idx);
                        PreviewAdapter.PreviewLayout playout = (PreviewAdapter.PreviewLayout) vv.getTag();
                        if(playout != null) {
                            if (playout.getPosition() == previousPage) {
                                playout.stopPlayer();
                                Log.v("FragmentPreview", "Stop Player");
                                break;
                            }
                        }
                    }
                }
                // Updated even when nothing was stopped, so the next swipe compares against the
                // page now showing.
                previousPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        parentlayout.addView(imageTabStrip);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_NAVBAR);
        params.addRule(RelativeLayout.ABOVE, ID_SLIDING_TABS);
        vpager = new ViewPager(activity);
        vpager.setId(ID_VIEWPAGER);
        vpager.setLayoutParams(params);
        parentlayout.addView(vpager);

        pAdapter = new PreviewAdapter(activity, previews);
        vpager.setAdapter(pAdapter);
        // Links the strip to the pager so tab taps and swipes stay in sync, and the page listener
        // above gets the page changes.
        imageTabStrip.setViewPager(vpager);
    }

}
