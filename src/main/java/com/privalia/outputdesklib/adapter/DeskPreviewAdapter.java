package com.privalia.outputdesklib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.privalia.srimaxutility.OUMFile;

import java.util.ArrayList;

import preview.SlidingTabStrip;

/**
 * Pages of the files about to be sent in a chat: the preview bitmap with the file name, and a
 * mark that takes the file out. The thumbnail strip shows the same bitmaps.
 */
public class DeskPreviewAdapter extends PagerAdapter implements SlidingTabStrip.ThumbnailProvider {

    /**
     * Told which file the user took out.
     */
    public interface PreviewListener {
        void removeItem(int position);
    }

    private final Activity activity;
    private final ArrayList<OUMFile> files;
    private final PreviewListener listener;

    /**
     * The list is shared; the listener removes from it.
     */
    public DeskPreviewAdapter(Activity activity, ArrayList<OUMFile> files, PreviewListener listener) {
        this.activity = activity;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return files.get(position).filename;
    }

    @Override
    public Bitmap getThumbnail(int position) {
        return files.get(position).bmp;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after a removal.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        OUMFile file = files.get(position);
        FrameLayout page = new FrameLayout(activity);
        page.setBackgroundColor(Color.BLACK);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(file.bmp);
        page.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = (int) (activity.getResources().getDisplayMetrics().density * 8);
        TextView name = new TextView(activity);
        name.setText(file.filename + "  " + file.sizeStringFormat());
        name.setTextColor(Color.WHITE);
        name.setPadding(padding, padding, padding, padding);
        page.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

        TextView removeMark = new TextView(activity);
        removeMark.setText("\u2715");
        removeMark.setTextColor(Color.WHITE);
        removeMark.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        removeMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.removeItem(position);
            }
        });
        page.addView(removeMark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
