/*
 * Holds request codes, here the one for launching the file picker.
 */
package com.privalia.outputdrive.general

object IntentCode {
    const val REQUEST_FILE_PICKER = 5000
}
