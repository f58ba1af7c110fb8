/*
 * Hosts FragmentOutputDrive in a FrameLayout built in code, adding it once under the tag
 * TAG_DRIVE.
 */
package com.privalia.outputdrive

import android.os.Bundle
import android.widget.FrameLayout

import com.privalia.srimaxutility.BaseActivity

class ActivityDrive : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            id = R.id.util_id_2
        })

        val fm = supportFragmentManager
        // On recreation the restored fragment already carries this tag, so skipping the add avoids
        // a duplicate.
        if (fm.findFragmentByTag("TAG_DRIVE") == null) {
            val fragment = FragmentOutputDrive()
            val ft = fm.beginTransaction()
            ft.add(R.id.util_id_2, fragment, "TAG_DRIVE")
            ft.commit()
        }
    }
}
