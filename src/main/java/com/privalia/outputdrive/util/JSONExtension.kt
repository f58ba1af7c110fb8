/*
 * Adds null-tolerant getters to org.json's JSONObject. Each returns a fixed default (empty string,
 * empty array or object, false or zero) when the key is absent or holds JSON null.
 */
package com.privalia.outputdrive.util

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.stringValueForKey(key: String): String {
    return if (has(key) && !isNull(key)) getString(key) else ""
}

fun JSONObject.arrayValueForKey(key: String): JSONArray {
    return if (has(key) && !isNull(key)) getJSONArray(key) else JSONArray()
}

fun JSONObject.boolValueForKey(key: String): Boolean {
    return if (has(key) && !isNull(key)) getBoolean(key) else false
}

fun JSONObject.jsonValueForKey(key: String): JSONObject {
    return if (has(key) && !isNull(key)) getJSONObject(key) else JSONObject()
}

fun JSONObject.longValueForKey(key: String): Long {
    return if (has(key) && !isNull(key)) getLong(key) else 0L
}

fun JSONObject.intValueForKey(key: String): Int {
    return if (has(key) && !isNull(key)) getInt(key) else 0
}

/**
 * Unlike the getters above, this one has no default: a missing key makes getLong throw
 * JSONException, and a negative long wraps, so -1 becomes ULong.MAX_VALUE.
 */
fun JSONObject.unsignedLongValueForKey(key: String): ULong {
    return getLong(key).toULong()
}
