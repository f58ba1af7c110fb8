package preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * The pages of the file preview: each file's preview picture with its name on top and a
 * caption box at the bottom (kept in PreviewInfo.fileDescription). A video or audio file gets a
 * play button that plays it in place. Each page's root carries its PreviewLayout as tag.
 * The list is shared with the preview screen, which removes files from it.
 */
public class PreviewAdapter extends PagerAdapter implements SlidingTabStrip.ThumbnailProvider {

    private final Activity activity;
    private final ArrayList<PreviewInfo> previews;

    public PreviewAdapter(Activity activity, ArrayList<PreviewInfo> previews) {
        this.activity = activity;
        this.previews = previews;
    }

    @Override
    public int getCount() {
        return previews.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return previews.get(position).title;
    }

    @Override
    public Bitmap getThumbnail(int position) {
        return previews.get(position).bmb;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are rebuilt after a file is removed
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PreviewLayout layout = new PreviewLayout(previews.get(position), position);
        container.addView(layout.root);
        return layout.root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View root = (View) object;
        ((PreviewLayout) root.getTag()).stopPlayer();
        container.removeView(root);
    }

    /** One page: picture, name, caption and, for media, the player. */
    public class PreviewLayout {
        private final int position;
        private final FrameLayout root;
        private final ImageView image;
        private final ImageView play;
        private VideoView video = null;
        private MediaPlayer audio = null;

        PreviewLayout(final PreviewInfo info, int position) {
            this.position = position;
            float density = activity.getResources().getDisplayMetrics().density;
            int pad = (int) (10 * density);

            root = new FrameLayout(activity);
            root.setTag(this);

            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(info.bmb);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView title = new TextView(activity);
            title.setTextColor(Color.WHITE);
            title.setPadding(pad, pad, pad, pad);
            title.setText(info.title);
            root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

            EditText caption = new EditText(activity);
            caption.setHint("Add a caption...");
            caption.setTextColor(Color.WHITE);
            caption.setHintTextColor(Color.LTGRAY);
            caption.setBackgroundColor(0x80000000);
            caption.setPadding(pad, pad, pad, pad);
            caption.setText(info.fileDescription);
            caption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    info.fileDescription = s.toString();
                }
            });
            root.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            String type = info.filepath == null ? null : URLConnection.guessContentTypeFromName(info.filepath);
            final boolean isVideo = type != null && type.startsWith("video/");
            final boolean isAudio = type != null && type.startsWith("audio/");
            play = new ImageView(activity);
            play.setImageResource(android.R.drawable.ic_media_play);
            play.setVisibility(isVideo || isAudio ? View.VISIBLE : View.GONE);
            play.setOnClickListener(v -> startPlayer(info, isVideo));
            int size = (int) (64 * density);
            root.addView(play, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }

        public int getPosition() {
            return position;
        }

        private void startPlayer(PreviewInfo info, boolean isVideo) {
            play.setVisibility(View.GONE);
            Uri uri = Uri.fromFile(new File(info.filepath));
            if (isVideo) {
                video = new VideoView(activity);
                root.addView(video, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                image.setVisibility(View.INVISIBLE);
                video.setVideoURI(uri);
                video.setOnCompletionListener(mp -> stopPlayer());
                video.start();
            } else {
                audio = MediaPlayer.create(activity, uri);
                if (audio == null) {
                    play.setVisibility(View.VISIBLE);
                    return;
                }
                audio.setOnCompletionListener(mp -> stopPlayer());
                audio.start();
            }
        }

        /** Stops a playing video or audio and shows the play button again. */
        public void stopPlayer() {
            if (video != null) {
                video.stopPlayback();
                root.removeView(video);
                video = null;
                image.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
            }
            if (audio != null) {
                audio.release();
                audio = null;
                play.setVisibility(View.VISIBLE);
            }
        }
    }
}
