package privalia.bottomnavigationbar;

import android.content.Context;

/**
 * One tab of the bottom bar: its title and its icon (a drawable resource).
 */
public class AHBottomNavigationItem {

    private final String title;
    private final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public String getTitle(Context context) {
        return title;
    }

    int getDrawableRes() {
        return drawableRes;
    }
}
