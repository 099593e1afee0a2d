package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Remembers when the pro version was last confirmed by the store, so that a short store outage
 * does not take the pro features away. An entry counts for [MAX_AGE_MS].
 */
class IabFallbackCache private constructor(private val prefs: SharedPreferences) {

    /**
     * Whether the pro version was confirmed within the last [MAX_AGE_MS].
     */
    fun hasRecentEntry(): Boolean {
        val time = prefs.getLong(PREF_KEY, 0L)
        val age = System.currentTimeMillis() - time
        return time > 0L && age in 0..MAX_AGE_MS
    }

    companion object {
        private const val PREF_KEY = "iab.fallback.time"
        private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

        @Volatile
        private var instance: IabFallbackCache? = null

        fun getInstance(ctx: Context): IabFallbackCache {
            return instance ?: synchronized(this) {
                instance ?: IabFallbackCache(PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)).also {
                    instance = it
                }
            }
        }
    }
}
