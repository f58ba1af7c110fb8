/*
 * Gives the sort direction, with an integer for storage and a short text form, asc or desc.
 */
package com.privalia.outputdrive.general

enum class DriveSortType {

    Ascending {
        override fun typeValue(): Int {
            return 1
        }

        override fun readableValue(): String {
            return "asc"
        }
    },
    Descending {
        override fun typeValue(): Int {
            return 2
        }

        override fun readableValue(): String {
            return "desc"
        }
    };

    abstract fun typeValue(): Int

    abstract fun readableValue(): String

    companion object {
        /**
         * Only 1 means Ascending; any other value, such as 0 or 3, falls back to Descending.
         */
        fun sortTypeFromValue(value: Int): DriveSortType {
            return if(value == Ascending.typeValue()) {
                Ascending
            } else {
                Descending
            }
        }
    }
}
