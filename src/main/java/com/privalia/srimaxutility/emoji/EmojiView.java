/*
 * Inflates the emoji keyboard layout, which has a tab strip, a pager and a bottom bar with a back
 * key. It builds one EmojiGridView page per EmojiType value, in enum order, and gives each tab
 * that type's icon. Every grid reports taps through the callback from createEmojiGridView. That
 * callback forwards the emoji to the caller's listener, then for non-recent types saves it,
 * reloads the recent list and refreshes the first page. setEmojiListener must be called before the
 * first tap, or that forward throws NullPointerException.
 */
package com.privalia.srimaxutility.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privalia.srimaxutility.R;
import com.privalia.srimaxutility.UtilPreference;
import com.privalia.srimaxutility.emoji.model.EmojiType;

import java.util.ArrayList;
import java.util.List;

public class EmojiView {
    private Context myContext;

    private RelativeLayout rootLayout;
    private LinearLayout layoutBottomBar;
    private ImageView imgViewBackKey;
    private EmojiListener emojiListener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EmojiGridView emojiGridViewRecent;

    public EmojiView(Context context) {
        this.myContext = context;
        rootLayout = (RelativeLayout) LayoutInflater.from(myContext).inflate(R.layout.layout_util_emoji_view, null);

        tabLayout = rootLayout.findViewById(R.id.layout_util_emoji_view_tabLayout);
        tabLayout.setTabTextColors(Color.GRAY, ContextCompat.getColor(myContext, R.color.util_textReadableColor));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(myContext, R.color.colorUtilAccent));

        viewPager = rootLayout.findViewById(R.id.layout_util_emoji_view_viewPager);
        setupPagerTab();

        layoutBottomBar = rootLayout.findViewById(R.id.layout_util_emoji_view_bottomBar);
        imgViewBackKey = layoutBottomBar.findViewById(R.id.layout_util_emoji_view_imgView_backKey);
    }

    private void setupPagerTab(){
        // Recent history is loaded before any grid is built, so the recent grid's constructor
        // copies the saved list.
        loadRecentEmoji();
        List<Tab> tabList = new ArrayList<>();
        for(EmojiType e : EmojiType.values()){
            tabList.add(new Tab(e.getDefaultEmojiCon().emoji, createEmojiGridView(e)));
        }
        // The first enum constant's grid is kept as the one to refresh after a selection;
        // autoSelectTab also treats index 0 as the recent page.
        emojiGridViewRecent = tabList.get(0).eGridView;
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(tabList);
        viewPager.setAdapter(pagerAdapter);

        // setupWithViewPager creates one tab per adapter page, so the custom icons can only be
        // attached after this, and getTabAt(i) matches values()[i] by position.
        tabLayout.setupWithViewPager(viewPager);

        int icon = (int) myContext.getResources().getDimension(R.dimen.value_util_30);
        for(int i = 0; i < EmojiType.values().length; i++){
            ImageView img = new ImageView(myContext);
            img.setLayoutParams(new ViewGroup.LayoutParams(icon, icon));
            img.setImageResource(EmojiType.values()[i].getBitmapResourceId());
            // CENTER draws the icon unscaled inside the square view.
            img.setScaleType(ImageView.ScaleType.CENTER);
            tabLayout.getTabAt(i).setCustomView(img);
        }
    }

    public void autoSelectTab(){
        // With no recent emojis, the keyboard moves to the second tab instead of opening on an
        // empty page; false skips the scroll animation. This needs at least two EmojiType values.
        if(EmojiType.RecentEmoji.getEmojiCons().length == 0){
            tabLayout.selectTab(tabLayout.getTabAt(1));
            viewPager.setCurrentItem(1 , false);
        }
    }

    public View getEmojiView(){
        return rootLayout;
    }

    private EmojiGridView createEmojiGridView(EmojiType emojiType){
        return new EmojiGridView(myContext, emojiType, (emoji, eType) -> {
            emojiListener.selectedEmoji(emoji, eType);
            // Only picks from the other pages are saved; a tap on the recent page just reaches the
            // listener.
            if(eType != EmojiType.RecentEmoji) {
                UtilPreference preference = UtilPreference.getInstance();
                // Saving, then reloading, then refreshing must happen in this order, so the recent
                // grid re-reads the updated list.
                preference.saveRecentEmoji(emoji.emoji);
                loadRecentEmoji();
                emojiGridViewRecent.refresh();
            }
        });
    }

    public void setBackKeyListener(View.OnClickListener listener){
        imgViewBackKey.setOnClickListener(listener);
    }

    public void setEmojiListener(EmojiListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    private void loadRecentEmoji(){
        EmojiType.loadRecent();
    }

    private class Tab {
        private String title;
        private EmojiGridView eGridView;
        public Tab(String title, EmojiGridView eGridView) {
            this.title = title;
            this.eGridView = eGridView;
        }

        public String getTitle() {
            return title;
        }

        public View getView() {
            return eGridView.getView();
        }
    }

    public class TabPagerAdapter extends PagerAdapter {
        private List<Tab> tabs;

        public TabPagerAdapter(List<Tab> tabList) {
            tabs = tabList;
        }
        // This method will be invoked when a page is requested to create
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Pages are built once in setupPagerTab. This method only attaches the existing grid
            // view, and destroyItem detaches it, so grids survive paging away.
            View view = tabs.get(position).getView();

            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view==o;
        }

    }

    public interface EmojiListener{
        void selectedEmoji(Emojicon emoji, EmojiType emojiType);
    }
}
