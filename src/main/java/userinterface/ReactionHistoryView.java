/*
 * Builds a tab layout and a ViewPager2 from the reaction bottom sheet layout with two fixed tabs,
 * "All" and the emoji of the first People entry, whose pages are empty views with a random
 * background color. The constructor inflates and wires everything at once, and getContentView
 * hands the root view to the caller to place.
 */
package userinterface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.privalia.srimaxutility.Util;

import emotion.People;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.List;

import privalia.outputmessenger.R;

@Deprecated
public class ReactionHistoryView {

    private Context myContext = null;
    private Fragment parentFragment = null;
    private View contentView = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;
    private MyPagerAdapter pagerAdapter = null;

    /**
     * parentFragment hosts the pager's fragments; the layout is inflated with no parent, so the
     * view gets layout params only once the caller adds it.
     */
    public ReactionHistoryView(Context myContext, Fragment parentFragment) {
        this.myContext = myContext;
        this.parentFragment = parentFragment;
        this.contentView = LayoutInflater.from(myContext).inflate(R.layout.layout_reaction_bottom_sheet, null);
        setup();
    }

    private void setup() {
        this.tabLayout = this.contentView.findViewById(R.id.layout_reaction_bottom_sheet_tabLayout);
        this.tabLayout.setTabTextColors(UserFormatUtils.COLOR_OFFLINE,
                ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.colorUtilAccent));
        this.tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(myContext, com.privalia.outputobo.R.color.colorUtilAccent));
        this.viewPager = this.contentView.findViewById(R.id.layout_reaction_bottom_sheet_viewPager);
        this.pagerAdapter = new MyPagerAdapter(this.parentFragment);
        // The fragments passed here only set the page count; the adapter's createFragment builds
        // new ones for display.
        this.pagerAdapter.addFragment(TabFragment.createFragment(), "All");
        this.pagerAdapter.addFragment(TabFragment.createFragment(), People.DATA[0].emoji);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The mediator creates one tab per page and names it from the adapter's title list.
        new TabLayoutMediator(this.tabLayout, this.viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        tab.setText(pagerAdapter.getTabTitle(position));
                    }
                }).attach();
    }

    public View getContentView() {
        return this.contentView;
    }


    public static class TabFragment extends Fragment {
        public TabFragment() {
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = new View(getActivity());
            // Each page is only an empty view filled with the color from Util.randomColorCode.
            view.setBackgroundColor(Util.randomColorCode());
            return view;
        }

        public static TabFragment createFragment() {
            return new TabFragment();
        }
    }

    /**
     * Returns a new page fragment for each position. Titles are kept in a parallel list at the
     * same index.
     */
    private class MyPagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public MyPagerAdapter(@NonNull Fragment parentFragment) {
            super(parentFragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return TabFragment.createFragment();
        }

        @Override
        public int getItemCount() {
            // The page count comes from the stored fragment list, even though createFragment does
            // not return those fragments.
            return mFragmentList.size();
        }

        public String getTabTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }
}
