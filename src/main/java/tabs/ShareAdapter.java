package tabs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

/**
 * The two pages of the share screen, users and rooms. getItem gives the page's own fragment
 * each time (the one the pager shows, also after the screen was recreated), so the screen can
 * filter the page on show.
 */
public class ShareAdapter extends FragmentPagerAdapter {

    private final ShareFragment[] pages = {ShareFragment.newInstance(ShareFragment.USERS), ShareFragment.newInstance(ShareFragment.ROOMS)};
    private final String[] titles;

    public ShareAdapter(MyApplication app, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        titles = new String[]{app.getResources().getString(R.string.users), app.getResources().getString(R.string.rooms)};
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ShareFragment fragment = (ShareFragment) super.instantiateItem(container, position);
        pages[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
