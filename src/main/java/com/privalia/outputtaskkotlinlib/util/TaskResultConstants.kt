/*
 * Result field names and result codes. The codes are strings, so compare them as text rather than
 * as numbers.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskResultConstants {
    const val KEY_RESULT = "result"
    const val KEY_RESULTCODE = "success"
    const val SUCCESS_CODE = "1"
    const val FAILED_CODE_2 = "2"
    const val FAILED_CODE_3 = "3"
    const val FAILED_CODE_4 = "4"
}
