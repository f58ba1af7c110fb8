/*
 * Lazily creates one T from an argument using double-checked locking. initialize builds it once
 * and then drops the creator, and getInstance throws if initialize never ran.
 */
package com.privalia.outputtaskkotlinlib.general

open class SingletonHolder<T,A>(private var creator:((A)->T)?) {
    @Volatile private var instance:T? = null

    fun getInstance():T{
        return instance!!
    }

    fun initialize(arg:A):T{
        val i = instance
        if(i != null){
            return i
        }

        synchronized(this){
            val i2 = instance
            if(i2 != null){
                return i2
            }
            else{
                val created = creator!!(arg)
                instance = created
                creator = null
                return created
            }
        }
    }
}
