package doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The doodle canvas: the finger draws smooth strokes in the chosen colour and width; with the
 * eraser on, strokes rub out earlier ones (the picture underneath, a separate view, stays).
 * undo takes back the last stroke, clearCanvas all of them.
 */
public class FingerPaint extends View {

    private static final float TOUCH_TOLERANCE = 4;

    private static class Stroke {
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private Bitmap bitmap = null;
    private Canvas canvas = null;
    private Path path = null;
    private Paint paint = null;
    private float lastX, lastY;

    private int color = Color.BLACK;
    private int strokeWidth;
    private boolean erase = false;

    public FingerPaint(Context context) {
        super(context);
        strokeWidth = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void setPaintcolor(int color) {
        this.color = color;
    }

    public void setPaintStrokeWidth(int width) {
        strokeWidth = Math.max(1, width);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isErase() {
        return erase;
    }

    public void setErase(boolean erase) {
        this.erase = erase;
    }

    public void clearCanvas() {
        strokes.clear();
        redraw();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            redraw();
        }
    }

    private Paint newPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(strokeWidth);
        if (erase) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else p.setColor(color);
        return p;
    }

    private void redraw() {
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Stroke stroke : strokes) canvas.drawPath(stroke.path, stroke.paint);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        redraw();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // the stroke being drawn (the eraser shows only once applied)
        if (path != null && !erase) c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                paint = newPaint();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (path == null) return false;
                if (Math.abs(x - lastX) >= TOUCH_TOLERANCE || Math.abs(y - lastY) >= TOUCH_TOLERANCE) {
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    if (erase && canvas != null) canvas.drawPath(path, paint);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path == null) return false;
                path.lineTo(lastX, lastY);
                strokes.add(new Stroke(path, paint));
                if (canvas != null) canvas.drawPath(path, paint);
                path = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
