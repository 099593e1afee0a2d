package app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.json.JSONArray

/**
 * Preferences utility functions.
 */
object PreferenceUtils {

    /**
     * Convert a bitmask 2-byte integer to a java Set collection. Only integers between 0-15
     * are possible.
     *
     * @param bits The bitmask integer.
     * @return The java Set collection.
     */
    private fun bitmaskToSet(bits: Int): HashSet<Int> {
        val set = HashSet<Int>()
        // Only bits 0 to 15 are read, so any higher bits in the stored value are ignored. For
        // example, 5 (binary 101) gives {0, 2}.
        for (i in 0..15) {
            val pos = 1 shl i
            val bit = bits and pos
            if (bit > 0) {
                set.add(i)
            }
        }
        return set
    }

    /**
     * Convert a java Set collection to a bitmask 2-byte integer. Only integers between 0-15 are
     * possible.
     *
     * @param intSet The java Set collection.
     * @return The bitmask integer.
     */
    private fun setToBitmask(intSet: HashSet<Int>): Int {
        var bits = 0
        for (entry in intSet) {
            // {1, 3} gives 10. Int shl uses only the low five bits of the shift, so entries
            // outside 0 to 15 do not round-trip: 16 to 31 are set but never read back, and 32 sets
            // bit 0.
            bits = bits or (1 shl entry)
        }
        return bits
    }

    /**
     * Get a list of integers from shared preferences.
     *
     * @param prefs Shared preferences.
     * @param pKey Preferences key for this list of values.
     * @return List of integer values.
     * @throws org.json.JSONException if the saved string cannot be correctly converted to a JSONArray.
     */
    fun getIntList(prefs: SharedPreferences, pKey: String): List<Int> {
        val list = ArrayList<Int>()
        // The list is stored as a JSON array string, and a missing key yields an empty list.
        val entries = prefs.getString(pKey, null)
        if (entries != null) {
            val jsonArr = JSONArray(entries)
            for (i in 0..<jsonArr.length()) {
                list.add(jsonArr.getInt(i))
            }
        }
        return list
    }

    /**
     * Get a list of longs from shared preferences.
     *
     * @param prefs Shared preferences.
     * @param pKey Preferences key for this list of values.
     * @return List of long values.
     * @throws org.json.JSONException if the saved string cannot be correctly converted to a JSONArray.
     */
    fun getLongList(prefs: SharedPreferences, pKey: String): List<Long> {
        val list = ArrayList<Long>()
        val entries = prefs.getString(pKey, null)
        if (entries != null) {
            val jsonArr = JSONArray(entries)
            for (i in 0..<jsonArr.length()) {
                list.add(jsonArr.getLong(i))
            }
        }
        return list
    }

    /**
     * Get a set of integers from shared preferences.
     *
     * @param prefs Shared preferences.
     * @param pKey Preferences key for this set of values.
     * @return Set of integer values.
     */
    fun getIntSet(prefs: SharedPreferences, pKey: String): HashSet<Int> {
        // A missing key reads as 0, which gives an empty set.
        val bits = prefs.getInt(pKey, 0)
        return bitmaskToSet(bits)
    }

    /**
     * Put a list of integers into shared preferences.
     *
     * @param prefsEd The shared preferences editor.
     * @param pKey Preferences key for this list of values.
     * @param intList A list of integer values.
     */
    fun putIntList(
        prefsEd: SharedPreferences.Editor,
        pKey: String,
        intList: List<Number>
    ) {
        val arr = JSONArray()
        for (i in intList) {
            // toInt truncates, so 3.9 is stored as 3 and a Long outside the Int range wraps.
            arr.put(i.toInt())
        }
        // This only writes to the editor. The caller must apply or commit it.
        prefsEd.putString(pKey, arr.toString())
    }

    /**
     * Put a list of longs into shared preferences.
     *
     * @param prefsEd The shared preferences editor.
     * @param pKey Preferences key for this list of values.
     * @param longList A list of long values.
     */
    fun putLongList(
        prefsEd: SharedPreferences.Editor,
        pKey: String,
        longList: List<Number>
    ) {
        val arr = JSONArray()
        for (l in longList) {
            // toLong truncates fractional values, so 3.9 is stored as 3.
            arr.put(l.toLong())
        }
        prefsEd.putString(pKey, arr.toString())
    }

    /**
     * Put a set of integers into shared preferences.
     *
     * @param prefsEd The shared preferences editor.
     * @param pKey Preferences key for this set of values.
     * @param intSet A set of integer values.
     */
    fun putIntSet(
        prefsEd: SharedPreferences.Editor,
        pKey: String,
        intSet: HashSet<Int>
    ) {
        val bits = setToBitmask(intSet)
        prefsEd.putInt(pKey, bits)
    }

    /**
     * Helper for preferences handling of default values.
     *
     * @param ctx The context.
     * @param resId Resource ID for preferences resource.
     * @param force Set to `true` to force set default values.
     *
     * @see PreferenceManager.setDefaultValues
     */
    fun setDefaultPreferences(ctx: Context, resId: Int, force: Boolean) {
        // The flag lives in a separate preferences file named after the resource id, so each
        // resource tracks its own flag.
        val sharedPreferences = ctx.getSharedPreferences(resId.toString(), Context.MODE_PRIVATE)
        val initDefaultValues = force || !sharedPreferences.getBoolean(
            "_has_set_default_values",
            false
        )
        // setDefaultValues only fills keys that have no value yet, so passing true re-reads the
        // defaults without overwriting existing settings.
        PreferenceManager.setDefaultValues(ctx, resId, initDefaultValues)

        if (initDefaultValues) {
            // The flag is set only after the defaults are applied, and apply() saves it
            // asynchronously.
            sharedPreferences.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }
}
