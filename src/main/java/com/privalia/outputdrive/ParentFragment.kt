/*
 * Base fragment that overlays a full-size transparent loading view on a root view; setRootView
 * must be called first, otherwise showing and dismissing do nothing.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privalia.srimaxutility.LoadingTransparentAlertView

open class ParentFragment: Fragment() {
    protected lateinit var myActivity: Activity
    private var loadingView: LoadingTransparentAlertView? = null
    private var rView: ViewGroup? = null

    internal fun setRootView(view: ViewGroup) {
        this.rView = view
    }

    /**
     * Each call creates a new overlay and replaces the stored reference, so dismiss removes only
     * the most recent one.
     */
    internal fun showLoadingTransparentView(context: Context) {
        this.loadingView = LoadingTransparentAlertView(context)
        rView?.addView(this.loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    internal fun dismissLoadingTransparentView() {
        rView?.removeView(this.loadingView)
    }
}
