/*
 * Key lookups on JSONObject yielding a default or null when the key is absent; optJsonArray and
 * optJsonObject also give null on any exception, while the int, long and string getters may throw.
 */
package app.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

inline fun JSONObject.optInt(key: String, defaultValue: Int): Int {
    return if (has(key)) getInt(key) else defaultValue
}

inline fun JSONObject.optJsonArray(key: String): JSONArray? {
    return try {
        if (has(key)) getJSONArray(key) else null
    } catch (e: Exception) {
        null
    }
}

inline fun JSONObject.optJsonObject(key: String): JSONObject? {
    return try {
        if (has(key)) getJSONObject(key) else null
    } catch (e: Exception) {
        null
    }
}

inline fun JSONObject.optLong(key: String, defaultValue: Long): Long {
    return if (has(key)) getLong(key) else defaultValue
}

inline fun JSONObject.optString(key: String, defVal: String): String {
    return if (has(key)) getString(key) else defVal
}

inline fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        if (has(key)) getString(key) else null
    } catch (t: JSONException) {
        // Failures here are logged, unlike the silent null of the array and object variants.
        logErrorTagged(t)
        null
    }
}
