/*
 * Text view that always measures as a square: normal text measurement runs first, then the larger
 * of the measured width and height is used for both sides.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EqualWidthHeightTextView extends AppCompatTextView {
    public EqualWidthHeightTextView(Context context) {
        super(context);
    }

    public EqualWidthHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqualWidthHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec ,heightMeasureSpec);
      int mesureHeight = getMeasuredHeight();
      int mesureWidth = getMeasuredWidth();
      // For example, a 120 by 48 measurement becomes 120 by 120.
      int texviewsize = Math.max(mesureHeight,mesureWidth);
      setMeasuredDimension(texviewsize,texviewsize);

    }
}
