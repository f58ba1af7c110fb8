/*
 * Shows ticket search results, switching between a loading view and a frame holding the result
 * list and a centered message. setSearch stores the query and resets paging. requestSearch then
 * asks OutputDeskHandler for a page, and the caller reports back through updateResult, which shows
 * the list and reloads stored results from DatabaseAdapter. Scrolling to the end asks for the next
 * page until a page reports no results. Tapping a row opens the ticket detail through the hosting
 * context, which must implement ActivityCallback.
 */
package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privalia.outputdesklib.Activity_TicketDetail;
import com.privalia.outputdesklib.OutputDeskHandler;
import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.adapter.TicketListAdapter;
import com.privalia.outputdesklib.adapter.TicketListAdapter.TicketViewHolder;
import com.privalia.outputdesklib.callback.ActivityCallback;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.gui.LoadMoreListView.OnLoadMoreListener;
import com.privalia.outputdesklib.views.LoadingView;
import com.privalia.srimaxutility.Util;

public class SecondaryView implements OnItemClickListener, OnLoadMoreListener {

	private Context myContext = null;
	private ActivityCallback activityCallback = null;

	private ViewSwitcher viewSwitcher = null;

	private LoadingView loadingView = null;

	private FrameLayout frameLayout = null;
	private TextView txtview_noresult = null;
	private LoadMoreListView loadMoreListView = null;
	private TicketListAdapter ticketListAdapter = null;

	private String search = null;
	/**
	 * Page to request next: 0 means a fresh search and -1 means no more pages.
	 */
	private int pageno = 0;

	private Handler handler = null;
	private Bitmap bmp_search = null;

	public SecondaryView(Context context) {
		myContext = context;
		// Throws ClassCastException unless the context implements ActivityCallback.
		activityCallback = (ActivityCallback) context;

		handler = new Handler();
		bmp_search = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_desk_search_img);

		viewSwitcher = new ViewSwitcher(context);
		frameLayout = new FrameLayout(context);

		// Initiating listView
		loadMoreListView = new LoadMoreListView(context);
		loadMoreListView.setOnItemClickListener(this);
		loadMoreListView.setOnLoadMoreListener(this);
		ticketListAdapter = new TicketListAdapter(context);
		loadMoreListView.setAdapter(ticketListAdapter);
		frameLayout.addView(loadMoreListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Error Text View
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		txtview_noresult = new TextView(context);
		txtview_noresult.setLayoutParams(params);
		txtview_noresult.setTextColor(Color.GRAY);
		// Until a search finds nothing, the message view shows only the search icon.
		setSearchImage();
		frameLayout.addView(txtview_noresult);

		// Adding FrameLayout [ListView & Error TextView]
		viewSwitcher.addView(frameLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Loading Layout
		loadingView = new LoadingView(context);
		// The loading view is the switcher's second child, so showNext flips between exactly these
		// two views.
		viewSwitcher.addView(loadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}

	private void setSearchImage() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append("        ");
		// The image replaces the first six of the eight spaces.
		sb.setSpan(new ImageSpan(myContext, bmp_search), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtview_noresult.setText(sb);
	}

	public View getLayout() {
		return viewSwitcher;
	}

	public void deleteOldSearch() {
		Util.postRunnable(new Runnable() {
			@Override
			public void run() {
				DatabaseAdapter.getInstance().deleteSearchTicket();
			}
		}, 0);
	}

	public void updateResult(boolean resultfound) {
		showListView();
		// pageno -1 makes later onLoadMore calls stop requesting pages, and the icon is replaced
		// by the failure text.
		if (resultfound == false) {
			pageno = -1;
			txtview_noresult.setText("'" + search + "' No Result Found");
		}
		// Ends the list's load-more state for both outcomes.
		completed();
	}

	private void completed() {
		loadMoreListView.onLoadMoreComplete();
	}

	public void showLoadingView() {
		if (viewSwitcher.getCurrentView() != loadingView)
			viewSwitcher.showNext();
	}

	private void showListView() {
		if (viewSwitcher.getCurrentView() != frameLayout)
			viewSwitcher.showNext();

		// The refresh is posted so it runs after the view switch.
		loadMoreListView.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void setSearch(String searchTxt) {
		search = searchTxt;
		pageno = 0;
	}

	public void requestSearch() {
		// A fresh search clears stored results and refreshes at once, so old tickets disappear
		// before new ones arrive.
		if (pageno == 0) {
			DatabaseAdapter.getInstance().deleteSearchTicket();
			refresh();
		}
		Util.postRunnable(new Runnable() {
			@Override
			public void run() {
				// search and pageno are read when the runnable runs, not when it is posted.
				OutputDeskHandler.getInstance().searchTicket(search, pageno);
			}
		}, 0);
	}

	public void refresh() {
		Cursor cursor = DatabaseAdapter.getInstance().getSearchedTicket();
		ticketListAdapter.changeCursor(cursor);
		// With no rows, the message is shown in place of the list.
		if (cursor.getCount() == 0) {
			txtview_noresult.setVisibility(View.VISIBLE);
			loadMoreListView.setVisibility(View.GONE);
		} else {
			txtview_noresult.setVisibility(View.GONE);
			loadMoreListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on each row's tag being the TicketViewHolder that TicketListAdapter sets.
		TicketViewHolder viewHolder = (TicketViewHolder) view.getTag();

		// Opening Detail
		Intent intent = new Intent(myContext, Activity_TicketDetail.class);
		intent.putExtra("com.privalia.outputdesklib.ticketid", viewHolder.ticket.ticket_id);
		activityCallback.deskOpen(intent);
	}

	@Override
	public void onLoadMore() {
		if (pageno != -1) {
			// For example, pageno 0 becomes 1, and requestSearch skips clearing and asks for page
			// 1.
			pageno++;
			requestSearch();
		} else {
			// With no more pages, the loading indicator is closed after 1000 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					completed();
				}
			}, 1000);
		}
	}
}
