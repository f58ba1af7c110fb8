package adapters.viewpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.privalia.srimaxutility.MyFragmentPagerAdapter;

/**
 * The messenger's fragment pager (the list screen's Recent / Users or My / Rooms pages). Pages
 * are kept in the fragment manager as with MyFragmentPagerAdapter; in addition, a page whose
 * fragment class has changed since it was stored (position 1 is either "My" or "Users") is
 * dropped so that the new fragment takes its place.
 */
public abstract class MyFragmentPageAdapter extends MyFragmentPagerAdapter {

    private final FragmentManager fragmentManager;

    public MyFragmentPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment stored = fragmentManager.findFragmentByTag(name);
        if (stored != null) {
            Fragment wanted = getItem(position);
            if (wanted != null && wanted.getClass() != stored.getClass())
                fragmentManager.beginTransaction().remove(stored).commitNowAllowingStateLoss();
        }
        return super.instantiateItem(container, position);
    }
}
