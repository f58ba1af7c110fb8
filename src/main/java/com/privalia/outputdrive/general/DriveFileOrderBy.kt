/*
 * Two sort options, each constant overriding orderByValue to return its lowercase key, "name" or
 * "date".
 */
package com.privalia.outputdrive.general

enum class DriveFileOrderBy {
    Name {
        override fun orderByValue(): String {
            return "name"
        }
    },
    Date {
        override fun orderByValue(): String {
            return "date"
        }
    };

    abstract fun orderByValue(): String
}
