package callbacks;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the settings activity: a settings page asks it to show a sub page in the
 * given container, replacing or adding it, under a back-stack name.
 */
public interface ActivityListener2 {
    void showFragment(Fragment fragment, int containerViewId, boolean replace, boolean finishActivity, String addToBackStack);
}
