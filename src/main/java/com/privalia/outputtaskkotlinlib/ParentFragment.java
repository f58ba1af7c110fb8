package com.privalia.outputtaskkotlinlib;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.privalia.srimaxutility.ActivityUtil;
import com.privalia.srimaxutility.LoadingTransparentAlertView;

/**
 * Base of the task module's editors: keeps the hosting activity, lays a full-size loading view
 * over a root view, and closes the editor.
 *
 * Java on purpose: the Kotlin editors use both the property form (myActivity, rootView = ...)
 * and the accessor form (getMyActivity(), setRootView(...)).
 */
public class ParentFragment extends Fragment {

    protected Activity myActivity;
    private ViewGroup rootView;
    private LoadingTransparentAlertView loadingView;

    /**
     * The hosting activity is known from here on; editors may still set another one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            myActivity = (Activity) context;
        }
    }

    public Activity getMyActivity() {
        return myActivity;
    }

    public void setMyActivity(Activity activity) {
        this.myActivity = activity;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * The view the loading overlay is added to. Without one, nothing is shown.
     */
    public void setRootView(ViewGroup rootView) {
        this.rootView = rootView;
    }

    /**
     * Each call replaces the stored overlay, so a dismiss removes only the latest one.
     */
    public void showLoadingTransparentView(Context context) {
        loadingView = new LoadingTransparentAlertView(context);
        if (rootView != null) {
            rootView.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void dismissLoadingTransparentView() {
        if (rootView != null && loadingView != null) {
            rootView.removeView(loadingView);
        }
        loadingView = null;
    }

    /**
     * The editor is done (saved or deleted): the hosting activity ends with RESULT_OK.
     */
    public void close() {
        ActivityUtil.hideKeyboard(myActivity);
        myActivity.setResult(Activity.RESULT_OK);
        myActivity.finish();
    }

    /**
     * The editor cannot go on (for example its task could not be loaded): the hosting activity
     * ends without a result.
     */
    public void forceClose() {
        myActivity.setResult(Activity.RESULT_CANCELED);
        myActivity.finish();
    }
}
