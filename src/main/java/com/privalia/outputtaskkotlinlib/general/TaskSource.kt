/*
 * Fixed source codes that a task's source string is compared against.
 */
package com.privalia.outputtaskkotlinlib.general

object TaskSource {
    public const val OT_TASK:String = "ot"
    public const val OUM_MEETING:String = "mt"
    public const val OUM_TASK:String = ""
}
