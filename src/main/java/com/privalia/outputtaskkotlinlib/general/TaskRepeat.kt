/*
 * Repeat rules, each with the string code it is stored under and its display text.
 */
package com.privalia.outputtaskkotlinlib.general

enum class TaskRepeat(val repeatValue:String) {
    DoesNotRepeat(""){
        override fun readableName():String{
            return "Does not repeat"
        }
        override fun readableName(day: String):String{
            return readableName()
        }
    },
    EveryDay("0") {
        override fun readableName():String{
            return "Daily"
        }
        override fun readableName(day: String):String{
            return readableName()
        }
    },
    EveryWeek("1") {
        override fun readableName():String{
            return "Weekly"
        }
        override fun readableName(day: String):String{
            return "${readableName()} on $day"
        }
    },
    EveryMonth("2"){
        override fun readableName():String{
            return "Monthly"
        }
        override fun readableName(day: String):String{
            return "${readableName()} on $day"
        }
    },
    EveryYear("3"){
        override fun readableName():String{
            return "Annually"
        }
        override fun readableName(day: String):String{
            return "${readableName()} on $day"
        }
    },
    EveryWorkingDay("4"){
        override fun readableName():String{
            return "Every working day"
        }
        override fun readableName(day: String):String{
            return readableName()
        }
    };

    /**
     * The day is appended only for weekly, monthly and yearly rules, so
     * EveryWeek.readableName("Monday") gives "Weekly on Monday"; the other rules ignore day and
     * return their plain name.
     */
    abstract fun readableName(day: String):String
    abstract fun readableName():String

    companion object {
        /**
         * first() throws NoSuchElementException when no constant has this code, for example "5".
         */
        fun repeatFromValue(value:String): TaskRepeat {
            // Matches on the exact code, so "2" returns EveryMonth and "0" returns EveryDay.
            return values().first { taskReminder ->  taskReminder.repeatValue == value   }
        }
    }
}
