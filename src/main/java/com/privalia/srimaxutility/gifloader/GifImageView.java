package com.privalia.srimaxutility.gifloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows an animated GIF from a file. From Android 9 the platform decoder builds an animated
 * drawable; before that the frames are drawn from a Movie, scaled to fit the view and centred.
 */
public class GifImageView extends AppCompatImageView {

    private Movie movie = null;
    private long movieStart = 0;
    private boolean playing = false;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFile(File file) {
        playing = false;
        movie = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)));
            } else {
                movie = Movie.decodeFile(file.getAbsolutePath());
                setImageDrawable(null);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (IOException e) {
            Log.e("GifImageView", "cannot decode " + file, e);
        }
        invalidate();
    }

    public void play() {
        playing = true;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        int duration = movie.duration();
        movie.setTime(playing && duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing)
            postInvalidateOnAnimation();
    }
}
