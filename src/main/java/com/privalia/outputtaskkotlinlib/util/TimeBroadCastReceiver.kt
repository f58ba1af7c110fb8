/*
 * Holds only string constants for the time-sheet side of the library. These are action names,
 * written as plain lower-case words, and package-prefixed extra keys that carry a message, error
 * text, photo URL, date or position. The object has no receiving code. Sender and listener have to
 * use the same constant, because an action matches only when the two strings are equal.
 */
package com.privalia.outputtaskkotlinlib.util

object TimeBroadCastReceiver {

    const val TIME_BROADCAST_AUTHENTICATION_SUCCESS = "time_broadcast_authentication_success"
    const val TIME_BROADCAST_AUTHENTICATION_FAILED = "time_broadcast_authentication_failed"
    const val TIME_BROADCAST_PHOTO_URL_RECEIVED = "time_broadcast_photo_url_received"
    const val TIME_BROADCAST_TIME_SHEET_SHOW_MSG = "time_broadcast_time_sheet_show_msg"
    const val TIME_BROADCAST_REFRESH_TIME_SHEET = "time_broadcast_refresh_time_sheet"
    const val TIME_BROADCAST_TIME_SHEET_FORCE_RELOAD = "time_broadcast_time_sheet_force_reload"
    const val TIME_BROADCAST_BASIC_DETAIL_LOADED = "time_brodcast_basic_detail_loaded"
    const val TIME_BROADCAST_TIME_SHEET_DELETED = "time_broadcast_time_sheet_deleted"
    const val TIME_BROADCAST_REFRESH_TIME_SHEET_LIST = "time_broadcast_refresh_time_sheet_list"
    const val TIME_BROADCAST_SHOW_OT = "time_broadcast_show_ot"
    const val TIME_BROADCAST_SHOW_ERROR_MSG = "time_broadcast_show_error_msg"
    const val TIME_BROADCAST_TIME_SHEET_SAVED = "time_broadcast_time_sheet_saved"
    const val TIME_BROADCAST_TIME_SHEET_START = "time_broadcast_time_sheet_start"
    const val TIME_BROADCAST_UPDATE_HOURS = "time_broadcast_update_hours"
    const val TIME_BROADCAST_UPDATE_MY_DETAIL = "time_broadcast_update_my_detail"

    const val TIME_BROADCAST_TIME_SHEET_STOP = "time_broadcast_time_sheet_stop"
    const val TIME_BROADCAST_TIME_SHEET_SCROLL_TO = "time_broadcast_time_sheet_scroll_to"

    /**
     * Unlike the bare action names above, the extra keys carry the library's package prefix.
     */
    const val KEY_AUTHENTICATE_FAILED = "com.privalia.outputtaskkotlinlib.ot_message"
    const val KEY_TIME_PROFILE_PHOTO_URL = "com.privalia.outputtaskkotlinlib.ot_photo_url"
    const val KEY_TIME_SHEET_MSG = "com.privalia.outputtaskkotlinlib.ot_msg"
    const val KEY_TIME_SHEET_ERROR_MSG = "com.privalia.outputtaskkotlinlib.ot_error_msg"
    const val KEY_TIME_SHEET_DATE = "com.privalia.outputtaskkotlinlib.ot_date"
    /**
     * TimeConstants.KEY_POSITION is a different string, so the two position keys cannot stand in
     * for each other.
     */
    const val KEY_TIME_SHEET_POSITION = "com.privalia.outputtaskkotlinlib.ot_position"

}
