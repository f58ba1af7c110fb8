package privalia.outputmessenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import appearance.WallPaperTheme;
import appearance.WallPaperThumb;

import com.privalia.srimaxutility.ActivityUtil;

import general.DeviceDimensionsHelper;
import general.OUMWallPaper;
import general.Result;

import java.util.ArrayList;

import panel.AutoGridLayoutManager;

/**
 * Grid of the built-in wallpapers of one theme. The subclass supplies the thumbnails and the full
 * pictures. Tapping a thumbnail fetches its picture, stores it as the wallpaper being previewed
 * and opens the preview; confirming there ends ActivityWallPaper as well.
 */
public abstract class FragmentWallPaper extends Fragment
{
    private Activity activity = null;
    private WallPaperTheme theme = null;
    private RecyclerView recyclerView = null;
    private ProgressBar progressBar = null;
    private final ArrayList<WallPaperThumb> thumbs = new ArrayList<>();
    private ThumbAdapter adapter = null;
    private boolean busy = false;

    /** The full picture of a thumbnail: on success the Bitmap is the result's additional data. */
    protected abstract Result getWallPaper(String fileName);

    /** The thumbnails: the result's additional data is the list of WallPaperThumb. */
    protected abstract Result getThumb();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        theme = WallPaperTheme.fromInt(activity.getIntent().getIntExtra(ActivityWallPaper.KEY_WALLPAPER_THEME, WallPaperTheme.Light.ordinal()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        FrameLayout layout = new FrameLayout(activity);
        int columnWidth = (int) getResources().getDimension(R.dimen.value_util_120);
        recyclerView = new RecyclerView(activity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new AutoGridLayoutManager(activity, columnWidth));
        adapter = new ThumbAdapter();
        recyclerView.setAdapter(adapter);
        layout.addView(recyclerView, -1, -1);

        progressBar = new ProgressBar(activity);
        layout.addView(progressBar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        new AsyncLoadThumbs().execute();
    }

    private void showProgress(boolean show)
    {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void thumbSelected(WallPaperThumb thumb)
    {
        // One picture at a time; taps while a picture loads are ignored.
        if(busy)
            return;
        busy = true;
        new AsyncLoadWallPaper().execute(thumb.id);
    }

    /** Thumbnails are fetched off the main thread; cached ones are shown even when the refresh failed. */
    private class AsyncLoadThumbs extends AsyncTask<Void, Void, Result>
    {
        @Override
        protected void onPreExecute()
        {
            showProgress(true);
        }

        @Override
        protected Result doInBackground(Void... voids)
        {
            return getThumb();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Result result)
        {
            if(!isAdded())
                return;
            showProgress(false);
            thumbs.clear();
            if(result.getAdditionalData() instanceof ArrayList)
                thumbs.addAll((ArrayList<WallPaperThumb>) result.getAdditionalData());
            adapter.notifyDataSetChanged();
            if(result.isError())
                ActivityUtil.showToastMessageAsCenter(activity, result.toString());
        }
    }

    /** Fetches the picture, stores it under the preview name and opens the preview. */
    private class AsyncLoadWallPaper extends AsyncTask<String, Void, Result>
    {
        private int deviceHeight;

        @Override
        protected void onPreExecute()
        {
            showProgress(true);
            deviceHeight = DeviceDimensionsHelper.getDisplayHeight(activity) + DeviceDimensionsHelper.getStatusBarHeight(activity);
        }

        @Override
        protected Result doInBackground(String... ids)
        {
            Result result = getWallPaper(ids[0]);
            if(result.isSuccess())
            {
                Object bitmap = result.getAdditionalData();
                if(!(bitmap instanceof Bitmap))
                    return new Result.Error(new Exception(activity.getResources().getString(R.string.something_happened_please_try_again)));
                try
                {
                    OUMWallPaper.getInstance().saveBitmap((Bitmap) bitmap, "oum_wallpaper_preview", deviceHeight);
                }
                catch(Exception e)
                {
                    return new Result.Error(e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result)
        {
            busy = false;
            if(!isAdded())
                return;
            showProgress(false);
            if(result.isSuccess())
                ActivityWallPaperPreview.start(activity, theme);
            else
                ActivityUtil.showToastMessageAsCenter(activity, result.toString());
        }
    }

    private class ThumbAdapter extends RecyclerView.Adapter<ThumbHolder>
    {
        @NonNull
        @Override
        public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            int size = (int) getResources().getDimension(R.dimen.value_util_150);
            int padding = (int) getResources().getDimension(R.dimen.value_util_5);
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(-1, size));
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new ThumbHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbHolder holder, int position)
        {
            holder.bind(thumbs.get(position));
        }

        @Override
        public int getItemCount()
        {
            return thumbs.size();
        }
    }

    private class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final ImageView imageView;
        private WallPaperThumb thumb = null;

        ThumbHolder(ImageView imageView)
        {
            super(imageView);
            this.imageView = imageView;
            imageView.setOnClickListener(this);
        }

        void bind(WallPaperThumb thumb)
        {
            this.thumb = thumb;
            imageView.setImageBitmap(thumb.bmpThumb);
        }

        @Override
        public void onClick(View v)
        {
            thumbSelected(thumb);
        }
    }
}
