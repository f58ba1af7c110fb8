/*
 * Holds one user who shares a drive file, with that user's role, display name and avatar. The
 * factories build a user from an id and role, or build the "All" group entry, which is marked by
 * id -1. bind fills a user from JSON, and toJsonObject writes back only the id and the role code.
 * Name and avatar lookups go through the OutputDrive singleton, so it must be initialized first.
 */
package com.privalia.outputdrive.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.privalia.outputdrive.R
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.Role
import com.privalia.outputdrive.util.intValueForKey
import com.privalia.outputdrive.util.stringValueForKey
import org.json.JSONObject

class DriveSharedUser {
    companion object {
        const val ROLE = "Role"
        const val USER_ID = "UserID"
        const val TXT_ALL = "All"

        /**
         * The id -1 is the same marker that bind checks to recognize this entry; the role keeps
         * its default Read.
         */
        internal fun createAllSharedUser(): DriveSharedUser {
            val sharedUser = DriveSharedUser()
            sharedUser.userId = -1
            setupAllSharedUser(sharedUser)
            return sharedUser
        }

        private fun setupAllSharedUser(sharedUser: DriveSharedUser) {
            sharedUser.name = TXT_ALL
            val ctx = OutputDrive.getInstance().myContext
            sharedUser.bmpAvatar =
                BitmapFactory.decodeResource(ctx.resources, R.drawable.icon_drive_group)
        }

        /**
         * Name and avatar are looked up by id through setup rather than supplied by the caller.
         */
        internal fun createSharedUser(userId: Int, role: Role): DriveSharedUser {
            val sharedUser = DriveSharedUser()
            sharedUser.userId = userId
            sharedUser.role = role
            sharedUser.setup()
            return sharedUser
        }

        /**
         * The caller's name is used as given, and the avatar is the shared common one, so no
         * per-user lookup happens.
         */
        internal fun createSharedUser(userId: Int, role: Role, name: String): DriveSharedUser {
            val sharedUser = DriveSharedUser()
            sharedUser.userId = userId
            sharedUser.role = role
            sharedUser.name = name
            sharedUser.bmpAvatar = OutputDrive.getInstance().commonAvatar
            return sharedUser
        }

    }

    var userId: Int = 0
    /**
     * Stays Read unless a factory or bind sets it.
     */
    var role: Role = Role.Read
    var name: String = ""
    var bmpAvatar: Bitmap? = null
    var driveFile: DriveFile? = null

    constructor()

    constructor(driveFile: DriveFile) {
        this.driveFile = driveFile
    }

    /**
     * The role is parsed even for id -1. For example, UserID 5 on a file whose isRemoteServer is
     * true takes its name from the room lookup for 5 and the common avatar; with no driveFile, or
     * on a non-remote file, setup looks up both by id.
     */
    internal fun bind(jsonObject: JSONObject) {
        userId = jsonObject.intValueForKey(USER_ID)
        role = Role.roleFromString(jsonObject.stringValueForKey(ROLE))
        if (userId != -1) {
            val driveFile = this.driveFile
            if (driveFile != null) {
                if (driveFile.isRemoteServer()) {
                    val oD = OutputDrive.getInstance()
                    bmpAvatar = oD.commonAvatar
                    name = oD.getNameForUserIdInRoom(userId.toString(), driveFile.roomKey())
                } else {
                    setup()
                }
            } else {
                setup()
            }
        } else {
            setupAllSharedUser(this)
        }
    }

    internal fun setup() {
        val oD = OutputDrive.getInstance()
        name = oD.getName(userId.toString())
        bmpAvatar = oD.getAvatar(userId.toString())
    }

    /**
     * Name and avatar are not written, so anything that reads this JSON back must look them up
     * again, as bind does.
     */
    internal fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put(USER_ID, userId)
            put(ROLE, role.typeValue())
        }
    }
}
