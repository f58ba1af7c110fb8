package com.privalia.outputtaskkotlinlib.general

/**
 * Kind of a leave request, stored in the task's duration column: a whole or half day leave, or a
 * time-off (permission) of some hours within one day.
 */
enum class LeaveDuration(private val value: Int) {
    Leave(0) {
        override fun readableName(): String = "Leave"
    },
    Permission(1) {
        override fun readableName(): String = "TimeOff"
    };

    abstract fun readableName(): String

    fun userValue(): Int = value

    companion object {
        /**
         * Any value other than Permission's reads as Leave, so a task without a duration is a
         * leave.
         */
        fun durationFromInt(value: Int): LeaveDuration =
            if (value == Permission.value) Permission else Leave
    }
}
