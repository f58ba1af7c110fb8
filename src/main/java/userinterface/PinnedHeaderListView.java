package userinterface;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A message list that keeps the date of the topmost visible row pinned at its top. The adapter
 * (PinnedHeaderAdapter) tells which rows start a date section and fills the header for such a
 * row; when the next section reaches the top it pushes the pinned header up and out.
 * needToStop is raised while a row is being swiped sideways, and the list then does not scroll.
 */
public class PinnedHeaderListView extends ListView {

    /** The list's adapter, telling where a date section starts (state 1) and filling the header. */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    public boolean needToStop = false;

    private View headerView = null;
    private boolean headerVisible = false;
    private int headerOffset = 0;
    private int headerPosition = -1;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        requestLayout();
    }

    /** Sets the header text directly ("" empties it, e.g. when another chat is loaded). */
    public void setHeaderText(String text) {
        if (headerView instanceof TextView) ((TextView) headerView).setText(text);
        headerPosition = -1;
        headerVisible = text != null && !text.isEmpty();
        invalidate();
    }

    /**
     * Pins the header of the section the row at this list position belongs to (positions count
     * the list's header rows, as getFirstVisiblePosition does).
     */
    public void configureHeaderView(int position) {
        PinnedHeaderAdapter adapter = pinnedAdapter();
        if (headerView == null || adapter == null) return;
        int pos = position - getHeaderViewsCount();
        int section = -1;
        for (int p = pos; p >= 0; p--) {
            if (adapter.getPinnedHeaderState(p) == 1) {
                section = p;
                break;
            }
        }
        if (section < 0) {
            headerVisible = false;
            invalidate();
            return;
        }
        if (section != headerPosition) {
            adapter.configurePinnedHeader(headerView, section, 255);
            headerPosition = section;
            measureHeader();
        }
        // the next section's first row pushes the header up as it reaches the top
        headerOffset = 0;
        View top = getChildAt(0);
        if (top != null && adapter.getPinnedHeaderState(pos + 1) == 1) {
            int bottom = top.getBottom();
            int height = headerView.getMeasuredHeight();
            if (bottom < height) headerOffset = bottom - height;
        }
        headerVisible = true;
        invalidate();
    }

    private PinnedHeaderAdapter pinnedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter)
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    private void measureHeader() {
        if (headerView == null || getWidth() == 0) return;
        int height = headerView.getLayoutParams() != null && headerView.getLayoutParams().height > 0
                ? MeasureSpec.makeMeasureSpec(headerView.getLayoutParams().height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), height);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        measureHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            int save = canvas.save();
            canvas.translate(0, headerOffset);
            canvas.clipRect(0, 0, getWidth(), headerView.getMeasuredHeight());
            drawChild(canvas, headerView, getDrawingTime());
            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (needToStop) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (needToStop && ev.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
        return super.onTouchEvent(ev);
    }
}
