/*
 * Supplies a fixed set of three pages to a fragment pager: recent chats at position 0, rooms at 2,
 * and at position 1 either the "my" page or the users page, chosen by the database adapter's
 * showMy flag. Titles come from string resources and follow the same position layout.
 * instantiateItem records the tag the fragment manager assigned each created fragment. Later
 * getItem calls for a recorded position look that fragment up by its tag instead of building a new
 * one.
 */
package adapters.viewpager;

import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import database.DataBaseAdapter;

import java.util.HashMap;
import java.util.Map;

import privalia.outputmessenger.Fragment_Chats;
import privalia.outputmessenger.Fragment_My;
import privalia.outputmessenger.Fragment_Rooms;
import privalia.outputmessenger.Fragment_Users;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class PageListAdapter extends MyFragmentPageAdapter {
    private MyApplication app;
    private FragmentManager fragmentManager;
    public PageListAdapter(MyApplication app, Resources resource, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.app = app;
        this.fragmentManager = fragmentManager;
        _fragmentsTags = new HashMap<>();
        this.resource = resource;
        this.dbAdapter = this.app.getDataBaseAdapter();
    }
    /**
     * Field initializers such as these nulls run right after the super call and before the
     * constructor body, so the constructor's assignments are kept.
     */
    private Map<Integer, String> _fragmentsTags = null;
    private FragmentTransaction mCurTransaction = null;
    private Resources resource = null;
    private DataBaseAdapter dbAdapter = null;

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public String getPageTitle(int position) {
        switch (position) {
            case 2: return resource.getString(R.string.rooms);
            case 1:
                // The flag is read on every call, and getItem checks the same flag, so the title
                // and the fragment class follow its current value.
                if (this.dbAdapter.showMy) return resource.getString(R.string.my);
                return resource.getString(R.string.users);
            case 0:
                return resource.getString(R.string.recent);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        if (_fragmentsTags.containsKey(position)) {
            // findFragmentByTag returns null if the manager no longer holds a fragment with that
            // tag.
            return fragmentManager.findFragmentByTag(_fragmentsTags.get(position));
        }
        switch (position) {
            case 2: return new Fragment_Rooms();
            case 1:
                if (this.dbAdapter.showMy) return new Fragment_My();
                else return new Fragment_Users();
            case 0: return new Fragment_Chats();
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A later instantiation of the same position overwrites the stored tag.
        _fragmentsTags.put(position, fragment.getTag());
        return fragment;
    }
}
