/*
 * Stand-in for the html-textview library (org.sufficientlysecure.htmltextview), which no package
 * registry reachable here serves. Written from this app's caller (TicketMessageAdapter).
 */
package org.sufficientlysecure.htmltextview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the images of an HTML text over HTTP(S). Made for one HtmlTextView, it becomes that view's
 * image getter: getDrawable returns an empty placeholder at once, fetches the image in the
 * background and then re-lays out the text. Relative sources are resolved against baseUrl.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "HtmlHttpImageGetter");
        t.setDaemon(true);
        return t;
    });

    private final HtmlTextView container;
    private final String baseUrl;
    private final boolean matchParentWidth;
    private boolean compressImage = false;
    private int qualityImage = 50;

    public HtmlHttpImageGetter(HtmlTextView textView, String baseUrl, boolean matchParentWidth) {
        this.container = textView;
        this.baseUrl = baseUrl;
        this.matchParentWidth = matchParentWidth;
        textView.setImageGetter(this);
    }

    /** When enabled, each image is re-encoded as JPEG of the given quality (0-100) before it is shown. */
    public void enableCompressImage(boolean enable, int quality) {
        this.compressImage = enable;
        this.qualityImage = quality;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable placeholder = new UrlDrawable();
        LOADER.execute(() -> {
            Bitmap bitmap = fetch(source);
            if (bitmap != null) {
                container.post(() -> show(placeholder, bitmap));
            }
        });
        return placeholder;
    }

    private Bitmap fetch(String source) {
        HttpURLConnection conn = null;
        try {
            URL url = baseUrl != null ? new URL(new URL(baseUrl), source) : new URL(source);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            Bitmap bitmap;
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap != null && compressImage) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, qualityImage, out);
                byte[] bytes = out.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void show(UrlDrawable placeholder, Bitmap bitmap) {
        Resources res = container.getResources();
        float density = res.getDisplayMetrics().density;
        int width = Math.round(bitmap.getWidth() * density);
        int height = Math.round(bitmap.getHeight() * density);
        int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if (available > 0 && (matchParentWidth || width > available)) {
            height = Math.round(height * (available / (float) width));
            width = available;
        }
        BitmapDrawable d = new BitmapDrawable(res, bitmap);
        d.setBounds(0, 0, width, height);
        placeholder.drawable = d;
        placeholder.setBounds(0, 0, width, height);
        // Setting the same text again makes the layout take the new size of the image.
        container.setText(container.getText());
    }

    /** The drawable handed to Html at once; it draws the image once that has arrived. */
    private static final class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
