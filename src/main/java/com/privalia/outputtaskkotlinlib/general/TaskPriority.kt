/*
 * Task priority stored as its ordinal. fromInt maps 0 to High, 1 to Normal and 2 to Low, and any
 * other value, such as 7 or -1, to Low.
 */
package com.privalia.outputtaskkotlinlib.general

enum class TaskPriority{
    High,
    Normal,
    Low;

    companion object {
        fun fromInt(value:Int):TaskPriority{
            if(value == TaskPriority.High.ordinal){
                return TaskPriority.High
            }
            else if(value == TaskPriority.Normal.ordinal){
                return TaskPriority.Normal
            }
            else if(value == TaskPriority.Low.ordinal){
                return TaskPriority.Low
            }
            return TaskPriority.Low
        }
    }
}
