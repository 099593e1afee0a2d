package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * The local "cities" SQLite database (table `cities` with `label`, `lat`, `lon`), copied from the
 * app's assets on first use when the assets hold one.
 */
class CitiesDatabase private constructor(ctx: Context) {

    val database: SQLiteDatabase

    init {
        val file = ctx.getDatabasePath(DB_NAME)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            try {
                ctx.assets.open(DB_NAME).use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: java.io.IOException) {
                file.delete()
            }
        }
        database = SQLiteDatabase.openOrCreateDatabase(file, null)
        database.execSQL("CREATE TABLE IF NOT EXISTS cities (label TEXT, lat REAL, lon REAL)")
    }

    companion object : LazyHolder<Context, CitiesDatabase>(::CitiesDatabase) {
        private const val DB_NAME = "cities.db"

        operator fun get(ctx: Context): CitiesDatabase = getOrCreate(ctx)
    }
}
