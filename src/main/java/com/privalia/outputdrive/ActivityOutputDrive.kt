/*
 * Hosts FragmentOutputDrive full-screen in a FrameLayout built in code and passes the back key to
 * it. openPicker starts it for a result, with the picker flag, display name and drive name as
 * extras. onCreate keeps the fragment as a FragmentCallback so that onKeyDown can ask it first.
 */
package com.privalia.outputdrive

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.privalia.outputdrive.callbacks.FragmentCallback
import com.privalia.srimaxutility.BaseActivity

class ActivityOutputDrive : BaseActivity() {

    companion object {
        /**
         * context must be an activity: it is cast to AppCompatActivity to call
         * startActivityForResult, and any other context throws.
         */
        fun openPicker(context: Context, displayName: String, requestCode: Int, driveName: String){
            val intent = Intent(context, ActivityOutputDrive::class.java)
            intent.putExtra("com.privalia.outputdrive.drivePicker", true)
            intent.putExtra("com.privalia.outputdrive.displayName", displayName)
            intent.putExtra("com.privalia.outputdrive.driveName", driveName)
            (context as AppCompatActivity).startActivityForResult(intent, requestCode)
        }

    }

    private lateinit var fragmentCallback: FragmentCallback
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frameLayout = FrameLayout(this)
        // The container needs an id so that the fragment transaction can target it.
        frameLayout.id = R.id.util_id_2
        setContentView(frameLayout)
        val fm = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment under its tag,
        // so a new one is added only on first creation.
        var fragment = fm.findFragmentByTag("TAG_DRIVE")
        if (fragment == null){
            fragment = FragmentOutputDrive()

            val ft = fm.beginTransaction()
            ft.add(R.id.util_id_2, fragment, "TAG_DRIVE")
            ft.commit()
        }
        fragmentCallback = fragment as FragmentOutputDrive
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The fragment returns true to let the activity handle back as usual; on false, super
            // is skipped, so the default back handling does not run.
            if (fragmentCallback.fragmentKeyDown(keyCode, event)){
                return super.onKeyDown(keyCode, event)
            }else return false
        }
        return super.onKeyDown(keyCode, event)
    }

}
