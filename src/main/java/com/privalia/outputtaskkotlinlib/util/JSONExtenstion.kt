/*
 * Wraps JSONObject getters so that a missing key or an explicit JSON null returns an empty default
 * instead of reaching the throwing org.json getter.
 */
package com.privalia.outputtaskkotlinlib.util

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.stringValueForKey(key: String): String {
    return if (!has(key) || isNull(key))
        ""
    else
        getString(key)
}

fun JSONObject.arrayValueForKey(key: String): JSONArray {
    return if (!has(key) || isNull(key))
        // A fresh array is returned; adding to it does not change this object.
        JSONArray()
    else
        getJSONArray(key)
}

fun JSONObject.boolValueForKey(key: String): Boolean {
    return if (!has(key) || isNull(key))
        false
    else
        getBoolean(key)
}

fun JSONObject.jsonValueForKey(key: String): JSONObject {
    return if (!has(key) || isNull(key))
        JSONObject()
    else
        getJSONObject(key)
}
