/*
 * Lists the drive views a user can browse, each with a display label.
 */
package com.privalia.outputdrive.general

enum class DriveType {
    My {
        override fun readableName(): String {
            return "My"
        }
    },
    All {
        override fun readableName(): String {
            return "All"
        }
    },
    Room {
        override fun readableName(): String {
            return "Room"
        }
    },
    SharedToMe {
        override fun readableName(): String {
            return "Shared To Me"
        }
    };

    /**
     * Spelled out per constant; only SharedToMe differs from its name, by adding spaces.
     */
    abstract fun readableName(): String
}
