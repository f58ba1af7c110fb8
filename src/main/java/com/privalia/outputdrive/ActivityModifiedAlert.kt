/*
 * Shows a dialog-style screen that offers to upload a changed local file back to the drive. It
 * moves through four panels: the upload prompt, a progress bar, an override prompt and a result.
 * onCreate binds the views and keeps one alert per local path through the shared alerting set.
 * onPostCreate then loads the DriveFileLocal for that path, which the buttons and upload rely on.
 * Pressing Upload fades the prompt out and the progress panel in, and only when that animation
 * ends does upload register this activity as the file's callback and start the transfer; the
 * callback methods wrap their panel changes in runOnUiThread.
 */
package com.privalia.outputdrive

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privalia.outputdrive.callbacks.DriveFileStatusCallback
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.MyAnimationAdapter

class ActivityModifiedAlert : AppCompatActivity(), DriveFileStatusCallback {


    companion object{
        /** The local files whose alert is open: a save's MODIFY events can come apart, each with its own file time. */
        private val alerting = HashSet<String?>()

        /**
         * Starts the alert for a path from any context. FLAG_ACTIVITY_NEW_TASK is set because a
         * non-activity context, such as a service, cannot start an activity without it.
         */
        fun open(context: Context, localFilePath: String){
            val intent = Intent()
            intent.setClassName(context.packageName, ActivityModifiedAlert::class.java.name)
            intent.putExtra("com.privalia.outputdrive.localFilePath", localFilePath)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }


    private lateinit var txtViewName:           TextView
    private lateinit var txtViewInfo:           TextView
    private lateinit var btnUpload:             Button
    private lateinit var btnCancel:             Button
    private lateinit var viewUpload:            RelativeLayout
    private lateinit var viewOverride:          RelativeLayout
    private lateinit var txtViewWarning:        TextView
    private lateinit var btnOverride:           Button
    private lateinit var btnOverrideCancel:     Button
    private lateinit var viewProgress:          RelativeLayout
    private lateinit var progressBar:           ProgressBar
    private lateinit var txtviewPercentage:     TextView
    private lateinit var viewResult:            RelativeLayout
    private lateinit var txtViewResult:         TextView
    private lateinit var btnOk:                 Button

    /**
     * Loaded in onPostCreate; the override buttons and upload read it, so touching it earlier
     * would throw as an uninitialised lateinit.
     */
    private lateinit var driveFileLocal: DriveFileLocal

    private val txtWarningMsg = "File has changed. Upload this file back to Server?"
    private val txtFileUploadedSuccessfully = "File uploaded successfully."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touches outside the dialog-style window do not dismiss it, so the user has to pick one
        // of the buttons.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.layout_drive_modfied_alert)

        txtViewName = findViewById(R.id.layout_drive_modified_alert_txtview_name)

        viewUpload = findViewById(R.id.layout_drive_modified_alert_view_upload)
        txtViewInfo = findViewById(R.id.layout_drive_modified_alert_txtview_info)
        txtViewInfo.text = txtWarningMsg
        btnCancel = findViewById(R.id.layout_drive_modified_alert_btn_cancel)
        btnCancel.setOnClickListener { finish() }
        btnUpload = findViewById(R.id.layout_drive_modified_alert_btn_upload)
        // This only starts the panel change; the transfer itself begins in upload once the
        // progress panel has faded in.
        btnUpload.setOnClickListener { showProgress() }

        viewProgress = findViewById(R.id.layout_drive_modified_alert_view_progress)
        progressBar = findViewById(R.id.layout_drive_modified_alert_pbar)
        txtviewPercentage = findViewById(R.id.layout_drive_modified_alert_txtview_percentage)

        viewResult = findViewById(R.id.layout_drive_modified_alert_view_result)
        txtViewResult = findViewById(R.id.layout_drive_modified_alert_txtview_result)
        btnOk = findViewById(R.id.layout_drive_modified_alert_btn_ok)
        btnOk.setOnClickListener {
            finish()
        }


        viewOverride = findViewById(R.id.layout_drive_modified_alert_view_override)
        txtViewWarning = viewOverride.findViewById(R.id.layout_drive_modified_alert_txtview_override)
        btnOverride = viewOverride.findViewById(R.id.layout_drive_modified_alert_btn_override)
        // The override choice is stored on the file before the progress panel returns;
        // showProgressFromOverride passes no upload flag, so upload is not called again from this
        // path.
        btnOverride.setOnClickListener {
            driveFileLocal.setOverrideFileInDrive(true)
            showProgressFromOverride()
        }
        btnOverrideCancel = viewOverride.findViewById(R.id.layout_drive_modified_alert_btn_override_cancel)
        btnOverrideCancel.setOnClickListener {
            driveFileLocal.setOverrideFileInDrive(false)
            finish()
        }
        // one alert a file: the one open already stands for this change too
        owner = alerting.add(intent.getStringExtra("com.privalia.outputdrive.localFilePath"))
        // add returns false when the path is already in the set, so this instance is a duplicate
        // and closes itself; owner stays false, so onDestroy leaves the first alert's entry alone.
        if (!owner) finish()
    }

