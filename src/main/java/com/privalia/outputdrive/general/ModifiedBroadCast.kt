/*
 * Listens for the drive-file-modified broadcast and opens ActivityModifiedAlert with the local
 * file path carried in the intent. The companion keeps a single receiver instance: initialize
 * builds the filter and a new receiver and hands both to Util.registerMyReceiver, and unregister
 * removes that same instance, so initialize must run first or the lateinit field throws.
 */
package com.privalia.outputdrive.general

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.privalia.outputdrive.ActivityModifiedAlert
import com.privalia.srimaxutility.Util

class ModifiedBroadCast: BroadcastReceiver() {

    companion object {
        private lateinit var receiver: ModifiedBroadCast

        fun initialize(context: Context){
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.privalia.outputdrive.drive_file_modified")

            receiver = ModifiedBroadCast()
            Util.registerMyReceiver(context, receiver, intentFilter)
        }

        fun unregister(context: Context){
            context.unregisterReceiver(receiver)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) return
        when (intent.action) {
            "com.privalia.outputdrive.drive_file_modified" -> {
                val localPath = intent.getStringExtra("com.privalia.outputdrive.localFilePath")
                // Both the context and the path extra are asserted non-null, so a broadcast of
                // this action without the path extra throws here.
                ActivityModifiedAlert.open(context!!, localPath!!)
            }
        }
    }
}
