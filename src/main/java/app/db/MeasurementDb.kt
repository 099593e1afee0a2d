/*
 * Stores measurement polygons in a SQLite table, one row per RecordedTrack with name, description,
 * type, save time, polygon center, zoom value and points as GeoJSON text. Writes go through
 * buildContentValues, which derives the center and GeoJSON from the track's polygon. Reads go
 * through queryMeasurements, which parses that GeoJSON back into points, and findById, rename and
 * exportData build on these two paths. Instances come only from the companion LazyHolder because
 * the constructor is private, and each one opens a writable database when it is built.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import app.geo.features.PolygonObject
import R.GeoJsonReader
import app.kml.KmlRouteExporter
import app.route.RecordedTrack
import app.util.AppLog
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.RouteListenerSource
import java.io.File

class MeasurementDb private constructor(context: Context) : DatabaseProvider, RouteListenerSource {

    /**
     * Holds the application context rather than the caller's, so a long-lived instance does not
     * keep an Activity alive.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Opened once, when the object is built; every query and write here shares this handle, and
     * getDatabase hands it to callers.
     */
    private val database: SQLiteDatabase = MeasurementDbHelper(appContext).writableDatabase

    override fun getDatabase(): SQLiteDatabase = database

    fun findById(itemIDs: Long): RecordedTrack? {
        // Returns null when no row has that id; the id is passed as a bound argument.
        return queryMeasurements("_id = ?", arrayOf("$itemIDs")).firstOrNull()
    }

    override fun exportData(
        ctx: Context, format: FileShareHelper.ExportFormat, toDir:
        File, s: String?, itemIDs: LongArray
    ): File? {
        // Only the first id is exported: first() throws NoSuchElementException on an empty array,
        // and an unknown id makes the method return null.
        val proj: RecordedTrack? = findById(itemIDs.first())
        if (proj != null) {
            val exporter = KmlRouteExporter()
            // With s null and id 7, the name is the localized measurement label followed by
            // "_7.kml"; a given s only gets ".kml" appended.
            val fName = (s
                ?: (ctx.getString(ResourceIds2.measurement) + "_" + proj.id)) + ".kml"
            return exporter.exportItem(ctx, File(toDir, fName), proj)
        }
        return null
    }

    fun queryMeasurements(
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): ArrayList<RecordedTrack> {
        val result = ArrayList<RecordedTrack>()

        val jsonReader = GeoJsonReader(appContext)

        // Rows come back in ascending id order, and use closes the cursor even when parsing a row
        // throws.
        database.query(
            TABLE_NAME,
            arrayOf(
                BaseColumns._ID,
                COL_NAME,
                COL_DESC,
                COL_TIME,
                COL_TYPE,
                COL_CENTER_LAT,
                COL_CENTER_LON,
                COL_ZOOM,
                COL_POINTS_JSON,
            ),
            selection,
            selectionArgs,
            null,
            null,
            BaseColumns._ID
        ).use { c ->
            while (c.moveToNext()) {
                // read the polygon points from the stored GeoJSON
                val jsonString = c.getString(c.getColumnIndexOrThrow(COL_POINTS_JSON))
                // The first parsed object is cast to PolygonObject; an empty GeoJSON collection or
                // another object type throws here, and this method does not catch it.
                val points =
                    (jsonReader.parseString(appContext, jsonString).allObjects.first() as PolygonObject).points

                result.add(
                    RecordedTrack(
                        c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)),
                        c.getString(c.getColumnIndexOrThrow(COL_NAME)),
                        c.getString(c.getColumnIndexOrThrow(COL_DESC)),
                        c.getLong(c.getColumnIndexOrThrow(COL_TIME)),
                        c.getInt(c.getColumnIndexOrThrow(COL_TYPE)),
                        c.getDouble(c.getColumnIndexOrThrow(COL_CENTER_LAT)),
                        c.getDouble(c.getColumnIndexOrThrow(COL_CENTER_LON)),
                        c.getInt(c.getColumnIndexOrThrow(COL_ZOOM)),
                        points
                    )
                )
            }
        }

        return result
    }

    fun count(): Long {
        try {
            // Returns -1 instead of a count when the statement fails, so callers must check for a
            // negative value.
            return database.compileStatement("SELECT COUNT(${BaseColumns._ID}) FROM $TABLE_NAME")
                .simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1L
    }

    fun insert(measurementInfo: RecordedTrack): Long {
        // Returns the new row id, or -1 as SQLiteDatabase.insert does on failure; any id the track
        // already holds is not written, because buildContentValues omits it.
        return database.insert(TABLE_NAME, BaseColumns._ID, buildContentValues(measurementInfo))
    }

    fun update(measurementInfo: RecordedTrack) {
        // Rewrites every stored column of the row whose id matches the track, including time; if
        // no row matches, nothing changes.
        val fieldValues = buildContentValues(measurementInfo)

        database.update(
            TABLE_NAME,
            fieldValues,
            BaseColumns._ID + "=?",
            arrayOf(measurementInfo.id.toString())
        )
    }

    private fun buildContentValues(measurementInfo: RecordedTrack): ContentValues {
        // A throwaway PolygonObject with id -1 exists only to compute the center and the GeoJSON
        // text from the track's polygon.
        val po = PolygonObject(appContext, -1L)
        po.addPoints(measurementInfo.polygon)

        return ContentValues().apply {
            put(COL_NAME, measurementInfo.getName())
            put(COL_DESC, measurementInfo.description)
            put(COL_TYPE, measurementInfo.typeCode)
            // This is the save time, not a time from the track: each insert or update stamps the
            // current clock.
            put(COL_TIME, System.currentTimeMillis())
            put(COL_CENTER_LAT, po.center.latitude)
            put(COL_CENTER_LON, po.center.longitude)
            put(COL_ZOOM, measurementInfo.color) // color is used to store the zoom factor
            put(COL_POINTS_JSON, po.toGeoJson().toString()) // serialize GeoJson
        }
    }

    /** Stores the measurement under a new name. */
    fun rename(measurementInfo: RecordedTrack, name: String) {
        // Because update rebuilds all values, a rename also refreshes the stored time and
        // recomputes center and GeoJSON.
        measurementInfo.setName(name)
        update(measurementInfo)
    }

    fun deleteByIds(ids: Array<Long>): Int {
        var affected = 0
        try {
            // All deletes share one transaction, so if any delete throws, endTransaction in
            // finally rolls back the earlier ones. The sum counts rows actually removed: an
            // unknown or repeated id adds 0, and an empty array returns 0.
            database.beginTransaction()
            for (id in ids) {
                affected += database.delete(TABLE_NAME, "${BaseColumns._ID}=?", arrayOf("$id"))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return affected
    }

    /**
     * Creates the schema on first open of measurements.db. Center coordinates and points JSON are
     * NOT NULL, so every write must supply them, as buildContentValues does.
     */
    class MeasurementDbHelper(ctx: Context) :
        SQLiteOpenHelper(ctx, "measurements.db", null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "$COL_NAME TEXT, " +
                        "$COL_DESC TEXT," +
                        "$COL_TIME INTEGER," +
                        "$COL_TYPE INTEGER," +
                        "$COL_CENTER_LAT DOUBLE NOT NULL, " +
                        "$COL_CENTER_LON DOUBLE NOT NULL," +
                        "$COL_ZOOM INTEGER," +
                        "$COL_POINTS_JSON TEXT NOT NULL" +
                        ")"
            )
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        companion object
    }

    /**
     * Passing the constructor reference to LazyHolder makes this companion the only place that can
     * create instances.
     */
    companion object : LazyHolder<Context, MeasurementDb>(
        ::MeasurementDb
    ) {
        internal const val DATABASE_VERSION = 1
        internal const val TABLE_NAME = "measurements"
        const val COL_NAME = "name"
        const val COL_DESC = "desc"
        const val COL_TIME = "time"
        const val COL_TYPE = "type"
        const val COL_CENTER_LAT = "centerLat"
        const val COL_CENTER_LON = "centerLon"
        const val COL_ZOOM = "zoom"
        const val COL_POINTS_JSON = "points_json"
    }
}
