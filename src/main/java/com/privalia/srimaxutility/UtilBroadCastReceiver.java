/*
 * Two broadcast key strings, implicitly public static final as interface fields.
 */
package com.privalia.srimaxutility;

public interface UtilBroadCastReceiver {
    String BROADCAST_REFRESH_EMOJI_KEYBOARD = "util_refresh_emoji_keyboard";
    String BROADCAST_CALENDAR_SAVE_LAST_EVENT_POSITION = "CalendarSaveLastEventPosition";
}
