/*
 * Holds a fixed integer request code, 4000, shared across the library.
 */
package com.privalia.outputtaskkotlinlib.general

object IntentCode {
    const val REQUEST_CODE_FILE_PICKER_MEETING = 4000
}
