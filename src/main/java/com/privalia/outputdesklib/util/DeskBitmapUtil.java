package com.privalia.outputdesklib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.privalia.outputdesklib.R;

/**
 * Bitmaps shared by the desk lists, decoded once: file type icons and the seen/unseen eye.
 */
public class DeskBitmapUtil {
    private static DeskBitmapUtil instance;

    public Bitmap bitmap_doc;
    public Bitmap bitmap_pdf;
    public Bitmap bitmap_sheet;
    public Bitmap bitmap_zip;
    public Bitmap bitmap_file;
    public Bitmap bitmap_eye_seen;
    public Bitmap bitmap_eye_unseen;

    public static void initialize(Context context) {
        instance = new DeskBitmapUtil(context.getResources());
    }

    public static DeskBitmapUtil getInstance() {
        return instance;
    }

    private DeskBitmapUtil(Resources resources) {
        bitmap_doc = BitmapFactory.decodeResource(resources, R.drawable.icon_preview_doc);
        bitmap_pdf = BitmapFactory.decodeResource(resources, R.drawable.icon_preview_pdf);
        bitmap_sheet = BitmapFactory.decodeResource(resources, R.drawable.icon_preview_sheet);
        bitmap_zip = BitmapFactory.decodeResource(resources, R.drawable.icon_preview_zip);
        bitmap_file = BitmapFactory.decodeResource(resources, R.drawable.icon_desk_file);
        int size = (int) (resources.getDisplayMetrics().density * 18);
        bitmap_eye_seen = drawEye(size, Color.parseColor("#1E6FB8"));
        bitmap_eye_unseen = drawEye(size, Color.parseColor("#9E9E9E"));
    }

    /**
     * An eye: an outlined almond shape with a filled pupil.
     */
    private static Bitmap drawEye(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 10f);
        float inset = size / 10f;
        canvas.drawOval(new RectF(inset, size * 0.25f, size - inset, size * 0.75f), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size / 2f, size / 2f, size / 6f, paint);
        return bitmap;
    }
}
