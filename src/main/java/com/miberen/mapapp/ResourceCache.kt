package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.AppLog

/**
 * Cache any kind of resources files. The contents will be stored as Strings.
 */
class ResourceCache private constructor(context: Context) {

    companion object : LazyHolder<Context, ResourceCache>(::ResourceCache)

    private val appContext = context.applicationContext

    private val database: SQLiteDatabase =
        CacheDbHelper(appContext).writableDatabase

    /**
     * Holds one row. id and lastUpdate stay -1 unless read from the table.
     */
    class CacheEntry {
        var id = -1L
        var cacheId: String? = null
        var value: String? = null
        var lastUpdate = -1L
    }

    private class CacheDbHelper
    /**
     * DB Open helper class.
     *
     * @param ctx the Context to use.
     */
    internal constructor(ctx: Context) : SQLiteOpenHelper(ctx, "cached_resources.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // cacheId is not declared unique. Each id keeps a single row only because putValue
            // updates rows that already exist.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "cacheId TEXT NOT NULL, " +
                        "value TEXT," +
                        "lastUpdate INTEGER);"
            )
        }

        override fun onUpgrade(
            database: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
        }
    }

    /**
     * Failures are logged and return an empty list, never an exception. By default rows come
     * newest _id first.
     */
    private fun queryEntries(
        selection: String,
        selectionArgs: Array<String>,
        sortOrder: String? = null,
        limit: String? = null
    ): List<CacheEntry> {
        val result = ArrayList<CacheEntry>()

        val orderBy = sortOrder ?: "_id DESC"

        try {
            database.query(
                "cached",
                arrayOf("_id", "cacheId", "value", "lastUpdate"),
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                limit
            )?.use { c ->
                while (c.moveToNext()) {
                    val ce = CacheEntry()
                    ce.id = c.getLong(c.getColumnIndex("_id"))
                    ce.cacheId = c.getString(c.getColumnIndex("cacheId"))
                    ce.value = c.getString(c.getColumnIndex("value"))
                    ce.lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"))
                    result.add(ce)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }
    
    /**
     * Get the value for the given cache id.
     *
     * @param uniqueCacheId the unique id to the value that should be returned.
     * @return the value tied to the id.
     */
    fun getValue(uniqueCacheId: String): String? {
        // If an id has several rows, the newest wins through the _id DESC order. Returns null when
        // the id is absent.
        return queryEntries(
            "cacheId=?",
            arrayOf(uniqueCacheId)
        ).firstOrNull()?.value
    }

    /**
     * Put a value into the cache.
     *
     * @param uniqueCacheId the unique id to the value.
     * @param value the value.
     */
    fun putValue(uniqueCacheId: String, value: String) {
        val ce = ContentValues()
        ce.put("value", value)
        // lastUpdate is epoch milliseconds and is refreshed on every put.
        ce.put("lastUpdate", System.currentTimeMillis())
        val entries = queryEntries(
            "cacheId=?",
            arrayOf(uniqueCacheId)
        )
        // A failed lookup also comes back empty, so it leads to an insert.
        if (entries.isNotEmpty()) {
            // Overwrites every row carrying this cacheId.
            database.update(
                "cached",
                ce,
                "cacheId=?",
                arrayOf(uniqueCacheId)
            )
        } else {
            ce.put("cacheId", uniqueCacheId)
            // "_id" is the null-column hack SQLite uses for an otherwise empty insert. Here value
            // and cacheId are always set.
            database.insert("cached", "_id", ce)
        }
    }
}
