/*
 * Builds one instance of T from an argument on first initialize and caches it, so later calls
 * ignore their argument. getInstance must not run before initialize, because its non-null
 * assertion fails with a NullPointerException.
 */
package com.privalia.outputdrive.general

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(): T {
        return instance!!
    }

    fun initialize(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Double-checked locking: create the instance once and drop the creator afterwards
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
