/*
 * Loads keyword lists from a raw JSON resource, in which each top-level key maps to an array of
 * strings, and matches user text against them. The constructor is private, and instances are
 * created through the LazyHolder companion using ::KeywordIndex. If the resource cannot be read or
 * parsed, the map is empty and matchKeywords finds nothing.
 */
package app.search

import android.content.Context
import app.resources.RawResources
import app.util.AppLog
import com.miberen.mapapp.LazyHolder
import org.json.JSONObject
import java.util.Locale

/**
 * Index of search keywords, grouped by key, loaded from a raw JSON resource.
 */
class KeywordIndex private constructor(context: Context) {

    val keywordMap: Map<String, List<String>>

    init {
        // The map is copied with toMap only after the whole resource has been read, so a failure
        // partway through leaves no partial entries.
        keywordMap = try {
            val map = HashMap<String, List<String>>()
            context.resources.openRawResource(RawResources.searchKeywords).bufferedReader().use { stream ->
                val jstr = stream.readText()
                val srcObj = JSONObject(jstr)
                val it = srcObj.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val value = mutableListOf<String>()
                    val jsonArray = srcObj.getJSONArray(key)
                    for (i in 0 until jsonArray.length()) {
                        value += jsonArray.getString(i)
                    }
                    map[key] = value
                }
            }
            map.toMap()
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            HashMap()
        }
    }

    /**
     * Matching is a case-insensitive substring test on each keyword; for example, "caf" matches
     * "Cafe". A keyword listed under several keys is added once for each key.
     */
    fun matchKeywords(t: String): List<String> {
        val matches = mutableListOf<String>()
        val cmpStr = t.trim().toString()
        // Input shorter than three characters after trimming returns an empty list.
        if (cmpStr.length < 3) return matches
        for (entry in keywordMap) {
            for (keyword in entry.value) {
                if (keyword.contains(cmpStr, true)) matches += keyword
            }
        }
        return matches
    }

    companion object : LazyHolder<Context, KeywordIndex>(::KeywordIndex) {
        /**
         * Only the default locale's language is checked, and only against "en" and "de".
         */
        fun isSupportedLanguage(): Boolean {
            val lang = Locale.getDefault().language
            return lang in listOf("en", "de")
        }
    }
}
