package app.util

import org.json.JSONException
import org.json.JSONObject

object JsonFieldReader {

    /**
     * Get the boolean value for the given key or return given default value.
     */
    fun getBooleanOr(json: JSONObject, key: String, defaultValue: Boolean): Boolean {
        // A present but non-boolean value still makes getBoolean throw JSONException.
        return if (json.has(key)) json.getBoolean(key) else defaultValue
    }

    /**
     * Get the first int value of the given alternative keys.
     */
    @Throws(JSONException::class)
    fun getFirstInt(json: JSONObject, vararg altKeys: String): Int {
        // With no keys the loop would fall through to the generic "No value" error, so an empty
        // call fails as IllegalArgumentException instead.
        require(altKeys.isNotEmpty()) { "At least one key must be given!" }

        for (opKey in altKeys) {
            // Keys are tried in the given order; the first present key wins even if later ones
            // also exist.
            if (json.has(opKey)) return json.getInt(opKey)
        }

        throw JSONException("No value for ${TextUtils2.join(arrayOf(*altKeys))}")
    }

    /**
     * Build a string from all present values of the provided keys, skipping a value equal to the previous one.
     *
     * @param jsKeys The JSON keys to check and use.
     * @param sep The string to separate the found values (if more than one).
     * @return A string with the found values separated by given separator.
     */
    fun joinDistinctValues(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", ") : String {
        val sb = StringBuilder()
        var last: String? = null
        for (key in jsKeys) {
            try {
                if (jsonObject.has(key)) {
                    val value = jsonObject.getString(key)
                    // Only consecutive duplicates are skipped: keys giving A, B, A yield "A, B,
                    // A".
                    if (last == null || last != value) {
                        if (sb.isNotEmpty()) sb.append(sep)
                        sb.append(value)
                        last = value
                    }
                }
            } catch (e: JSONException) {
                // An unreadable value is logged and skipped; the remaining keys are still joined.
                logErrorTagged(e)
            }
        }
        return sb.toString()
    }
}
