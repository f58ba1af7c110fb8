/*
 * Field names for time-sheet user and profile JSON. The names mix snake_case (user_id), camelCase
 * (otDomain, userName) and one hyphenated form, and JSON lookups match character for character, so
 * each must be used exactly as spelled.
 */
package com.privalia.outputtaskkotlinlib.util

object TimeJsonKeys {
    const val AUTHORIZATION_OT = "Authorization-ot"
    const val ERROR = "error"
    const val USERID = "user_id"
    const val USERIMAGE = "user_image"
    const val FIRSTNAME = "first_name"
    const val LASTNAME = "last_name"
    const val USERSELECTEDZONE = "user_selected_zone"
    const val TOKEN = "token"
    const val OT_DOMAIN = "otDomain"
    const val USER_NAME = "userName"
    const val PASSWORD = "password"
    const val ISACTIVE = "is_active"
    const val EMAIL = "email"
    const val LASTLOGIN = "last_login"
    const val USERROLE = "user_role"
    const val TIMEZONECODE = "time_zone_code"
    const val ITEMS = "items"
    const val DEPARTMENT = "department"
    const val PROFILE_IMAGE = "profile_image"
    const val DIRECT_ENTRY = "direct_entry"

}
