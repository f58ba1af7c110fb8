package circularprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * A round progress indicator. Determinate, it draws an arc for progress out of 100 (setProgress
 * moves there smoothly, setActualProgress jumps); indeterminate (also called indefinite, e.g. a
 * transfer still waiting) a short arc spins while the animation runs.
 */
public class CircularProgressView extends View {

    private static final float MAX = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int thickness;
    private boolean indeterminate = false;
    private float progress = 0f;
    private float spinAngle = 0f;
    private ValueAnimator spinAnimator = null;
    private ValueAnimator progressAnimator = null;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thickness = (int) (4 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(thickness);
        paint.setColor(0xff2196f3);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        paint.setStrokeWidth(thickness);
        updateBounds();
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) startAnimation();
        else if (spinAnimator != null) spinAnimator.cancel();
        invalidate();
    }

    /** Same as setIndeterminate: true while the amount of progress is not known. */
    public void setIndefinite(boolean indefinite) {
        setIndeterminate(indefinite);
    }

    /** Moves the arc to progress (0 to 100) over a short animation. */
    public void setProgress(int value) {
        if (progressAnimator != null) progressAnimator.cancel();
        progressAnimator = ValueAnimator.ofFloat(progress, Math.max(0, Math.min(MAX, value)));
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        progressAnimator.start();
    }

    /** Shows progress (0 to 100) at once. */
    public void setActualProgress(int value) {
        if (progressAnimator != null) progressAnimator.cancel();
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    /** Starts the spinning of the indeterminate arc. */
    public void startAnimation() {
        if (!indeterminate) {
            invalidate();
            return;
        }
        if (spinAnimator != null && spinAnimator.isRunning()) return;
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(1000);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(a -> {
            spinAngle = (float) a.getAnimatedValue();
            invalidate();
        });
        spinAnimator.start();
    }

    public void stopAnimation() {
        if (spinAnimator != null) spinAnimator.cancel();
        if (progressAnimator != null) progressAnimator.cancel();
        spinAnimator = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    private void updateBounds() {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + thickness / 2f, top + thickness / 2f, left + size - thickness / 2f, top + size - thickness / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indeterminate) canvas.drawArc(bounds, spinAngle - 90, 90, false, paint);
        else canvas.drawArc(bounds, -90, 360 * progress / MAX, false, paint);
    }
}
