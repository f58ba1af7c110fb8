/*
 * Names the keys of a result map and the status codes, one through five, kept as strings.
 */
package com.privalia.outputdrive.util

object DriveResultConstant {
    const val KEY_RESULT = "result"
    const val KEY_VALUE_1 = "value1"
    const val KEY_SUCCESS = "success"
    const val CODE_SUCCESS = "1"
    const val CODE_NOT_CONNECTED_TO_SERVER = "2"
    const val CODE_EXCEPTION_OCCURRED = "3"
    const val CODE_FAILED = "4"
    const val CODE_TIMEOUT = "5"
}
