/*
 * Mutable holder for a task's chat: name, chat key, project flag and followers.
 */
package com.privalia.outputtaskkotlinlib.general

import com.privalia.outputtaskkotlinlib.database.model.Followers

class TaskChatInfo {
    var projectTask = false
    var name = ""
    var chatkey = ""
    var list_follower = ArrayList<Followers>()
}
