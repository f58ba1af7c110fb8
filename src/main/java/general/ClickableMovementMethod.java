/*
 * Lets a TextView react to taps on ClickableSpan text. On touch down it records the time and
 * selects the span under the finger; on touch up it calls that span's onClick if the press lasted
 * no more than 250 ms. Touches that land outside any span clear the selection and are not
 * consumed.
 */
package general;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ClickableMovementMethod extends BaseMovementMethod {
    /**
     * Shared instance created lazily by getInstance; the public constructors can still make
     * separate instances.
     */
    private static ClickableMovementMethod sInstance;
    private View view = null;
    /**
     * Time of the last touch down, read on the next touch up to measure how long the press lasted.
     */
    private long time;

    public ClickableMovementMethod() {
    }

    public static ClickableMovementMethod getInstance() {
        if (ClickableMovementMethod.sInstance == null) {
            ClickableMovementMethod.sInstance = new ClickableMovementMethod();
        }
        return ClickableMovementMethod.sInstance;
    }

    public ClickableMovementMethod(View view) {
        this.view = view;
    }

    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        final int action = event.getActionMasked();
        // Action 1 is ACTION_UP and 0 is ACTION_DOWN. Moves and cancels skip this block and return
        // false.
        if (action == 1 || action == 0) {
            if (action == 0) {
                time = System.currentTimeMillis();
            }
            final int touchX = (int) event.getX();
            final int touchY = (int) event.getY();
            // Subtracting the padding and adding the scroll offset puts x and y in the layout's
            // coordinates, which getLineForVertical and getOffsetForHorizontal expect.
            final int innerX = touchX - widget.getTotalPaddingLeft();
            final int innerY = touchY - widget.getTotalPaddingTop();
            final int x = innerX + widget.getScrollX();
            final int y = innerY + widget.getScrollY();
            final Layout layout = widget.getLayout();
            final int lineForVertical = layout.getLineForVertical(y);
            final int offsetForHorizontal = layout.getOffsetForHorizontal(lineForVertical, (float) x);
            // Only the first span at that character offset is used.
            final ClickableSpan[] links = buffer.getSpans(offsetForHorizontal, offsetForHorizontal, ClickableSpan.class);
            if (links.length != 0) {
                if (action == 1) {
                    // a press held longer than 250 ms is not treated as a click
                    long dur = System.currentTimeMillis() - time;
                    if (dur > 250) {
                        return false;
                    }
                    links[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
            Selection.removeSelection(buffer);
        }
        return false;
    }

    public void initialize(final TextView textView, final Spannable spannable) {
        Selection.removeSelection(spannable);
    }

    public boolean canSelectArbitrarily() {
        return false;
    }
}