    /**
     * True only for the instance whose add succeeded; it alone removes the path when destroyed.
     */
    private var owner = false

    override fun onDestroy() {
        super.onDestroy()
        // Freeing the path lets a later change of the same file open a new alert.
        if (owner) alerting.remove(intent.getStringExtra("com.privalia.outputdrive.localFilePath"))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The path extra is required here: !! throws if it is missing.
        val localFilePath = intent.getStringExtra("com.privalia.outputdrive.localFilePath")!!
        driveFileLocal = DatabaseAdapter.getInstance().getDriveFileLocal(localFilePath)
        fillData()
    }

    private fun fillData(){
        txtViewName.text = driveFileLocal.fileName
    }

    /**
     * Takes a percentage and shows it with a percent sign, e.g. 42 gives "42%".
     */
    override fun updateProgress(progress: Int) {
        runOnUiThread {
            progressBar.progress = progress
            txtviewPercentage.text = "$progress%"
        }
    }

    /**
     * Both outcomes fade the progress panel out and set the result text at once, so the text is in
     * place before the result panel fades in.
     */
    override fun successfullyCompleted() {
        runOnUiThread {
            showResult()
            txtViewResult.text = txtFileUploadedSuccessfully
        }
    }

    override fun failedToComplete(msg: String) {
        runOnUiThread {
            showResult()
            txtViewResult.text = msg
        }
    }

    /**
     * Moves from the progress panel to the override prompt, where the user chooses whether to
     * overwrite the file in the drive.
     */
    override fun showOverrideAlert(msg: String) {
        runOnUiThread {
            showOverride()
        }
    }

    /**
     * The override panel fades in only after the 500 ms fade-out ends, so the two panels never
     * show at the same time; INVISIBLE keeps the progress panel's space in the layout.
     */
    private fun showOverride(){
        ActivityUtil.showViewAnimation(viewProgress, false, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                viewProgress.visibility = View.INVISIBLE
                this@ActivityModifiedAlert.showOverrideView()
            }
        }, 500)
    }


    /**
     * The view is made VISIBLE first so that the fade-in animation can be seen.
     */
    private fun showOverrideView(){
        viewOverride.visibility = View.VISIBLE
        ActivityUtil.showViewAnimation(viewOverride, true, null, 500)
    }

    /**
     * GONE here, unlike INVISIBLE in the other transitions, removes the override panel from layout
     * once it has faded out.
     */
    private fun showProgressFromOverride(){
        ActivityUtil.showViewAnimation(viewOverride, false, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                viewOverride.visibility = View.GONE
                this@ActivityModifiedAlert.showProgressView()
            }
        }, 500)
    }

    /**
     * Passing true is what makes the progress panel start the upload once it has faded in.
     */
    private fun showProgress(){
        ActivityUtil.showViewAnimation(viewUpload, false, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                viewUpload.visibility = View.INVISIBLE
                this@ActivityModifiedAlert.showProgressView(true)
            }
        }, 500)
    }

    /**
     * upload defaults to false, so coming back from the override prompt only shows the panel
     * again.
     */
    private fun showProgressView(upload: Boolean = false){
        viewProgress.visibility = View.VISIBLE
        ActivityUtil.showViewAnimation(viewProgress, true, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (upload)
                    upload()
            }
        }, 500)
    }

    /**
     * Waits 400 ms on the main thread after the panel animation, then sets this activity as the
     * callback before calling upload, so the file has somewhere to report progress from the start.
     */
    internal fun upload(){
        Handler(Looper.getMainLooper()).postDelayed({
            driveFileLocal.setCallback(this)
            driveFileLocal.upload()
        }, 400)
    }

    private fun showResult(){
        ActivityUtil.showViewAnimation(viewProgress, false, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                viewProgress.visibility = View.INVISIBLE
                this@ActivityModifiedAlert.showResultView()
            }
        }, 500)
    }

    /**
     * The end listener adds nothing beyond the base adapter; the result panel stays until Ok
     * closes the activity.
     */
    private fun showResultView(){
        viewResult.visibility = View.VISIBLE
        ActivityUtil.showViewAnimation(viewResult, true, object :
            MyAnimationAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
            }
        }, 500)
    }


}
