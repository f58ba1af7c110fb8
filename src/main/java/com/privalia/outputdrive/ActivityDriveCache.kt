/*
 * Launches and hosts FragmentDriveCache: open starts this activity with no extras, and onCreate
 * places the fragment in a FrameLayout built in code under the tag TAG_DRIVE_CACHE.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.privalia.srimaxutility.BaseActivity

class ActivityDriveCache : BaseActivity() {

    companion object {
        internal fun open(activity: Activity) {
            activity.startActivity(Intent(activity, ActivityDriveCache::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            id = R.id.util_id_2
        })

        val fm = supportFragmentManager
        // When the activity is recreated, the fragment manager has already restored the tagged
        // fragment, so it is added only on the first creation.
        if (fm.findFragmentByTag("TAG_DRIVE_CACHE") == null) {
            val fragment = FragmentDriveCache()
            val ft = fm.beginTransaction()
            ft.add(R.id.util_id_2, fragment, "TAG_DRIVE_CACHE")
            ft.commit()
        }
    }
}
