/*
 * Launches and hosts FragmentDriveFileViewer. The two open overloads identify a file either by
 * path, creator id and version key, or by jid and file key, and pass these as intent extras.
 * onCreate then adds the fragment once, under TAG_DRIVE_FILE_VIEWER, in a FrameLayout built in
 * code.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.privalia.srimaxutility.BaseActivity

class ActivityDriveFileViewer : BaseActivity() {

    companion object {
        internal fun open(activity: Activity, drivePath: String, createdBy: Int, versionKey: String) {
            val intent = Intent(activity, ActivityDriveFileViewer::class.java).apply {
                // These extra keys are plain strings that any reader must match exactly, and an
                // intent carries only the set from the overload that built it.
                putExtra("com.privalia.outputdrive.drivePath", drivePath)
                putExtra("com.privalia.outputdrive.driveCreatedBy", createdBy)
                putExtra("com.privalia.outputdrive.driveVersionKey", versionKey)
            }
            activity.startActivity(intent)
        }

        internal fun open(activity: Activity, driveJid: String, fileKey: String) {
            val intent = Intent(activity, ActivityDriveFileViewer::class.java).apply {
                putExtra("com.privalia.outputdrive.driveJid", driveJid)
                putExtra("com.privalia.outputdrive.driveFileKey", fileKey)
            }
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            id = R.id.util_id_2
        })

        val fm = supportFragmentManager
        // The tag check keeps the fragment that is restored after recreation from being joined by
        // a second copy.
        if (fm.findFragmentByTag("TAG_DRIVE_FILE_VIEWER") == null) {
            val fragment = FragmentDriveFileViewer()
            val ft = fm.beginTransaction()
            ft.add(R.id.util_id_2, fragment, "TAG_DRIVE_FILE_VIEWER")
            ft.commit()
        }
    }
}
