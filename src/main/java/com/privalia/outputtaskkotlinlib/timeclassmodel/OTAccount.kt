package com.privalia.outputtaskkotlinlib.timeclassmodel

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.util.TimeJsonKeys

/**
 * Credentials of the OT time-sheet account, kept in the module's preferences so the handler can
 * log in again without asking.
 */
internal class OTAccount {
    var username: String = ""
    var password: String = ""

    /**
     * Reads the stored account; both stay "" when none was stored.
     */
    fun load() {
        val outputTask = OutputTask.getInstance()
        username = outputTask.getStringValue(KEY_USERNAME)
        password = outputTask.getStringValue(KEY_PASSWORD)
    }

    companion object {
        const val KEY_USERNAME = "ot_account_" + TimeJsonKeys.EMAIL
        const val KEY_PASSWORD = "ot_account_" + TimeJsonKeys.PASSWORD
    }
}
