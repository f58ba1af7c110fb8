package privalia.bottomnavigationbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.util.ArrayList;
import java.util.List;

import privalia.bottomnavigationbar.notification.AHNotification;

/**
 * The bottom tab bar of the main screen: equal-width tabs, each an icon over a title with an
 * optional badge. A tap asks the listener first; the tab becomes the current one only when the
 * listener returns true (a tab that opens a popup returns false and the selection stays).
 */
public class AHBottomNavigation extends LinearLayout {

    /** Whether titles show on every tab or only on the current one. */
    public enum TitleState {
        SHOW_WHEN_ACTIVE,
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private final ArrayList<View> tabViews = new ArrayList<>();
    private final ArrayList<AHNotification> notifications = new ArrayList<>();
    private OnTabSelectedListener listener = null;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private int currentItem = 0;
    private int accentColor = 0xff3f51b5;
    private int inactiveColor = 0xff747474;
    private boolean behaviorTranslationEnabled = false;
    private final float density;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        setMinimumHeight((int) (56 * density));
    }

    public void setTitleState(TitleState state) {
        titleState = state;
        refreshTabs();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refreshTabs();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refreshTabs();
    }

    /** In a CoordinatorLayout the bar slides away while the content scrolls down. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
        applyBehavior();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyBehavior();
    }

    private void applyBehavior() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).setBehavior(
                    behaviorTranslationEnabled ? new HideBottomViewOnScrollBehavior<View>() : null);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void addItems(List<AHBottomNavigationItem> newItems) {
        for (AHBottomNavigationItem item : newItems) {
            items.add(item);
            notifications.add(new AHNotification());
            View tab = createTab(item);
            tabViews.add(tab);
            addView(tab);
        }
        refreshTabs();
    }

    public void removeAllItems() {
        items.clear();
        notifications.clear();
        tabViews.clear();
        removeAllViews();
        currentItem = 0;
    }

    public void removeItemAtIndex(int index) {
        if (index < 0 || index >= items.size()) return;
        items.remove(index);
        notifications.remove(index);
        removeView(tabViews.remove(index));
        if (index < currentItem) currentItem--;
        if (currentItem >= items.size()) currentItem = Math.max(0, items.size() - 1);
        refreshTabs();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    public int getItemsCount() {
        return items.size();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects a tab as a tap would, so the listener switches the content. */
    public void setCurrentItem(int position) {
        selectTab(position);
    }

    public View getViewAtPosition(int position) {
        return position >= 0 && position < tabViews.size() ? tabViews.get(position) : null;
    }

    public void setNotification(AHNotification notification, int position) {
        if (position < 0 || position >= items.size()) return;
        notifications.set(position, notification == null ? new AHNotification() : notification);
        refreshTabs();
    }

    private void selectTab(int position) {
        if (position < 0 || position >= items.size()) return;
        boolean wasSelected = position == currentItem;
        if (listener == null || listener.onTabSelected(position, wasSelected)) {
            currentItem = position;
            refreshTabs();
        }
    }

    private View createTab(AHBottomNavigationItem item) {
        Context context = getContext();
        FrameLayout tab = new FrameLayout(context);
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tab.setOnClickListener(v -> selectTab(tabViews.indexOf(v)));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER);
        int pad = (int) (6 * density);
        column.setPadding(0, pad, 0, pad);

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.getDrawableRes());
        column.addView(icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));

        TextView title = new TextView(context);
        title.setText(item.getTitle(context));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(title);
        tab.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (10 * density));
        badge.setMinHeight((int) (10 * density));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.topMargin = (int) (4 * density);
        badgeParams.leftMargin = (int) (14 * density);
        tab.addView(badge, badgeParams);

        tab.setTag(new View[]{icon, title, badge});
        return tab;
    }

    private void refreshTabs() {
        for (int i = 0; i < tabViews.size(); i++) {
            View[] parts = (View[]) tabViews.get(i).getTag();
            ImageView icon = (ImageView) parts[0];
            TextView title = (TextView) parts[1];
            TextView badge = (TextView) parts[2];
            boolean active = i == currentItem;
            int color = active ? accentColor : inactiveColor;

            icon.setImageTintList(ColorStateList.valueOf(color));
            title.setTextColor(color);
            title.setVisibility(titleState == TitleState.ALWAYS_SHOW || active ? VISIBLE : GONE);

            AHNotification notification = notifications.get(i);
            if (notification.isEmpty()) {
                badge.setVisibility(GONE);
            } else {
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setCornerRadius(8 * density);
                background.setColor(notification.getBackgroundColor());
                badge.setBackground(background);
                badge.setTextColor(notification.getTextColor());
                badge.setText(notification.getText().trim());
                badge.setVisibility(VISIBLE);
            }
        }
    }
}
