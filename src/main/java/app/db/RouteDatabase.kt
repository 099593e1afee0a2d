package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.miberen.mapapp.R.string as CommonStrings
import db.DatabaseHolder
import app.kml.BaseFileExporter
import app.kml.GpxReader
import app.kml.GpxWriter
import app.kml.ImportCallback
import app.kml.ImportResult
import app.kml.KmlExporter
import app.kml.KmlReader
import app.kml.KmlWriter2
import app.kml.KmzReader
import app.kml.TcxTrackParser
import app.kml.TrackImporter
import com.miberen.mapapp.R.string as StringRes
import app.route.RouteInfo
import app.route.RouteResult
import app.route.SegmentType
import app.route.TrackPoint
import app.util.AppLog
import app.util.GeoUtils
import app.util.IntListCodec
import app.util.PathSimplifier
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.FileShareHelper.ExportFormat
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteListenerSource
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.model.RouteInstruction.TurnSign
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * The route 'database' or better persistence implemented as simple SQLite database.
 */
class RouteDatabase internal constructor(context: Context) : DatabaseProvider, DatabaseHolder,
    RouteListenerSource {

    /**
     * The application context is kept rather than the context passed in, because it lives as long
     * as the process. copyRoute and buildFileName use it to look up strings.
     */
    private val appContext = context.applicationContext

    /**
     * Opens "routes.db" at schema version 12. SQLiteOpenHelper calls onCreate on a fresh install,
     * which builds the current schema directly, and calls onUpgrade only when an existing file
     * carries a lower version.
     */
    class RouteDbHelper(context: Context) : SQLiteOpenHelper(context, "routes.db", null, 12) {

        /**
         * The index is shared by onCreate and the version 5 upgrade step. It has no IF NOT EXISTS,
         * so running it a second time against the same file throws.
         */
        private val routePointIndexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        /**
         * Builds all four tables with every column up to version 12, so a fresh install never
         * passes through onUpgrade.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // Any SQLException is only logged. If a statement fails, the tables created before it
            // remain and the later statements in this block do not run.
            try {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "name TEXT," +
                            "activity TEXT," +
                            "desc TEXT," +
                            "icon INTEGER," +
                            "distance DOUBLE," +
                            "points INTEGER," +
                            "time INTEGER," +
                            "elev INTEGER DEFAULT 0," +
                            "src INTEGER DEFAULT 0," +
                            "rtime INTEGER," +
                            "bbox TEXT," +
                            "vehicle TEXT," +
                            "ascend DOUBLE," +
                            "descend DOUBLE," +
                            "imported INTEGER," +
                            "type INTEGER DEFAULT 0," +
                            "provider TEXT," +
                            "profile TEXT," +
                            "instrRef TEXT," +
                            "itemType INTEGER DEFAULT 0," +
                            "parentId INTEGER DEFAULT -1," +
                            "global_id INTEGER DEFAULT -1);"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "lat DOUBLE NOT NULL," +
                            "lon DOUBLE NOT NULL," +
                            "alt DOUBLE," +
                            "label TEXT);"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "lat DOUBLE NOT NULL," +
                            "lon DOUBLE NOT NULL," +
                            "alt DOUBLE);"
                )
                // The instructions table stores turn-by-turn text per route. saveRoute writes it
                // and queryInstructions reads it back.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "txt TEXT," +
                            "distance DOUBLE," +
                            "rtime INTEGER," +
                            "interval TEXT," +
                            "sign INTEGER DEFAULT 0," +
                            "exit_no INTEGER," +
                            "turn_angle DOUBLE);"
                )

                // add db indices
                db.execSQL(routePointIndexSql)
            } catch (e: SQLException) {
                AppLog.logError(e)
            }
        }

        /**
         * Each step is gated by oldVersion < N && newVersion >= N, so a single upgrade runs every
         * missing step in ascending order. For example, going from 3 to 12 runs steps 4 through 12
         * and skips 2 and 3.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                // Versions 2 and 3 run without a transaction or try/catch, so a failure here
                // propagates out of onUpgrade.
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }

            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "lat DOUBLE NOT NULL," +
                            "lon DOUBLE NOT NULL," +
                            "alt DOUBLE);"
                )
            }

            // From version 4 on, each step wraps its statements in an inner try inside a
            // transaction. A failing statement (such as adding a column that already exists) is
            // logged. The transaction is still marked successful, so statements that succeeded
            // before the failure are committed and the rest of that step is skipped.
            if (oldVersion < 4 && newVersion >= 4) {
                AppLog.log("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    try {
                        db.execSQL(
                            "ALTER TABLE routes " +
                                    "ADD COLUMN itemType INTEGER DEFAULT 0;"
                        )
                        db.execSQL(
                            "ALTER TABLE routes " +
                                    "ADD COLUMN parentId INTEGER DEFAULT -1;"
                        )
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Creates the index on routepoints.route_id that onCreate also builds, so an existing
            // database reaches the same indexed state as a fresh one.
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    try {
                        AppLog.log("Upgrading route db to version 5. Creating index and adding column...")
                        AppLog.log(routePointIndexSql)
                        db.execSQL(routePointIndexSql)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    try {
                        AppLog.log("Upgrading route db to version 6. Adding column elev...")
                        db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // --- routing related cols added in version 7
            if (oldVersion < 7 && newVersion >= 7) {
                // Six columns are added in order. If one ALTER fails, the columns before it are
                // kept and the ones after it are not added in this step.
                AppLog.log("Upgrading route db to version 7. Adding routing columns ...")

                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 8 && newVersion >= 8) {
                // CREATE TABLE IF NOT EXISTS lets this step pass when the table is already there.
                AppLog.log("Upgrading route db to version 8. Adding route instructions table ...")

                db.beginTransaction()
                try {
                    try {
                        db.execSQL(
                            "CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "route_id INTEGER NOT NULL," +
                                    "txt TEXT," +
                                    "distance DOUBLE," +
                                    "rtime INTEGER," +
                                    "interval TEXT," +
                                    "sign INTEGER DEFAULT 0," +
                                    "exit_no INTEGER," +
                                    "turn_angle DOUBLE);"
                        )
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE routes ADD COLUMN type INTEGER DEFAULT 0;")
                        db.execSQL("ALTER TABLE routes ADD COLUMN provider TEXT;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE routes ADD COLUMN profile TEXT;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    try {
                        db.execSQL("ALTER TABLE routes ADD COLUMN instrRef TEXT;")
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * The companion holds the column projections shared by the query methods. Every column that a
     * reader looks up with getColumnIndexOrThrow must appear in its projection, or the lookup
     * throws.
     */
    companion object : LazyHolder<Context, RouteDatabase>(RouteDatabaseFactory) {
        /**
         * This is the projection queryRoutes reads. vehicle, ascend, descend and bbox are written
         * by saveRoute but are not listed, so they are never read back into RouteInfo.
         */
        private val routeColumns = arrayOf(
            "_id",
            "name",
            "activity",
            "desc",
            "icon",
            "distance",
            "points",
            "time",
            "rtime",
            "elev",
            "src",
            "provider",
            "profile",
            "instrRef",
            "imported",
            "itemType",
            "parentId",
            "global_id"
        )

        /**
         * Includes label because readGeoPoint reads it. The contour projection below has no label,
         * and queryContourPoints does not look one up.
         */
        private val routePointColumns = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt",
            "label"
        )

        private val contourColumns = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt"
        )

        /**
         * The projection used by queryInstructions, and by queryRoutes only to test whether any
         * instruction rows exist.
         */
        private val instructionColumns = arrayOf(
            "_id",
            "route_id",
            "txt",
            "distance",
            "rtime",
            "interval",
            "sign",
            "exit_no",
            "turn_angle"
        )
    }

    /**
     * Opening the writable database here runs onCreate or onUpgrade synchronously inside the
     * constructor. Any failure to open the file surfaces as an exception from construction.
     */
    private val database: SQLiteDatabase = RouteDbHelper(appContext).writableDatabase

    /**
     * Guarded by synchronized blocks in addListener and removeListener.
     */
    private val listeners = ArrayList<RouteChangeListener>()

    /**
     * Stores an imported track as a new route. It returns a one-element array holding the new row
     * id, or null if anything throws. Because SQLiteDatabase.insert returns -1 instead of throwing
     * on a failed insert, the id can also be -1.
     */
    private fun insertRouteData(trackPoints: ArrayList<TrackPoint>, name: String, doSimplify: Boolean): LongArray? {
        // The distance is measured on the full input before any simplification, so the stored
        // distance reflects the original track, not the reduced point list.
        val distance = GeoUtils.pathLength(trackPoints)

        // When simplifying, the untouched input is kept so it can be written to routecontour. The
        // simplified points go to routepoints.
        val backupPoints = if (doSimplify) trackPoints else null
        val workPoints = if (doSimplify) {
            val pathSimplifier = PathSimplifier<TrackPoint>(
                PathSimplifier.Metric.DistanceMetric<TrackPoint>(),
                TrackPoint(0.0, 0.0)
            )

            // 25f is the tolerance handed to the simplifier together with the distance metric.
            // Fewer points come back, and their count is what the "points" column stores.
            pathSimplifier.simplify(25f, trackPoints)
        } else {
            trackPoints
        }

        try {
            database.beginTransaction()
            val cv = ContentValues()
            // A simplified import is marked by appending " (DP)" to its name. For example, "Route"
            // becomes "Route (DP)".
            cv.put("name", if (doSimplify) "${name} (DP)" else name)
            cv.put("points", workPoints.size)
            cv.put("distance", distance)
            cv.put("time", System.currentTimeMillis())
            // imported = 1 distinguishes these rows from routes written by saveRoute, which stores
            // 0. queryRoutes maps this column to roundTrip.
            cv.put("imported", 1)
            val insertID = database.insert("routes", "name", cv)

            // One ContentValues is reused for every point. route_id is set once, and lat/lon are
            // overwritten on each pass. Altitude is not written, so the alt column stays NULL for
            // these rows.
            val cvPoint = ContentValues()
            cvPoint.put("route_id", insertID)

            for (tp in workPoints) {
                cvPoint.put("lat", tp.latitude)
                cvPoint.put("lon", tp.longitude)
                database.insert("routepoints", "route_id", cvPoint)
            }

            // The contour table receives the original points only when simplification ran.
            // Otherwise getContourPoints returns null for this route.
            if (backupPoints != null && backupPoints.size > 0) {
                val cvContourPoint = ContentValues()
                cvContourPoint.put("route_id", insertID)
                for (j in backupPoints.indices) {
                    val tp = backupPoints[j]
                    cvContourPoint.put("lat", tp.latitude)
                    cvContourPoint.put("lon", tp.longitude)
                    database.insert("routecontour", "route_id", cvContourPoint)
                }
            }

            // Without this call, the endTransaction in finally would roll back the route row and
            // all of its points together.
            database.setTransactionSuccessful()

            return longArrayOf(insertID)
        } catch (e: Exception) {
            AppLog.logError(e)
        } finally {
            database.endTransaction()
        }
        // Reached only when an exception was caught and logged; the transaction has already been
        // rolled back.
        return null
    }

    /**
     * Builds a point from the current cursor row. It expects the lat, lon and alt columns and
     * tries to read label.
     */
    private fun readGeoPoint(c: Cursor): com.miberen.mapapp.model.AGeoPoint {
        val latitude = c.getDouble(c.getColumnIndexOrThrow("lat"))
        val longitude = c.getDouble(c.getColumnIndexOrThrow("lon"))
        val altitude = c.getFloat(c.getColumnIndexOrThrow("alt"))
        val p = AGeoPoint(latitude, longitude, altitude)

        // A missing label column or a read failure is only logged, and the point is still returned
        // without the extra.
        try {
            val label = c.getString(c.getColumnIndexOrThrow("label"))

            // NULL and empty labels are both treated as "no label", so updateRoute will not write
            // an empty label back for such a point.
            if (label != null && label.isNotEmpty()) {
                p.putExtra("label", label)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return p
    }

    /**
     * Counts every row in routes, folders included. It returns -1 if the statement fails.
     */
    fun countRoutes(): Long {
        try {
            val query = "SELECT COUNT(_id) FROM routes"
            val seq = database.compileStatement(query)
            return seq.simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1L
    }

    /**
     * Returns an empty list, never null, when the route has no points. No ORDER BY is passed, so
     * the rows come in whatever order the database yields.
     */
    fun getRoutePoints(routeID: Long): ArrayList<com.miberen.mapapp.model.AGeoPoint> {
        return queryRoutePoints(
            "route_id=?",
            arrayOf(routeID.toString()),
            null
        )
    }

    /**
     * Limited to one row with no ORDER BY, so the start point is the first row the database
     * returns for this route_id. It returns null when the route has no points.
     */
    fun getStartPoint(routeID: Long): com.miberen.mapapp.model.AGeoPoint? {
        database.query(
            "routepoints",
            routePointColumns,
            "route_id=?",
            arrayOf(routeID.toString()),
            null,
            null,
            null,
            "1"
        ).use { cur ->
            if (cur.moveToFirst()) {
                return readGeoPoint(cur)
            }
        }
        return null
    }

    private fun queryRoutePoints(selection: String?, selectionArgs: Array<String>?, orderBy: String?): ArrayList<com.miberen.mapapp.model.AGeoPoint> {
        database.query(
            "routepoints",
            routePointColumns,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        ).use { c ->
            val result = ArrayList<com.miberen.mapapp.model.AGeoPoint>()
            // moveToNext on a fresh cursor moves to the first row, so this loop visits every row
            // and leaves the result empty for an empty cursor.
            while (c.moveToNext()) {
                result.add(readGeoPoint(c))
            }

            return result
        }
    }

    /**
     * Unlike getRoutePoints, this returns null instead of an empty list when no contour rows
     * exist. Callers such as copyRoute and exportData depend on that null.
     */
    fun getContourPoints(routeID: Long): ArrayList<com.miberen.mapapp.model.AGeoPoint>? {
        return queryContourPoints(
            "route_id=?",
            arrayOf(routeID.toString()),
            null
        )
    }

    private fun queryContourPoints(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): ArrayList<com.miberen.mapapp.model.AGeoPoint>? {
        database.query(
            "routecontour",
            contourColumns,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        ).use { c ->
            val result = ArrayList<com.miberen.mapapp.model.AGeoPoint>()
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
                val alt = c.getFloat(c.getColumnIndexOrThrow("alt"))
                result.add(AGeoPoint(lat, lon, alt))
            }

            // An empty result is turned into null, so callers see either null or a non-empty list.
            return if (result.isEmpty()) null else result
        }
    }

    /**
     * Goes through queryRoutes, so it includes the navigable/reversed probing. It returns null
     * when no row has this _id.
     */
    fun getRoute(routeID: Long): RouteInfo? {
        val routes = queryRoutes("_id=?", arrayOf(routeID.toString()), null, null)
        return routes.firstOrNull()
    }

    /**
     * Query a number of routes...some filters may be appied...use with care.
     * (NOTE: folders will be returned first.)
     *
     * @param selection the selection statement
     * @param selectionArgs the args for the selection
     * @param orderBy the order by
     * @param limit optional limit statement like '5,10'
     *
     * @return The list of matching [RouteInfo]s.
     */
    fun queryRoutes(selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: String?): ArrayList<app.route.RouteInfo> {
        // Collects routes one by one. If an exception interrupts the loop, the routes gathered so
        // far are still returned.
        val result = ArrayList<app.route.RouteInfo>()
        // This local projection shadows the companion's contourColumns. It is used only to test
        // whether any contour row exists.
        val contourColumns = arrayOf(
            "route_id",
            "lat",
            "lon"
        )

        try {
            // Folders (itemType 1) always sort ahead of routes (itemType 0), and the caller's
            // orderBy becomes the secondary key. For example, orderBy "name ASC" yields "itemType
            // DESC, name ASC".
            val orderByToUse = StringBuilder("itemType").append(" DESC")
            if (orderBy != null) {
                orderByToUse.append(", ").append(orderBy)
            }

            database.query(
                "routes",
                routeColumns,
                selection,
                selectionArgs,
                null,
                null,
                orderByToUse.toString(),
                limit
            ).use { cRoutes ->
                if (cRoutes.moveToFirst()) {
                    // For each route row, two extra queries follow: one against routecontour and
                    // one against instructions. N routes therefore cost 1 + 2N queries.
                    do {
                        val routeID = cRoutes.getLong(cRoutes.getColumnIndexOrThrow("_id"))
                        val name = cRoutes.getString(cRoutes.getColumnIndexOrThrow("name"))

                        val ri = app.route.RouteInfo(routeID, name)

                        // Columns are mapped onto RouteInfo fields whose names differ from the
                        // column names: activity goes to label, desc to notes, icon to sequence,
                        // and points to duration.
                        ri.label = cRoutes.getString(cRoutes.getColumnIndexOrThrow("activity"))
                        ri.notes = cRoutes.getString(cRoutes.getColumnIndexOrThrow("desc"))
                        ri.sequence = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("icon"))
                        ri.distance = cRoutes.getDouble(cRoutes.getColumnIndexOrThrow("distance"))
                        ri.duration = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("points"))
                        ri.startTime = cRoutes.getLong(cRoutes.getColumnIndexOrThrow("time"))
                        // rtime feeds endTime. saveRoute writes ri.endTime into the same column,
                        // so the value round-trips.
                        ri.endTime = cRoutes.getLong(cRoutes.getColumnIndexOrThrow("rtime"))
                        // imported is 1 for routes from insertRouteData and 0 for routes from
                        // saveRoute, so roundTrip is true only for imported routes.
                        ri.roundTrip = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("imported")) > 0
                        ri.parentId = cRoutes.getLong(cRoutes.getColumnIndexOrThrow("parentId"))
                        ri.isFolder = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("itemType")) > 0
                        ri.setVisible(ri.isFolder) // the lists take a visible item for a folder (NamedItem)
                        // The elev column holds turnCount and src holds stops, matching what
                        // saveRoute writes into those columns.
                        ri.turnCount = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("elev"))
                        ri.stops = cRoutes.getInt(cRoutes.getColumnIndexOrThrow("src"))
                        ri.startLabel = cRoutes.getString(cRoutes.getColumnIndexOrThrow("provider"))
                        ri.endLabel = cRoutes.getString(cRoutes.getColumnIndexOrThrow("profile"))
                        // instrRef is written by saveRoute only when the route has POI points. For
                        // other rows SegmentType.fromValue receives the stored value, which may be
                        // NULL.
                        ri.segmentType = SegmentType.fromValue(cRoutes.getString(cRoutes.getColumnIndexOrThrow("instrRef")))

                        // closed is derived, not stored: any positive turnCount (elev column)
                        // marks the route closed.
                        ri.closed = ri.turnCount > 0

                        // in-memory only: set when the route has contour points
                        ri.navigable = false

                        // The cursor is closed inside apply. A failure in this query is not caught
                        // locally and ends the whole loop through the outer catch.
                        database.query(
                            "routecontour",
                            contourColumns,
                            "route_id=?",
                            arrayOf(routeID.toString()),
                            null, null, null, null
                        )?.apply {
                            if (moveToFirst() && count > 0) ri.navigable = true
                            close()
                        }

                        // The instruction probe has its own try/finally, so a failure here is only
                        // logged, the cursor is still closed, and the route is still added with
                        // reversed left unset.
                        var routeInstructionCursor: Cursor? = null
                        try {
                            routeInstructionCursor = database.query(
                                "instructions",
                                instructionColumns,
                                "route_id=?",
                                arrayOf(routeID.toString()),
                                null, null, null, null
                            )
                            // reversed is set whenever at least one instruction row exists for the
                            // route.
                            if (routeInstructionCursor != null && routeInstructionCursor.moveToFirst() && routeInstructionCursor.count > 0) {
                                ri.reversed = true
                            }
                        } catch (e: Exception) {
                            AppLog.logError(e)
                        } finally {
                            routeInstructionCursor?.close()
                        }

                        result.add(ri)
                    } while (cRoutes.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }

    /**
     * Get a list of [RouteInfo] objects for the given IDs
     *
     * @param routeIDs le IDs to retrieve.
     *
     * @return the list of retrieved [RouteInfo]s or null.
     */
    fun getRoutesByIds(routeIDs: List<Long>): List<app.route.RouteInfo>? {
        // An empty id list returns null rather than running a query. A non-empty list can still
        // yield an empty result.
        if (routeIDs.isEmpty()) return null
        val size = routeIDs.size
        val selectionArgs = Array(size) { "" }
        // One placeholder is added per id, so the values are bound and never spliced into the SQL.
        // For example, [5, 9] becomes "_id IN (?, ?)" with args ["5", "9"].
        val selection = StringBuilder("_id").append(" IN (")

        for (i in 0 until size) {
            selection.append("?")
            if (i < size - 1) selection.append(", ")
            selectionArgs[i] = routeIDs[i].toString()
        }
        selection.append(")")

        // Results follow queryRoutes ordering (folders first), not the order of routeIDs. Ids that
        // do not exist are simply absent.
        return queryRoutes(selection.toString(), selectionArgs, null, null)
    }

    /**
     * Get a list of [RouteInfo] objects for the given IDs
     *
     * @param routeIDs le IDs to retrieve.
     *
     * @return the list of retrieved [RouteInfo]s or null.
     */
    fun getRoutesByIdArray(routeIDs: LongArray) = getRoutesByIds(routeIDs.toList())

    /**
     * Makes a copy of the given route. Properties like the start time will be the current time;
     * also the type is 'route'
     *
     * @param routeID The id of the route to copy
     * @param reverse If set to true, reverse route points
     * @return in case of success the new Route ID or in any problem case -1
     */
    fun copyRoute(routeID: Long, reverse: Boolean): Long {
        // Returns -1 when the source route does not exist. A source with no route points also
        // yields -1, further down.
        val routeInfo = getRoute(routeID) ?: return -1L
        val newNameSb = StringBuilder()

        // A reversed copy becomes "<name> (<reversed>)". A plain copy uses the copyOf format
        // string with the old name as its argument.
        if (reverse) {
            newNameSb.append(routeInfo.getName()).append(" (")
                .append(appContext.getString(ResourceIds2.reversed)).append(")")
        } else {
            newNameSb.append(appContext.getString(ResourceIds2.copyOf, routeInfo.getName()))
        }

        // The renamed RouteInfo is passed to saveRoute, which stores it as a new row with the
        // current time and imported = 0.
        routeInfo.setName(newNameSb.toString())

        val bbox = BBox84()
        val points = getRoutePoints(routeID)
        val contourPoints = getContourPoints(routeID)
        return if (points.isNotEmpty()) {
            if (reverse) {
                points.reverse()
            }
            // Contour points are reversed only for a reversed copy. A plain copy keeps both lists
            // in their stored order.
            if (reverse && contourPoints != null && contourPoints.isNotEmpty()) {
                contourPoints.reverse()
                // The bounding box comes from the contour when reversing and a contour exists;
                // otherwise it comes from the route points.
                bbox.copyFrom(BBox84.fromPoints(contourPoints))
            } else {
                bbox.copyFrom(BBox84.fromPoints(points))
            }
            // saveRoute inserts a new row and returns its id, or -1 on failure. The source route
            // is left unchanged.
            saveRoute(RouteResult(routeInfo, bbox, points, contourPoints))
        } else {
            -1L
        }
    }

    /**
     * Inserts a route row plus its points, contour and instructions in one transaction. It returns
     * the new id, or -1 if any step throws, in which case everything is rolled back.
     */
    fun saveRoute(route: RouteResult): Long {
        val ri = route.routeInfo
        val now = System.currentTimeMillis()

        // The distance is measured on the via points when present, falling back to the settle
        // points. The "points" column, however, always counts the settle points.
        val dataPoints = route.getViaPoints() ?: route.routeSettlePoints
        val distance = GeoUtils.pathLength(dataPoints)

        var routeID = 0L

        try {
            database.beginTransaction()

            val cv = ContentValues()
            cv.put("name", ri.getName())
            cv.put("points", route.routeSettlePoints.size)
            cv.put("distance", distance)
            cv.put("rtime", ri.endTime)
            cv.put("time", now)
            cv.put("imported", 0)
            cv.put("vehicle", route.network)
            // ascend and descend store the route's center latitude and longitude. queryRoutes does
            // not read them back.
            cv.put("ascend", route.centerLat)
            cv.put("descend", route.centerLon)
            cv.put("elev", ri.turnCount)
            cv.put("src", ri.stops)
            cv.put("provider", ri.startLabel)
            // profile, instrRef and desc are written only when they have a value (a non-blank
            // value for desc). Otherwise those columns keep their defaults.
            ri.endLabel?.let { cv.put("profile", it) }
            if (route.hasPoiPoints()) cv.put("instrRef", ri.segmentType.value)
            cv.put("parentId", ri.parentId)
            ri.notes?.let {
                if (!it.isBlank()) cv.put("desc", ri.notes)
            }

            // The returned row id becomes route_id for every child row inserted below.
            routeID = database.insert("routes", "name", cv)

            // The ContentValues is cleared before each child table, so route columns never leak
            // into point or instruction inserts. Settle points go to routepoints without altitude.
            if (route.hasSettlePoints()) {
                cv.clear()
                cv.put("route_id", routeID)

                for (tp in route.routeSettlePoints) {
                    cv.put("lat", tp.latitude)
                    cv.put("lon", tp.longitude)
                    database.insert("routepoints", "route_id", cv)
                }
            }

            // Via points go to routecontour and, unlike settle points, include altitude.
            if (route.hasViaPoints()) {
                cv.clear()
                cv.put("route_id", routeID)
                for (tp in route.getViaPoints()!!) {
                    cv.put("lat", tp.latitude)
                    cv.put("lon", tp.longitude)
                    cv.put("alt", tp.altitude)
                    database.insert("routecontour", "route_id", cv)
                }
            }

            // Each instruction stores its text, duration and distance. The distance column
            // receives getDistance2().
            if (route.hasPoiPoints()) {
                cv.clear()
                cv.put("route_id", routeID)
                for (rii in route.getPoiPoints()!!) {
                    cv.put("txt", rii.getText())
                    cv.put("rtime", rii.getDurationMs())
                    cv.put("distance", rii.getDistance2())
                    // The start and end index are packed as a two-element IntArray and encoded by
                    // IntListCodec. queryInstructions decodes them with parseIntList and reads
                    // index 0 and index 1.
                    cv.put("interval", IntListCodec.toSemicolonString(IntArray(2).apply {
                        this[0] = rii.getStartIndex()
                        this[1] = rii.getEndIndex()
                    })
                    )
                    // The enum ordinal is stored, and queryInstructions indexes TurnSign.entries
                    // with it. Reordering TurnSign changes the meaning of stored rows.
                    cv.put("sign", rii.turnType.ordinal)

                    // The exit number and the value of getDistance() are written only for the two
                    // roundabout signs. They land in exit_no and turn_angle, which
                    // queryInstructions reads back only for those signs.
                    if (rii.turnType == TurnSign.UseRoundabout ||
                        rii.turnType == TurnSign.UseRoundaboutLeft
                    ) {
                        cv.put("exit_no", rii.getTurnIndex())
                        cv.put("turn_angle", rii.getDistance())
                    }

                    database.insert("instructions", "route_id", cv)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
            // Signals failure to the caller. The endTransaction in finally rolls back all inserts
            // because setTransactionSuccessful was never reached.
            routeID = -1L
        } finally {
            database.endTransaction()
        }
        return routeID
    }

    /**
     * Rewrites the route row and replaces all of its routepoints. The contour and instruction rows
     * are left untouched. It returns ri.id, or -1 on failure.
     */
    fun updateRoute(ri: RouteInfo, points: List<com.miberen.mapapp.model.AGeoPoint>): Long {
        var routeID = ri.id

        try {
            val selArgs = arrayOf(ri.id.toString())
            database.beginTransaction()

            val now = System.currentTimeMillis()
            // The distance and point count are recomputed from the new points, and time is reset
            // to now.
            val distance = GeoUtils.pathLength(points)

            val cv = ContentValues()
            cv.put("name", ri.getName())
            cv.put("points", points.size)
            cv.put("distance", distance)
            cv.put("time", now)
            database.update("routes", cv, "_id=?", selArgs)

            // All existing points are deleted before the new ones are inserted. Doing both inside
            // one transaction means a failure leaves the old points in place.
            database.delete("routepoints", "route_id=?", selArgs)
            cv.clear()
            cv.put("route_id", ri.id)
            for (i in points.indices) {
                val p = points[i]
                cv.put("lat", p.latitude)
                cv.put("lon", p.longitude)
                // When a point has no label, the key is removed so that the previous point's label
                // is not carried over through the reused ContentValues. Altitude is not written.
                val label = p.getExtra("label")
                if (label != null) {
                    cv.put("label", label)
                } else {
                    cv.remove("label")
                }
                database.insert("routepoints", "route_id", cv)
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
            routeID = -1L
        } finally {
            database.endTransaction()
        }
        return routeID
    }

    /**
     * Removes the route row, its routepoints and its routecontour rows as one transaction. Errors
     * are logged and not rethrown.
     */
    private fun deleteRoute(routeID: Long) {
        try {
            database.beginTransaction()
            val args = arrayOf(routeID.toString())
            database.delete("routes", "_id=?", args)
            database.delete("routepoints", "route_id=?", args)
            database.delete("routecontour", "route_id=?", args)
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete a bunch of routes
     *
     * @param routeIDs the list of routes to delete
     */
    fun deleteRoutes(routeIDs: LongArray) {
        // Runs deleteRoute for each id inside an outer transaction. On Android, a nested
        // transaction that ends without being marked successful causes the whole outer transaction
        // to roll back.
        try {
            database.beginTransaction()
            for (id in routeIDs) {
                deleteRoute(id)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Applies arbitrary column values to one route. Listeners are notified only when at least one
     * row changed, and the return value reports the same condition.
     */
    fun updateRouteValues(routeID: Long, cv: ContentValues): Boolean {
        val rCount = database.update("routes", cv, "_id=?", arrayOf(routeID.toString()))
        if (rCount > 0) notifyRoutesChanged(longArrayOf(routeID))
        return rCount > 0
    }

    fun updateRouteInfo(ri: RouteInfo): Boolean {
        val cv = ContentValues()
        cv.put("name", ri.getName())
        // A null note is stored as NULL, clearing any previous description.
        cv.put("desc", ri.notes)

        return updateRouteValues(ri.id, cv)
    }

    /**
     * Folders live in the routes table and are distinguished only by itemType = 1. It returns the
     * new row id, or -1 if insert fails. No listeners are notified.
     */
    fun createFolder(ctx: Context, name: String): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", ctx.getString(ResourceIds2.folderDesc))
        cv.put("time", System.currentTimeMillis())
        cv.put("itemType", 1)

        return database.insert("routes", "name", cv)
    }

    /**
     * Loads every name (folders included), trimmed and lower-cased, then appends the first number
     * that gives an unused name. For example, with "route 1" and "route 2" taken, "Route" yields
     * "Route 3".
     */
    fun uniqueName(baseName: String): String {
        val columns = arrayOf("_id", "name")
        val names = ArrayList<String>()

        database.query("routes", columns, null, null, null, null, null).use { c ->
            if (c.moveToFirst()) {
                do {
                    names.add(c.getString(c.getColumnIndexOrThrow("name")).trim().lowercase())
                } while (c.moveToNext())
            }
        }

        val test = StringBuilder(baseName).append(" ")

        // Only numbers 1 through 998 are tried. The comparison ignores case because both sides are
        // lower-cased.
        for (i in 1..998) {
            val len = test.length
            test.append(i.toString())
            if (test.toString().lowercase() !in names) return test.toString()
            // Truncates back to "<baseName> " so the next number replaces the previous one instead
            // of being appended to it.
            test.delete(len, test.length)
        }

        // Reached only when all 998 numbered names are taken, and returns the base name unchanged.
        return baseName
    }

    /**
     * Exposes the same writable handle the rest of the class uses.
     */
    override fun getDatabase(): SQLiteDatabase = database

    /**
     * Return the folders that exist - all with itemType == 1
     *
     * @return list of folders
     */
    override fun getFolders(): List<NamedItem> {
        // Only _id and name are read from the cursor; the other listed columns are fetched but
        // unused.
        val columns = arrayOf(
            "_id",
            "name",
            "desc",
            "icon",
            "itemType",
            "global_id"
        )
        val result = ArrayList<NamedItem>()

        // Sorted by name, and every result is created with the folder flag set to true.
        database.query(
            "routes",
            columns,
            "itemType=?",
            arrayOf("1"),
            null,
            null,
            "name ASC"
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("_id"))
                val name = c.getString(c.getColumnIndexOrThrow("name"))
                result.add(NamedItem(id, name, true))
            }
        }

        return result
    }

    /**
     * Writes only the parentId of each item. The items must be RouteInfo instances, because each
     * one is cast.
     */
    fun updateParentIds(items: List<NamedItem>) {
        val db = database
        db.beginTransaction()
        try {
            try {
                val cv = ContentValues()

                for (item in items) {
                    // A failing cast is caught by the inner catch, and the transaction is still
                    // marked successful. The updates made before the failing item are committed;
                    // the rest are skipped.
                    val routeInfo = item as RouteInfo

                    cv.put("parentId", routeInfo.parentId)
                    db.update("routes", cv, "_id=?", arrayOf(routeInfo.id.toString()))
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Get the instructions of a route.
     *
     * @param routeID the ID of the route to retrieve the instructions for.
     * @return the instructions of the given route or null if there are none
     */
    fun getInstructions(routeID: Long): ArrayList<RouteInstruction>? {
        // Returns null when the route has no instructions, otherwise the rows in database order.
        return queryInstructions(
            "route_id =?",
            arrayOf(routeID.toString()),
            null
        )
    }

    /**
     * Rebuilds RouteInstruction objects from rows written by saveRoute. A cursor with no rows
     * returns null instead of an empty list.
     */
    private fun queryInstructions(selection: String?, selectionArgs: Array<String>?, orderBy: String?): ArrayList<RouteInstruction>? {
        database.query(
            "instructions",
            instructionColumns,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        ).use { c ->

            val result = ArrayList<RouteInstruction>()
            if (c.moveToFirst()) {
                do {
                    val instruction = RouteInstruction()
                    // The row's _id is what gets stored through setTimestampMs.
                    instruction.setTimestampMs(c.getLong(c.getColumnIndexOrThrow("_id")))
                    instruction.setText(c.getString(c.getColumnIndexOrThrow("txt")))
                    instruction.setDistance(c.getDouble(c.getColumnIndexOrThrow("distance")))
                    instruction.setDurationMs(c.getLong(c.getColumnIndexOrThrow("rtime")))
                    // The stored ordinal indexes TurnSign.entries directly. A value outside the
                    // current enum range throws.
                    instruction.setSign(TurnSign.entries.toTypedArray()[c.getInt(c.getColumnIndexOrThrow("sign"))])
                    val interval = IntListCodec.parseIntList(c.getString(c.getColumnIndexOrThrow("interval")))
                    // When the interval cannot be parsed, the start and end indices keep their
                    // defaults.
                    interval?.let {
                        instruction.setStartIndex(it[0])
                        instruction.setEndIndex(it[1])
                    }
                    // Roundabout fields are read only for the two roundabout signs, mirroring
                    // saveRoute, which writes them only for those signs.
                    if (instruction.turnType.code == TurnSign.UseRoundabout.code ||
                        instruction.turnType.code == TurnSign.UseRoundaboutLeft.code
                    ) {
                        instruction.setExitNumber(c.getInt(c.getColumnIndexOrThrow("exit_no")))
                        instruction.setTurnAngleDeg(c.getDouble(c.getColumnIndexOrThrow("turn_angle")))
                    }

                    result.add(instruction)
                } while (c.moveToNext())
            } else return null

            return result
        }
    }

    /**
     * Count the route instructions for the route with the given ID.
     *
     * @param routeID The ID of the route to retrieve the instruction count for.
     * @return The number of instructions or -1 in case of failure.
     */
    fun countInstructions(routeID: Long): Long {
        // Returns the instruction count for the route, or -1 if the statement fails.
        try {
            val query = "SELECT COUNT(*) FROM instructions " +
                "WHERE route_id=$routeID"
            val seq = database.compileStatement(query)
            return seq.simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1L
    }

    override fun addListener(l: RouteChangeListener) {
        // Changes to the list are serialized on the list itself.
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    override fun removeListener(l: RouteChangeListener): Boolean = synchronized(listeners) {
        listeners.remove(l)
    }

    /**
     * Notify the change-listeners about route changes.
     *
     * @param routeIDs the IDs of the changed routes.
     */
    private fun notifyRoutesChanged(routeIDs: LongArray) {
        // Each listener receives the ROUTE type and the same id array. Within this class, only
        // updateRouteValues triggers this.
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onRouteChanged(RouteChangeListener.RouteType.ROUTE, routeIDs)
            }
        }
    }

    /**
     * Loads each requested route and writes them all into one file of the chosen format. It
     * returns null for an empty id array and skips ids with no route row.
     */
    override fun exportData(
        ctx: Context,
        format: ExportFormat,
        toDir: File,
        name: String?,
        itemIDs: LongArray
    ): File? {
        if (itemIDs.isEmpty()) return null
        val routeResults = ArrayList<RouteResult>()
        val routeInfos = ArrayList<RouteInfo>()

        for (id in itemIDs) {
            val routeInfo = getRoute(id)
            if (routeInfo == null) continue

            val points = getRoutePoints(id)
            val contourPoints = getContourPoints(id)
            // The contour is preferred when present. getRoutePoints never returns null, so every
            // existing route reaches the bounding box step.
            val resultPoints = contourPoints ?: points
            if (resultPoints == null) continue

            val bbox = BBox84.fromPoints(resultPoints)

            val rr = RouteResult(routeInfo, bbox, points, contourPoints, null)
            routeResults.add(rr)
            routeInfos.add(routeInfo)
        }

        // A caller-supplied name only gets the format's extension added. Otherwise a name is built
        // from the collected routes.
        val fileName = name?.let { FileShareHelper.withExtension(it, format) } ?: buildFileName(format, routeInfos)
        val outFile = File(toDir, fileName)

        // Only GPX, KML and KMZ have writers here. Any other format throws
        // IllegalArgumentException after the routes are loaded and before any file is written.
        val exporter: BaseFileExporter? = when (format) {
            ExportFormat.GPX -> GpxWriter(ctx.getString(CommonStrings.appName))
            ExportFormat.KML -> KmlWriter2()
            ExportFormat.KMZ -> KmlExporter()
            else -> null
        }

        if (exporter == null) {
            throw IllegalArgumentException()
        }

        // All collected routes go to a single export call writing to outFile.
        exporter.export(ctx, outFile, routeResults, null)

        return outFile
    }

    /**
     * build a (file-) name based on the given route information.
     *
     * @param format the expected export format.
     * @param routeInfos the routes to get the combined name for.
     * @return the generated combined/ default name.
     */
    private fun buildFileName(format: ExportFormat, routeInfos: ArrayList<RouteInfo>): String {
        // A singular and a plural label are both passed, so the helper can pick a name suited to
        // the number of routes.
        val all = appContext.getString(StringRes.route)
        val both = appContext.getString(ResourceIds2.routes)
        return FileShareHelper.buildNameWithExtension(format, all, both, routeInfos)
    }

    /**
     * Reads a track file and stores its first segment as one new route, returning the new id
     * array. It returns null when there is no reader for the format or no usable points.
     */
    @Throws(IOException::class, JSONException::class)
    fun importRoute(
        ctx: Context,
        format: ExportFormat?,
        uri: Uri,
        folderName: String?,
        callback: ImportCallback?,
        options: ImportOptions?
    ): LongArray? {
        // The format comes from the argument, then from detection on the URI. If neither yields
        // one, an IllegalArgumentException with a localized message is thrown.
        val formatToUse = format ?: FileShareHelper.formatFromUri(ctx, uri) ?: throw IllegalArgumentException(
            ctx.getString(StringRes.unsupportedFormat)
        )
        val optionsToUse = options ?: ImportOptions()

        // TCX can be imported here even though exportData has no writer for it.
        val routeImportReader: TrackImporter? = when (formatToUse) {
            ExportFormat.GPX -> GpxReader(true)
            ExportFormat.KML -> KmlReader()
            ExportFormat.KMZ -> KmzReader()
            ExportFormat.TCX -> TcxTrackParser()
            else -> null
        }

        if (routeImportReader != null) {
            try {
                val importResult = ImportResult()
                routeImportReader.importFromUri(ctx, importResult, uri, callback)

                // Only the first track's first segment is stored; any further tracks or segments
                // in the file are ignored.
                if (importResult.tracks.isNotEmpty()) {
                    val kmlTrack = importResult.tracks[0]
                    if (kmlTrack.hasSegments()) {
                        val trackPoints = kmlTrack.getSegments().first().getPoints()
                        if (!trackPoints.isNullOrEmpty()) {
                            // folderName, when given, becomes the route's name; otherwise the
                            // generic route label is used.
                            val nameToUse = folderName ?: ctx.getString(StringRes.route)
                            // insertRouteData may itself return null if the insert transaction
                            // fails.
                            return insertRouteData(
                                kmlTrack.getSegments().first().getPoints()!!,
                                nameToUse,
                                optionsToUse.isSimplify
                            )
                        }
                    }
                }
            } catch (e: SAXException) {
                // Parser errors are rethrown as IOException carrying the message. Other exceptions
                // propagate unchanged.
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

}
