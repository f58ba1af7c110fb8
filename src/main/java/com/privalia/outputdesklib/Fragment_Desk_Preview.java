/*
 * Shows the files whose paths arrive in the fragment arguments as a swipeable preview with Cancel
 * and Send buttons, and returns the path list to the host activity as its result. onCreateView
 * builds the toolbar, a hidden button bar and a centred spinner in one RelativeLayout.
 * onActivityCreated reads the arguments and starts AsyncFileTask, which builds one OUMFile with a
 * bitmap per path. Its onPostExecute hides the spinner, shows the buttons and only then creates
 * the pager, adapter and tab strip, so those fields stay null until loading ends. filepaths and
 * oumFiles are kept index-aligned, and removeItem drops the same index from both.
 */
package com.privalia.outputdesklib;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.privalia.outputdesklib.adapter.DeskPreviewAdapter;
import preview.SlidingTabStrip;
import com.privalia.outputdesklib.util.DeskBitmapUtil;
import com.privalia.srimaxutility.OUMFile;

public class Fragment_Desk_Preview extends Fragment
    implements View.OnClickListener, DeskPreviewAdapter.PreviewListener
{
    /**
     * Resource ids assigned to the generated views so that RelativeLayout rules such as BELOW and
     * ABOVE can refer to the toolbar, button bar and tab strip.
     */
    private final int ID_TOOLBAR = R.id.util_id_2;
    private final int ID_BTNLYT  = R.id.util_id_3;
    private final int ID_SLIDING_TABS = R.id.util_id_4;
    private final int ID_VIEWPAGER  = R.id.util_id_5;

    private android.app.Activity activity = null;
    private android.content.res.Resources resources = null;

    private android.widget.RelativeLayout parentLayout = null;
    /**
     * Shared scratch field that each init method reassigns before using it for the next view.
     */
    private android.widget.RelativeLayout.LayoutParams params = null;

    /**
     * Index i of filepaths and index i of oumFiles describe the same file, because the task adds
     * entries in list order; removeItem relies on this.
     */
    private java.util.ArrayList<String> filepaths = null;
    private java.util.ArrayList<com.privalia.srimaxutility.OUMFile> oumFiles = null;
    private DeskBitmapUtil bitmapUtil = null;

    private androidx.appcompat.widget.Toolbar toolbar = null;

    private android.widget.LinearLayout lyt_buttons = null;
    private android.widget.Button btn_send = null;
    private android.widget.Button btn_cancel = null;

    private SlidingTabStrip imageTabStrip = null;
    private androidx.viewpager.widget.ViewPager vpager = null;
    private com.privalia.outputdesklib.adapter.DeskPreviewAdapter adapter = null;

    private android.widget.ProgressBar progressBar = null;

    @Override
    public void removeItem(int position) {
        oumFiles.remove(position);
        filepaths.remove(position);
        adapter.notifyDataSetChanged();
        imageTabStrip.notifyDataSetChanged();
        vpager.setAdapter(adapter);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views built later use this activity as their Context, so onCreateView needs onCreate to
        // have run first.
        activity = getActivity();
        resources = activity.getResources();
        bitmapUtil = DeskBitmapUtil.getInstance();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        parentLayout = new android.widget.RelativeLayout(activity);
        // Inflated against the container without attaching it, then added to parentLayout by hand;
        // onActivityCreated replaces this title.
        toolbar = (androidx.appcompat.widget.Toolbar)inflater.inflate(R.layout.layout_toolbar,container,false);
        toolbar.setTitle("Preview");
        toolbar.setId(ID_TOOLBAR);
        parentLayout.addView(toolbar);

        // The button bar must exist before initImageSlider runs, because the tab strip is placed
        // ABOVE ID_BTNLYT.
        initButtons();

        initCircularProgressbar();

        return parentLayout;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The file list is read under the same key that onClick uses to put the list into the
        // result intent.
        final android.os.Bundle bundle = getArguments();
        toolbar.setTitle(resources.getString(R.string.desk_send_to));
        toolbar.setSubtitle(bundle.getString("com.privalia.outputlib.ticketCcode"));
        filepaths = bundle.getStringArrayList("com.privalia.outputdesklib.files");

        // Bitmap work runs in the background; the views that depend on it are created in
        // onPostExecute.
        new AsyncFileTask().execute();
    }

    @Override
    public void onClick(android.view.View v) {
        // Cancel ends the activity with RESULT_CANCELED and no data. Send returns RESULT_OK with
        // the current filepaths, which already omits any items removed through removeItem.
        if(btn_cancel == v) {
            activity.setResult(android.app.Activity.RESULT_CANCELED);
            activity.finish();
        }
        else if(btn_send == v) {
            android.content.Intent intent = new android.content.Intent();
            intent.putStringArrayListExtra("com.privalia.outputdesklib.files",filepaths);
            activity.setResult(android.app.Activity.RESULT_OK,intent);
            activity.finish();
        }
    }

    private void initButtons() {
        // The bar is aligned to the parent bottom and starts GONE, so no buttons show while
        // loading.
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
        lyt_buttons = new android.widget.LinearLayout(activity);
        lyt_buttons.setBackgroundColor(android.graphics.Color.WHITE);
        lyt_buttons.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        lyt_buttons.setLayoutParams(params);
        lyt_buttons.setId(ID_BTNLYT);
        lyt_buttons.setVisibility(android.view.View.GONE);
        parentLayout.addView(lyt_buttons);

        // Both buttons share these params: width 0 with weight 1 gives each half the bar, and the
        // height comes from a dimension resource.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
            0,
            (short)resources.getDimension(R.dimen.value_util_50),
            1f
        );

        btn_cancel = new android.widget.Button(activity);
        btn_cancel.setLayoutParams(params);
        btn_cancel.setText(resources.getString(R.string.desk_cancel));
        btn_cancel.setOnClickListener(this);
        lyt_buttons.addView(btn_cancel);

        btn_send = new android.widget.Button(activity);
        btn_send.setLayoutParams(params);
        btn_send.setText(resources.getString(R.string.desk_send));
        btn_send.setOnClickListener(this);
        lyt_buttons.addView(btn_send);
    }

    private void initImageSlider(int visibility) {
        // Fixed strip height, cast from pixels to short.
        short height = (short)resources.getDimension(R.dimen.value_util_120);

        // The tab strip sits directly above the button bar. The pager below fills the space
        // between the toolbar and the strip.
        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,height);
        params.addRule(android.widget.RelativeLayout.ABOVE,ID_BTNLYT);

        imageTabStrip = new SlidingTabStrip(activity);
        imageTabStrip.setLayoutParams(params);
        imageTabStrip.setId(ID_SLIDING_TABS);
        imageTabStrip.setTabPaddingLeftRight((short)resources.getDimension(R.dimen.value_util_10));
        imageTabStrip.setBackgroundColor(android.graphics.Color.BLACK);
        imageTabStrip.setIndicatorColorResource(R.color.colorUtilAccent);
        imageTabStrip.setVisibility(visibility);
        parentLayout.addView(imageTabStrip);

        params = new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(android.widget.RelativeLayout.BELOW,ID_TOOLBAR);
        params.addRule(android.widget.RelativeLayout.ABOVE,ID_SLIDING_TABS);

        vpager = new androidx.viewpager.widget.ViewPager(activity);
        vpager.setId(ID_VIEWPAGER);
        vpager.setLayoutParams(params);
        parentLayout.addView(vpager);

        // The adapter receives the same oumFiles list, and this fragment as its listener, so
        // removals go through removeItem.
        adapter = new com.privalia.outputdesklib.adapter.DeskPreviewAdapter(activity,oumFiles,this);
        vpager.setAdapter(adapter);
        // Bound after the pager has its adapter, so the strip can build one tab per page.
        imageTabStrip.setViewPager(vpager);
    }

    private void initCircularProgressbar() {
        // The spinner is centred in the whole layout and stays visible until onPostExecute hides
        // it.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(params);

        parentLayout.addView(progressBar);
    }

    //------------------------------------------------------------------------------------
    // AsyncTask
    //-----------------------------------------------------------------------------------
    private class AsyncFileTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Builds a fresh list in filepaths order. Each entry gets a rendered preview of at
            // most w by h, or a fallback bitmap. The generic icon is decoded once and reused for
            // every file that matches no known type.
            oumFiles = new java.util.ArrayList<>();
            com.privalia.srimaxutility.OUMFile oumFile = null;
            android.graphics.Bitmap bmp = null;
            int w = (int)resources.getDimension(R.dimen.value_util_320);
            int h = (int)resources.getDimension(R.dimen.value_util_220);
            android.graphics.Bitmap icon = android.graphics.BitmapFactory.decodeResource(resources,
                    R.drawable.icon_desk_file);
            for(String filepath : filepaths) {
                oumFile = new OUMFile(filepath);

                // fall back to a type icon when no preview can be rendered
                bmp = com.privalia.srimaxutility.Util.getPreviewImage(w,h,filepath);
                if(bmp == null) {
                    // Checked in order doc, pdf, sheet, zip, then the generic icon. For example, a
                    // file with no preview whose ext passes isPdf gets bitmapUtil.bitmap_pdf.
                    if(com.privalia.srimaxutility.AttachmentType.isDoc(oumFile.ext))
                        bmp = bitmapUtil.bitmap_doc;
                    else if(com.privalia.srimaxutility.AttachmentType.isPdf(oumFile.ext))
                        bmp = bitmapUtil.bitmap_pdf;
                    else if(com.privalia.srimaxutility.AttachmentType.isSheet(oumFile.ext))
                        bmp = bitmapUtil.bitmap_sheet;
                    else if(com.privalia.srimaxutility.AttachmentType.isZip(oumFile.ext))
                        bmp = bitmapUtil.bitmap_zip;
                    else
                        bmp = icon;
                }

                oumFile.bmp = bmp;
                oumFiles.add(oumFile);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(android.view.View.GONE);
            lyt_buttons.setVisibility(android.view.View.VISIBLE);

            // A single file needs no tabs, so the strip is created but hidden. With two or more
            // files it is shown; the pager is created in both cases.
            if(oumFiles.size() == 1)
                initImageSlider(android.view.View.GONE);
            else
                initImageSlider(android.view.View.VISIBLE);
        }
    }
}
