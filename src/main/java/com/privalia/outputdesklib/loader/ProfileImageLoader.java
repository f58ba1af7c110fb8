package com.privalia.outputdesklib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.privalia.srimaxutility.BitmapUtil;
import com.privalia.srimaxutility.Util;

/**
 * Loads operator photos as round avatars. Until a photo is there, or when there is none, the
 * view shows the first letter of the name on a colour chosen by the name.
 */
public class ProfileImageLoader extends ImageLoader {
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};
    private static ProfileImageLoader instance;
    private final Map<ImageView, String> shownUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public static void initialize(Context context, String folderName) {
        instance = new ProfileImageLoader(context, folderName);
    }

    public static ProfileImageLoader getProfileImageLoaderInstance() {
        return instance;
    }

    private ProfileImageLoader(Context context, String folderName) {
        super(context, folderName, 100);
    }

    /**
     * Photos are cached by file name, so one operator's photo is fetched once.
     */
    public void DisplayImage(String url, final ImageView imageView, final short size, String filename, String name) {
        imageView.setImageBitmap(letterAvatar(size, name));
        if (filename == null || filename.isEmpty()) {
            shownUrls.remove(imageView);
            return;
        }
        final String requested = url;
        shownUrls.put(imageView, requested);
        load(url, imageView, new Result() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (bitmap != null && requested.equals(shownUrls.get(imageView)))
                    imageView.setImageBitmap(BitmapUtil.getCroppedBitmap(bitmap));
            }
        });
    }

    @Override
    protected String fileName(String url) {
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        return name.isEmpty() ? String.valueOf(url.hashCode()) : name;
    }

    private static Bitmap letterAvatar(short size, String name) {
        String letter = (name == null || name.trim().isEmpty()) ? "?" : name.trim().substring(0, 1).toUpperCase();
        int color = COLORS[Math.abs(letter.hashCode()) % COLORS.length];
        return BitmapUtil.getCroppedBitmap(Util.createImage(Math.max(size, 1), Math.max(size, 1), color, letter));
    }
}
