/*
 * A ListView with an inflated header holding a hidden progress bar. It calls
 * `OnRefreshListener.onRefresh` when scrolling settles idle or starts a fling while the top row is
 * visible, unless a refresh is already marked as running. The caller brackets its work with
 * `onRefreshStart`, which shows the spinner and blocks further triggers, and `onRefreshComplete`,
 * which hides it and re-enables them. Scroll state also updates the static
 * `FileTransfer.isTouching` flag. A refresh listener must be set before the user scrolls to the
 * top, because `onRefresh` is called without a null check.
 */
package userinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

import privalia.outputmessenger.R;

public class PullRefreshlistview  extends ListView implements AbsListView.OnScrollListener{
    private static final short NONE = 0;
    /**
     * Only these two states are used: NONE lets scrolling trigger a refresh, and REFRESHING blocks
     * it.
     */
    private static final short REFRESHING = 4;
    private RelativeLayout headerView = null;
    private ProgressBar progressbar = null;
    private int mCurrentScrollState = 0;
    private OnRefreshListener mRefreshListener = null;
    private short mRefreshState;

    public PullRefreshlistview(Context context) {
        super(context);
        init(context);
    }

    public PullRefreshlistview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshlistview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
        progressbar = (ProgressBar) headerView
                .findViewById(R.id.pull_to_refresh_progress);

        addHeaderView(headerView);
        // The view registers itself as its own scroll listener so `onScrollStateChanged` sees
        // every state change.
        super.setOnScrollListener(this);
        // The spinner stays hidden until `onRefreshStart`.
        progressbar.setVisibility(View.GONE);
        mRefreshState = NONE;
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void onRefreshComplete() {
        progressbar.setVisibility(View.GONE);
        mRefreshState = NONE;
    }

    public void onRefreshStart() {
        mRefreshState = REFRESHING;
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // States 0 and 1 are SCROLL_STATE_IDLE and SCROLL_STATE_TOUCH_SCROLL; a fling leaves
        // `isTouching` unchanged.
        if(scrollState==0)
        {
            // this condition indicate rel layout is not in touch
            FileTransfer.isTouching=false;
        }
        else if(scrollState==1)
        {
            // this condition indicate rel layout is in touch
            FileTransfer.isTouching=true;
        }

        this.mCurrentScrollState = scrollState;
        // Firing on both idle and fling means one scroll that ends at the top can trigger twice,
        // unless `onRefreshStart` is called in the first callback.
        if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                && mRefreshState != REFRESHING) {
            // Header views come before list items, so position 0 is the header itself being
            // visible.
            if (getFirstVisiblePosition() == 0) {
                mRefreshListener.onRefresh();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (getFirstVisiblePosition() == 0) {
                switch (mRefreshState) {
                    case REFRESHING:
                        break;
                    case NONE:
                        break;
                }
            }
        }
        // Touch handling is passed through unchanged to ListView.
        return super.onTouchEvent(ev);
    }

    /**
     * Implemented by the owner to load more content when the top is reached.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }
}
