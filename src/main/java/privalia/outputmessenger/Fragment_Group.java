/*
 * Abstract base for group screens, holding the group record, its name, the root view and the host
 * activity. setMyGroup hands the group's custom name to the subclass's setGroupName, and
 * showLoadingView lays a full-size loading overlay over rootView.
 */
package privalia.outputmessenger;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.privalia.srimaxutility.LoadingTransparentAlertView;

import database.messengermodel.MyGroup;

public abstract class Fragment_Group extends Fragment
{
    protected String group_name = "";
    protected ViewGroup rootView = null;
    protected Activity activity = null;

    protected MyGroup myGroup = null;

    protected void setRootView(ViewGroup v)
    {
        rootView = v;
    }

    protected void showLoadingView()
    {
        LoadingTransparentAlertView loadingTransparentAlertView = new LoadingTransparentAlertView(activity);
        // rootView must already be set through setRootView; -1, -1 makes the overlay fill it.
        rootView.addView(loadingTransparentAlertView,-1,-1);
    }

    protected void setMyGroup(MyGroup myGroup) {
        this.myGroup = myGroup;
        setGroupName(myGroup.customgroupname);
    }

    protected MyGroup getMyGroup()
    {
        return myGroup;
    }

    abstract String getGroupName();
    abstract void setGroupName(String name);
}
