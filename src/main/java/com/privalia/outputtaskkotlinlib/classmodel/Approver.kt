package com.privalia.outputtaskkotlinlib.classmodel

import android.graphics.Bitmap

/**
 * A user who may approve leave requests, or a user a leave can be originated for. The host builds
 * it from its leave settings (leave.Approver.convertToKotlinApprover).
 */
class Approver {
    var name: String = ""
    var userid: String = ""
    var bmpAvatar: Bitmap? = null
}
