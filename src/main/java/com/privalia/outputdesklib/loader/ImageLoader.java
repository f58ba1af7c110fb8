package com.privalia.outputdesklib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads attachment images by URL off the main thread, keeping them in memory and in a cache
 * folder. A view shows only the image last asked for it.
 */
public class ImageLoader {
    private static final int THUMB_SIZE = 150;
    private static ImageLoader thumbInstance;

    private final LruCache<String, Bitmap> memoryCache;
    private final FileCache fileCache;
    private final int requiredSize;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Map<Object, String> views = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Makes the loader of thumbnails.
     */
    public static void initialize(Context context) {
        thumbInstance = new ImageLoader(context, "Desk_Thumbs", THUMB_SIZE);
    }

    public static ImageLoader getImageLoaderThumbInstance() {
        return thumbInstance;
    }

    /**
     * requiredSize 0 decodes images at full size.
     */
    protected ImageLoader(Context context, String folderName, int requiredSize) {
        this.fileCache = new FileCache(context, folderName);
        this.requiredSize = requiredSize;
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        views.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(null);
        load(url, imageView, new Result() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Loads on a worker thread and hands the bitmap (null on failure) to result on the main
     * thread, unless the view has been given another URL meanwhile.
     */
    protected void load(final String url, final Object view, final Result result) {
        views.put(view, url);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(views.get(view)))
                            result.loaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * From memory, else from the cache folder, else downloaded. Blocks while downloading; null
     * when the image cannot be had.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            return bitmap;
        File file = fileCache.getFile(fileName(url));
        if (!file.exists()) {
            File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            if (!download(url, temp) || !temp.renameTo(file)) {
                temp.delete();
                return null;
            }
        }
        bitmap = requiredSize > 0 ? Util.decodeFile(file, requiredSize) : Util.decodeFile(file);
        if (bitmap != null)
            memoryCache.put(url, bitmap);
        else
            file.delete();
        return bitmap;
    }

    protected String fileName(String url) {
        return String.valueOf(url.hashCode());
    }

    protected static boolean download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            file.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    protected interface Result {
        void loaded(Bitmap bitmap);
    }
}
