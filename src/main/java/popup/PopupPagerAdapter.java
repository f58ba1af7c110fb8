package popup;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pages of the new-message popup: one ready-made view per message, added and removed while the
 * popup shows. getAllViews is the live list.
 */
public class PopupPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<>();

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Puts the view at this page index; call notifyDataSetChanged after. Returns the index. */
    public int addView(View view, int position) {
        views.add(position, view);
        return position;
    }

    /** Removes the view's page; returns its former index (-1 if it is not a page). */
    public int removeView(ViewPager pager, View view) {
        int position = views.indexOf(view);
        return position == -1 ? -1 : removeView(pager, position);
    }

    /** Removes the page at this index, rebuilding the pager's pages; returns the index. */
    public int removeView(ViewPager pager, int position) {
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    public ArrayList<View> getAllViews() {
        return views;
    }
}
