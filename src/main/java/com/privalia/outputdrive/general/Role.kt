/*
 * Models the access level a user holds with four constants, each giving a display label and a
 * one-letter code. The code is what gets stored, and roleFromString turns it back into a constant,
 * so the two must stay in step.
 */
package com.privalia.outputdrive.general

enum class Role {
    /**
     * None carries no label and no code, and roleFromString returns it from its else branch for
     * any code that matches no other constant.
     */
    None {
        override fun userReadable(): String {
            return ""
        }

        override fun typeValue(): String {
            return ""
        }
    },
    Read {
        override fun userReadable(): String {
            return "Read"
        }

        override fun typeValue(): String {
            return "R"
        }
    },
    Write {
        override fun userReadable(): String {
            return "Read & Write"
        }

        override fun typeValue(): String {
            return "W"
        }
    },
    Owner {
        override fun userReadable(): String {
            return "Owner"
        }

        override fun typeValue(): String {
            return "O"
        }
    };

    abstract fun userReadable(): String

    abstract fun typeValue(): String

    /**
     * True only for Read itself, so a Write or Owner role answers false here even though the Write
     * label includes reading.
     */
    fun isRead(): Boolean {
        return this == Read
    }

    fun isWrite(): Boolean {
        return this == Write
    }

    fun isOwner(): Boolean {
        return this == Owner
    }

    fun isNone(): Boolean {
        return this == None
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "W" gives Write, while "w" or "X" falls through to
         * None.
         */
        fun roleFromString(value: String): Role {
            return when {
                value == Owner.typeValue() -> {
                    Owner
                }
                value == Write.typeValue() -> {
                    Write
                }
                value == Read.typeValue() -> {
                    Read
                }
                else -> {
                    None
                }
            }
        }
    }

}
