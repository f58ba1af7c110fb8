/*
 * Reminder lead times, each giving its offset in minutes and its display text.
 */
package com.privalia.outputtaskkotlinlib.general

enum class TaskRemind {
    FiveMin {
        override fun minutes():Int{
            return 5
        }
        override fun readAbleName():String{
            return "5 minutes before"
        }
    },
    FifteenMin {
        override fun minutes():Int{
            return 15
        }
        override fun readAbleName():String{
            return "15 minutes before"
        }
    },
    ThirtyMin {
        override fun minutes():Int{
            return 30
        }
        override fun readAbleName():String{
            return "30 minutes before"
        }
    },
    OneHour {
        override fun minutes():Int{
            return 60
        }
        override fun readAbleName():String{
            return "1 hour before"
        }
    },
    FourHour {
        override fun minutes():Int{
            return 240
        }
        override fun readAbleName():String{
            return "4 hour before"
        }
    };

    /**
     * Every constant overrides both methods, so callers can use any value without a fallback.
     */
    abstract fun minutes():Int
    abstract fun readAbleName():String

    companion object {
        /**
         * Maps stored minutes back to a constant: 0 and 5 both give FiveMin, and 240 or any
         * unlisted value, such as 45, gives FourHour.
         */
        fun enumFromValue(value:Int): TaskRemind {
            return when(value){
                0->FiveMin
                5->FiveMin
                15->FifteenMin
                30->ThirtyMin
                60->OneHour
                else -> FourHour
            }
        }
    }
}
