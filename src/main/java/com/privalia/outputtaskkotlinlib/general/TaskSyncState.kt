/*
 * Sync status stored as its ordinal: 0 is None, 1 is NotSync and 2 is Synced, and any other
 * number, such as 5, falls back to None.
 */
package com.privalia.outputtaskkotlinlib.general

enum class TaskSyncState {
    None,
    NotSync,
    Synced;

    companion object {
        fun fromInt(value:Int):TaskSyncState{
            if(value == TaskSyncState.None.ordinal){
                return TaskSyncState.None
            }
            else if(value == TaskSyncState.NotSync.ordinal){
                return TaskSyncState.NotSync
            }
            else if(value == TaskSyncState.Synced.ordinal){
                return TaskSyncState.Synced
            }
            return TaskSyncState.None
        }
    }
}
