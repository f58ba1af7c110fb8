package privalia.outputmessenger;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Base of the Messenger tab pages (recent chats, users, my groups, rooms) and of the mail list.
 * A page loads its list in refresh() and filters it in refresh(String). Fragment_list tells the
 * page shown when its search panel opens or closes; while a search name is set, the page's
 * receivers refresh with the filter instead of the full list. Pulling the list down reloads it.
 */
public abstract class FragmentPage extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    protected MyApplication app = null;

    /**
     * The pull-to-refresh container around the page's list. Each page creates it in onCreateView
     * and sets this page as its listener.
     */
    protected SwipeRefreshLayout lst_swipeView = null;

    private boolean searchEnabled = false;
    private String searchName = "";

    /** Reloads the whole list. */
    protected abstract void refresh();

    /** Reloads the list filtered by the given text. */
    protected abstract void refresh(String text);

    /** Unregisters the receivers the page registered in onCreateView. */
    protected abstract void unregisterreceiver();

    public void setSearchEnabled(boolean enable)
    {
        searchEnabled = enable;
    }

    public boolean isSearchEnable()
    {
        return searchEnabled;
    }

    /**
     * Sets the filter and applies it to the list when the page's view exists. The pager may hand
     * out a page it has not attached yet; such a page loads with the current name once shown.
     */
    public void setSearchName(String name)
    {
        searchName = name == null ? "" : name;
        if(isAdded() && getView() != null)
        {
            if(searchName.isEmpty())
                refresh();
            else
                refresh(searchName);
        }
    }

    public String getSearchName()
    {
        return searchName;
    }

    /** Colours the pull-to-refresh spinner with the app's theme colours. */
    protected void swipeColorTheme()
    {
        if(lst_swipeView != null)
            lst_swipeView.setColorSchemeResources(R.color.util_button_color, R.color.colorUtilAccent);
    }

    /** A pull reloads the list (with the search filter when one is set) and stops the spinner. */
    @Override
    public void onRefresh()
    {
        if(searchEnabled && !searchName.isEmpty())
            refresh(searchName);
        else
            refresh();
        if(lst_swipeView != null)
            lst_swipeView.setRefreshing(false);
    }
}
