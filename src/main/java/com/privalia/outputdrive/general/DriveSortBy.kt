/*
 * Names the fields drive lists can be sorted by, each with a stored integer and a lowercase text
 * form.
 */
package com.privalia.outputdrive.general

//-- Sort by
enum class DriveSortBy {
    Name {
        override fun typeValue(): Int {
            return 1
        }

        override fun readableValue(): String {
            return "name"
        }

    },
    Date {
        override fun typeValue(): Int {
            return 2
        }

        override fun readableValue(): String {
            return "date"
        }
    },
    Size {
        override fun typeValue(): Int {
            return 3
        }

        override fun readableValue(): String {
            return "size"
        }
    };

    abstract fun typeValue(): Int

    abstract fun readableValue(): String

    companion object {
        /**
         * Only 1 and 2 are matched; any other value, such as 0 or 9, yields Size, so a stored
         * integer always maps to some order.
         */
        fun sortByFromInt(value: Int): DriveSortBy {
            return if(value == Name.typeValue()) {
                Name
            } else if(value == Date.typeValue()) {
                Date
            } else {
                Size
            }
        }
    }
}
