/*
 * Shows a clickable list of labelled icons inside the base popup, with a width from a dimension
 * resource and a height that wraps its content. The constructor inflates a ListView as the
 * window's content and routes its clicks here. setItems installs a fresh adapter, and refreshlist
 * and hideIconView act on that adapter, so both need setItems to have run first. A click is handed
 * to one reusable runnable that, after a short delay, dismisses the window and then tells the
 * listener.
 */
package com.privalia.srimaxutility.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privalia.srimaxutility.R;

import java.util.LinkedHashMap;

public class PopupListView extends Popup implements AdapterView.OnItemClickListener {

    private ListView mRoot = null;
    private short rowheight;
    private PopupListAdapter adapter = null;
    private LayoutInflater inflater = null;

    /**
     * One shared instance, so a later click overwrites the position and item of a pending one.
     */
    private _Runnable runnable = new _Runnable();

    public PopupListView(Context context, PopupWindow.OnDismissListener listener) {
        super(context);
        inflater = LayoutInflater.from(context);
        mRoot = (ListView) inflater.inflate(R.layout.layout_util_listview, null);
        mRoot.setOnItemClickListener(this);
        // The caller's dismiss listener runs on every dismissal, including touches outside and the
        // one after a click.
        mWindow.setOnDismissListener(listener);
        mWindow.setContentView(mRoot);
        mWindow.setWidth((short) resources.getDimension(R.dimen.popupview_width));
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Read once here and passed to each adapter that setItems creates.
        rowheight = (short) resources.getDimension(R.dimen.popuplist_row_height);
    }

    public void setItems(LinkedHashMap<String, Integer> items) {
        // Each call replaces the adapter, so an earlier hideIconView setting is lost.
        adapter = new PopupListAdapter(context, items);
        adapter.setRowHeight(rowheight);
        mRoot.setAdapter(adapter);
    }

    public void refreshlist() {
        adapter.notifyDataSetChanged();
    }

    public void hideIconView() {
        adapter.hideIcon = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (popuplist_clicklistener != null) {
            // Position and item are only recorded when a listener exists, since run only reports
            // them then.
            runnable.position = (short) position;
            runnable.item = adapter.getItem(position);
        }
        // Removing and then reposting makes clicks within 200 ms collapse into one callback for
        // the latest click.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 200);
    }

    private class _Runnable implements Runnable {
        public short position;
        public String item;

        @Override
        public void run() {
            mWindow.dismiss();
            if (popuplist_clicklistener != null)
                popuplist_clicklistener.onPopupItemClick(PopupListView.this, position, item);
        }
    }
}
