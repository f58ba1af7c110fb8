package com.privalia.outputtaskkotlinlib.general

/**
 * Part of a day a leave covers. A leave's start hour tells AllDay (00:00), FirstHalf (09:00) and
 * SecondHalf (15:00) apart (Task.dayOff). PermissionStart and PermissionEnd mark the two ends of a
 * time-off (permission) in calendar rows.
 */
enum class DayOff {
    AllDay {
        override fun userValue(): String = "All Day"
    },
    FirstHalf {
        override fun userValue(): String = "1st Half"
    },
    SecondHalf {
        override fun userValue(): String = "2nd Half"
    },
    PermissionStart {
        override fun userValue(): String = "TimeOff"
    },
    PermissionEnd {
        override fun userValue(): String = "End"
    };

    /**
     * Label shown to the user; the leave screen also matches popup titles against it.
     */
    abstract fun userValue(): String

    fun isAllDay(): Boolean = this == AllDay
}
