package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list that asks its listener for more rows when the user scrolls to its end, showing a spinner
 * under the last row until onLoadMoreComplete is called.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener = null;
    private FrameLayout footer = null;
    private ProgressBar progressBar = null;
    private boolean loading = false;
    private boolean userScrolled = false;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        footer = new FrameLayout(context);
        progressBar = new ProgressBar(context);
        int size = (int) (context.getResources().getDisplayMetrics().density * 32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        int margin = size / 4;
        params.setMargins(margin, margin, margin, margin);
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.GONE);
        footer.addView(progressBar);
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /**
     * Ends the loading state, so the next scroll to the end asks again.
     */
    public void onLoadMoreComplete() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE)
            userScrolled = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener == null || loading || !userScrolled)
            return;
        // The footer counts as an item, so the end is reached when it comes into view.
        if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            userScrolled = false;
            progressBar.setVisibility(View.VISIBLE);
            onLoadMoreListener.onLoadMore();
        }
    }
}
