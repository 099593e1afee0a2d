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

        /** Opens the database, copied from the assets on first use. */
        fun copyDatabaseFromAssets(ctx: Context): CitiesDatabase = getOrCreate(ctx)
    }

    /**
     * Writes every city as a GPX waypoint to `cities.gpx` in [dir].
     *
     * @return the written file's path, or null when it could not be written.
     */
    fun exportGpx(ctx: Context, dir: java.io.File): String? {
        val out = java.io.File(dir, "cities.gpx")
        return try {
            out.bufferedWriter().use { w ->
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"${ctx.packageName}\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                database.rawQuery("SELECT label, lat, lon FROM cities", null).use { c ->
                    while (c.moveToNext()) {
                        val name = android.text.TextUtils.htmlEncode(c.getString(0) ?: "")
                        w.write("<wpt lat=\"${c.getDouble(1)}\" lon=\"${c.getDouble(2)}\"><name>$name</name></wpt>\n")
                    }
                }
                w.write("</gpx>\n")
            }
            out.absolutePath
        } catch (e: java.io.IOException) {
            app.util.AppLog.logError(e)
            null
        }
    }
}
