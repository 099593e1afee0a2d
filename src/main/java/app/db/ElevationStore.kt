/*
 * Caches elevation profiles for tracks in a local SQLite database and fetches missing ones from a
 * web API. Each profile is one row in elevation_profiles, keyed by item type, item ID and segment.
 * Its altitude and distance samples sit in elevation_alts_and_dists and point back to that row.
 * Readers such as getTrackProfile, getSegmentProfile and loadProfile build a Route from those
 * rows. getOrFetchProfileAsync first looks for stored profile IDs; otherwise it posts the points,
 * stores the JSON reply through storeElevationResult and hands an ElevationResult to a
 * ProfileCallback. Segment -1 stands for the whole track throughout.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.route.GeoPoint
import app.route.Route
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.optLong
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.WebApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built only through the companion. One writable database is opened in the constructor and used by
 * every method, including those run on the IO dispatcher.
 */
class ElevationStore private constructor(context: Context) {

    /**
     * Holding the application context rather than the caller's keeps the store from retaining an
     * activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Opening the database here runs ElevationDbHelper.onCreate or onUpgrade on first use, so
     * construction can touch disk.
     */
    private val db: SQLiteDatabase = ElevationDbHelper(appContext).writableDatabase

    /**
     * Reads the whole-track profile that fetchTrackElevation stores under ITEM_TYPE_TRACK with
     * segment -1.
     */
    fun getTrackProfile(trackID: Long): Route? {
        return getElevationProfile(ITEM_TYPE_TRACK, trackID, -1)
    }

    /**
     * Passing segment -1 merges all per-segment profiles of the track, as handled in
     * getElevationProfile.
     */
    fun getSegmentProfile(trackID: Long, segment: Int): Route? {
        return getElevationProfile(ITEM_TYPE_TRACK_SEGMENT, trackID, segment)
    }

    private fun getElevationProfile(itemType: Int, itemID: Long, segment: Int): Route? {
        //-- segment -1: merge the stored profiles of all segments
        if (itemType == ITEM_TYPE_TRACK_SEGMENT && segment == -1) {
            // Rows come back ordered by segment. IDs [7, 9, 12] for segments 0, 1 and 2 load 7
            // first, then append 9 and 12 in that order. With zero or one row the code falls
            // through to the exact lookup below.
            val list = queryItemProfileIds(itemID)
            val listSize = list?.size ?: 0
            if (list != null && listSize > 1) {
                var route = loadProfile(list.first())
                for (i in 1 until listSize) {
                    val profileID = list[i]
                    val tmpR = loadProfile(profileID)
                    // A profile that fails to load is skipped, so the merged route can lack a
                    // segment without any error. If the first profile is null, nothing is appended
                    // and null is returned.
                    if (tmpR != null && route != null) {
                        route.append(tmpR)
                    }
                }

                return route
            }
        }

        // A value of -1 from queryProfileId means no row matched.
        val profileID = queryProfileId(itemType, itemID, segment)
        if (profileID != -1L) {
            return loadProfile(profileID)
        }

        return null
    }

    private fun findProfileId(trackID: Long, segment: Int): Long {
        return queryProfileId(ITEM_TYPE_TRACK_SEGMENT, trackID, segment)
    }

    /**
     * Returns the _id of the first row matching all three keys. Returns -1 when none matches or
     * the cursor is null.
     */
    private fun queryProfileId(itemType: Int, itemID: Long, segment: Int): Long {
        val cursor = db.query(TBL_ELEVATION_PROFILES,
            arrayOf(TBL_ELEVATION_PROFILES_COL_PID, TBL_ELEVATION_PROFILES_ITEM_TYPE,
                TBL_ELEVATION_PROFILES_ITEM_ID, TBL_ELEVATION_PROFILES_SEGMENT),
            TBL_ELEVATION_PROFILES_ITEM_TYPE + "=? AND " + TBL_ELEVATION_PROFILES_ITEM_ID + "=? AND " + TBL_ELEVATION_PROFILES_SEGMENT + "=?",
            arrayOf(itemType.toString(), itemID.toString(), segment.toString()), null, null, null)

        cursor?.use {
            if (it.moveToFirst()) {
                return it.getLong(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_PID))
            }
        }

        return -1
    }

    /**
     * Lists the IDs of every per-segment profile of one item, sorted by segment. The list is empty
     * when none is stored, and null only if the query yields no cursor.
     */
    private fun queryItemProfileIds(itemID: Long): ArrayList<Long>? {
        val cursor = db.query(TBL_ELEVATION_PROFILES,
            arrayOf(TBL_ELEVATION_PROFILES_COL_PID, TBL_ELEVATION_PROFILES_ITEM_TYPE,
                TBL_ELEVATION_PROFILES_ITEM_ID, TBL_ELEVATION_PROFILES_SEGMENT),
            TBL_ELEVATION_PROFILES_ITEM_TYPE + "=? AND " + TBL_ELEVATION_PROFILES_ITEM_ID + "=?",
            arrayOf(ITEM_TYPE_TRACK_SEGMENT.toString(), itemID.toString()), null, null,
            TBL_ELEVATION_PROFILES_SEGMENT + " ASC")

        cursor?.use {
            val ids = ArrayList<Long>()

            while (it.moveToNext()) {
                ids.add(it.getLong(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_PID)))
            }

            return ids
        }

        return null
    }

    /**
     * Builds a Route from one profile row plus its samples. Logs and returns null when no row has
     * that _id.
     */
    fun loadProfile(profileID: Long): Route? {
        var length = 0.0
        var minAlt = 0.0
        var maxAlt = 0.0
        var gain = 0.0
        var loss = 0.0
        var id: Long = -1
        db.query(TBL_ELEVATION_PROFILES, PROFILE_COLUMNS,
            TBL_ELEVATION_PROFILES_COL_PID + "=?", arrayOf(profileID.toString()), null, null,
            null, null)?.use {
            // The summary values stay 0.0 unless the row is found, and id stays -1 to signal a
            // miss to the check below.
            if (it.moveToFirst()) {
                id = it.getLong(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_PID))
                length = it.getDouble(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_LEN))
                minAlt = it.getDouble(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_MIN_ALT))
                maxAlt = it.getDouble(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_MAX_ALT))
                gain = it.getDouble(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_GAIN))
                loss = it.getDouble(it.getColumnIndex(TBL_ELEVATION_PROFILES_COL_LOSS))
            }
        }

        if (id != -1L) {
            val alts = ArrayList<Double>()
            val dists = ArrayList<Double>()
            db.query(TBL_ELEVATIONS, arrayOf(TBL_ELEVATION_COL_PROFILE_ID,
                TBL_ELEVATION_COL_DATA_ALT, TBL_ELEVATION_COL_DATA_DIST),
                TBL_ELEVATION_COL_PROFILE_ID + "=?", arrayOf(id.toString()), null, null, null)
                ?.use {
                    // Each sample row supplies one altitude and its distance, so alts and dists
                    // always end up the same length.
                    while (it.moveToNext()) {
                        val alt = it.getDouble(it.getColumnIndex(TBL_ELEVATION_COL_DATA_ALT))
                        alts.add(alt)
                        val dist = it.getDouble(it.getColumnIndex(TBL_ELEVATION_COL_DATA_DIST))
                        dists.add(dist)
                    }
                }
            val route = Route()
            route.setData(alts, dists, length, minAlt, maxAlt, gain, loss)
            route.provider = 2
            return route
        }

        AppLog.logDebug("Error fetching elevation profile !!!")
        return null
    }

    /**
     * Removes one profile and its samples in one transaction. Samples go first, so no row in
     * elevation_alts_and_dists is left pointing at a missing profile. Returns true unless an
     * exception was caught and logged, in which case both deletes are rolled back.
     */
    private fun deleteProfile(profileID: Long): Boolean {
        try {
            db.beginTransaction()
            val args = arrayOf(profileID.toString())
            db.delete(TBL_ELEVATIONS, TBL_ELEVATION_COL_PROFILE_ID + "=?", args)
            val row = db.delete(TBL_ELEVATION_PROFILES, TBL_ELEVATION_PROFILES_COL_PID + "=?", args)
            db.setTransactionSuccessful()
            return row != -1
        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
        } finally {
            db.endTransaction()
        }

        return false
    }

    /**
     * Deletes every per-segment profile of the track and returns false when none is stored. Each
     * deleteProfile call opens a transaction nested in this one, and Android commits nested work
     * only when this outer transaction ends successfully.
     */
    fun deleteTrackProfiles(trackID: Long): Boolean {
        val ids = queryItemProfileIds(trackID)
        if (!ids.isNullOrEmpty()) {
            try {
                db.beginTransaction()
                for (id in ids) {
                    deleteProfile(id)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return true
        }

        return false
    }

    /**
     * Segment -1 deletes all segment profiles of the track. Otherwise only the matching one is
     * deleted, and the method returns false when it is not stored.
     */
    fun deleteProfiles(trackID: Long, segment: Int): Boolean {
        if (segment == -1) {
            return deleteTrackProfiles(trackID)
        }

        val id = queryProfileId(ITEM_TYPE_TRACK_SEGMENT, trackID, segment)
        if (id != -1L) {
            return deleteProfile(id)
        }

        return false
    }

    /**
     * Empties both tables in one transaction, samples first for the same reason as in
     * deleteProfile.
     */
    fun clearAll() {
        try {
            db.beginTransaction()
            db.delete(TBL_ELEVATIONS, null, null)
            db.delete(TBL_ELEVATION_PROFILES, null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Expects JSON shaped as {"result": {"alts": [...], "dists": [...], "length", "minAlt",
     * "maxAlt", "gain", "loss", "took"}}. The root and both arrays are parsed before the try, so
     * malformed JSON or a missing key there throws to the caller. Any failure inside the
     * transaction rolls back and becomes an error ElevationResult.
     */
    private fun storeElevationResult(result: String, itemType: Int, itemID: Long, segment: Int): ElevationResult {
        val root = JSONObject(result)
        val resultRoot = root.getJSONObject("result")
        val altsArray = resultRoot.getJSONArray("alts")
        val distsArray = resultRoot.getJSONArray("dists")

        var time: Long
        var profileID: Long
        try {
            db.beginTransaction()
            // took is optional and falls back to -1 when absent.
            time = resultRoot.optLong("took", -1)

            val profCV = ContentValues()
            profCV.put(TBL_ELEVATION_PROFILES_COL_LEN, resultRoot.getDouble("length"))
            profCV.put(TBL_ELEVATION_PROFILES_COL_MIN_ALT, resultRoot.getDouble("minAlt"))
            profCV.put(TBL_ELEVATION_PROFILES_COL_MAX_ALT, resultRoot.getDouble("maxAlt"))
            profCV.put(TBL_ELEVATION_PROFILES_COL_GAIN, resultRoot.getDouble("gain"))
            profCV.put(TBL_ELEVATION_PROFILES_COL_LOSS, resultRoot.getDouble("loss"))
            profCV.put(TBL_ELEVATION_PROFILES_ITEM_TYPE, itemType)
            profCV.put(TBL_ELEVATION_PROFILES_ITEM_ID, itemID)
            profCV.put(TBL_ELEVATION_PROFILES_SEGMENT, segment)

            // The new row ID links every sample inserted below to this profile.
            profileID = db.insert(TBL_ELEVATION_PROFILES, TBL_ELEVATION_PROFILES_COL_PID, profCV)

            // One ContentValues is reused: the profile ID stays set while alt and dist are
            // overwritten for each row.
            val cv = ContentValues()
            cv.put(TBL_ELEVATION_COL_PROFILE_ID, profileID)

            // The loop length comes from alts, so dists needs at least as many entries. A shorter
            // dists array throws and rolls the whole profile back. For example, 3 alts and 3 dists
            // insert 3 sample rows.
            val jsonArrLen = altsArray.length()
            for (i in 0 until jsonArrLen) {
                val alt = altsArray.getDouble(i)
                cv.put(TBL_ELEVATION_COL_DATA_ALT, alt)
                val dist = distsArray.getDouble(i)
                cv.put(TBL_ELEVATION_COL_DATA_DIST, dist)
                db.insert(TBL_ELEVATIONS, TBL_ELEVATION_COL_PROFILE_ID, cv)
            }

            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            return ElevationResult(ErrorFormatter.formatMessage(ex))
        } finally {
            db.endTransaction()
        }

        return ElevationResult(profileID, time)
    }

    /**
     * Posts the points to the web API on the calling thread and stores the reply as a per-segment
     * profile.
     */
    private fun processFetchedResult(trackID: Long, points: List<GeoPoint>, segment: Int): ElevationResult {
        return storeFetchedResult(trackID, WebApiClient.postRoute(appContext, points), segment)
    }

    /**
     * A null reply from the API becomes an error result instead of being parsed.
     */
    private fun storeFetchedResult(trackID: Long, result: String?, segment: Int): ElevationResult {
        return if (result != null) {
            storeElevationResult(result, ITEM_TYPE_TRACK_SEGMENT, trackID, segment)
        } else {
            ElevationResult("No elevation result")
        }
    }

    /**
     * Fetches and stores the whole-track profile. Database and network work runs on
     * Dispatchers.IO. The callback then runs on the main thread with either the stored profile's
     * ID or an error.
     */
    fun fetchTrackElevation(trackID: Long, callback: ProfileCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            val routeDB = RouteDatabase.getOrCreate(appContext)
            val profileId = withContext(Dispatchers.IO) {
                var isRuntime = true
                //-- stored contour points are preferred over the route points
                var points = routeDB.getContourPoints(trackID)
                // Route points are read even when contour points exist, but are only used as the
                // fallback.
                val routePoints = routeDB.getRoutePoints(trackID)

                // isRuntime is passed to postPoints and is false only when stored contour points
                // are sent.
                if (points == null) {
                    points = routePoints
                } else {
                    isRuntime = false
                }

                if (!points.isNullOrEmpty()) {
                    //-- send it to the API and store it
                    val result = WebApiClient.postPoints(appContext, points, isRuntime)
                    if (result != null) {
                        // Stored as ITEM_TYPE_TRACK with segment -1, which is exactly what
                        // getTrackProfile looks up.
                        return@withContext storeElevationResult(
                            result,
                            ITEM_TYPE_TRACK,
                            trackID,
                            -1
                        )
                    }
                    return@withContext ElevationResult("No elevation result")
                }

                ElevationResult("no route points !")
            }

            callback.onResult(profileId)
        }
    }

    /**
     * Blocks the caller's thread; fetchProfileAsync runs it on IO. Missing track info yields an
     * error result.
     */
    private fun fetchTrackProfile(trackID: Long, segment: Int): ElevationResult {
        val trackDB = TrackDatabase.getOrCreate(appContext)
        val trackStats = trackDB.getTrackInfo(trackID)
            ?: return ElevationResult(
                "TrackInfo null for track $trackID"
            )
        val maxZoom = trackStats.maxZoom
        // With maxZoom 3 and segment -1, segments 0, 1 and 2 are fetched and a parent result with
        // three children is returned. If any segment has no points, the whole request fails before
        // anything is stored.
        if (segment == -1 && maxZoom >= 2) {
            val result = ElevationResult(-1, 0)

            val fetched = ArrayList<String?>()
            for (i in 0 until maxZoom) {
                val pts = trackDB.getSegmentGeoPoints(trackID, i)
                if (pts.isNullOrEmpty()) {
                    return ElevationResult("No data for given item!")
                }

                // All network calls finish before the transaction opens, so the database is only
                // held while writing. A null reply is stored later as an error child.
                fetched.add(WebApiClient.postRoute(appContext, pts))
            }

            try {
                // Each storeElevationResult opens a nested transaction, so all segment profiles
                // are committed together when this one succeeds.
                db.beginTransaction()

                for (i in 0 until maxZoom) {
                    result.addChild(storeFetchedResult(trackID, fetched[i], i))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            return result
        }

        // A single segment, or segment -1 on a track with fewer than two segments, is fetched with
        // one API call.
        val pts = trackDB.getSegmentGeoPoints(trackID, segment)
        if (!pts.isNullOrEmpty()) {
            return processFetchedResult(trackID, pts, segment)
        }

        return ElevationResult("No data for given item!")
    }

    /**
     * Answers from stored profiles when it can, otherwise fetches in the background. The lookups
     * run on the calling thread; when everything is stored, the callback fires synchronously
     * there. A fetch delivers its result later on the main thread.
     */
    fun getOrFetchProfileAsync(trackID: Long, segment: Int, callback: ProfileCallback) {
        AppLog.log("getOrFetchElevationProfileForTrackAsync#trackId=$trackID&segment=$segment")
        val trackStats = TrackDatabase.getOrCreate(appContext).getTrackInfo(trackID)
        // Missing track info counts as one segment, so the single-profile path is taken.
        val maxZoom = trackStats?.maxZoom ?: 1
        if (segment == -1 && maxZoom >= 2) {
            var allFound = true
            val result = ElevationResult(-1, 0)
            val ids = ArrayList<Long>()
            for (i in 0 until maxZoom) {
                val id = findProfileId(trackID, i)
                if (id == -1L) {
                    allFound = false
                } else {
                    ids.add(id)
                }
            }

            // One missing segment is enough to refetch all of them, because fetchTrackProfile
            // reloads every segment for segment -1.
            if (allFound) {
                for (id in ids) {
                    val tmpResult = ElevationResult(id, 0)
                    result.addChild(tmpResult)
                }

                callback.onResult(result)
            } else {
                fetchProfileAsync(trackID, segment, callback)
            }
        } else {
            // With segment -1 on a single-segment track, this looks for a segment profile stored
            // under -1.
            val id = findProfileId(trackID, segment)
            if (id != -1L) {
                val result = ElevationResult(id, 0)
                callback.onResult(result)
            } else {
                fetchProfileAsync(trackID, segment, callback)
            }
        }
    }

    /**
     * Runs fetchTrackProfile on Dispatchers.IO and reports its result on the main thread.
     */
    private fun fetchProfileAsync(trackID: Long, segment: Int, callback: ProfileCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                fetchTrackProfile(trackID, segment)
            }

            callback.onResult(result)
        }
    }

    /**
     * Creating the database builds both tables, and elevation samples reference a profile _id
     * through a foreign key.
     */
    class ElevationDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "elevations.db", null,
        DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TBL_ELEVATION_PROFILES ($TBL_ELEVATION_PROFILES_COL_PID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_ITEM_ID INTEGER NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_ITEM_TYPE INTEGER NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_SEGMENT INTEGER DEFAULT 0," +
                    "$TBL_ELEVATION_PROFILES_COL_LEN DOUBLE NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_COL_MIN_ALT DOUBLE NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_COL_MAX_ALT DOUBLE NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_COL_GAIN DOUBLE NOT NULL," +
                    "$TBL_ELEVATION_PROFILES_COL_LOSS DOUBLE NOT NULL" +
                    ");")

            db.execSQL("CREATE TABLE IF NOT EXISTS $TBL_ELEVATIONS " +
                    " ($TBL_ELEVATION_COL_PROFILE_ID INTEGER NOT NULL," +
                    "$TBL_ELEVATION_COL_DATA_ALT DOUBLE NOT NULL," +
                    "$TBL_ELEVATION_COL_DATA_DIST DOUBLE NOT NULL," +
                    "FOREIGN KEY($TBL_ELEVATION_COL_PROFILE_ID) REFERENCES $TBL_ELEVATION_PROFILES($TBL_ELEVATION_PROFILES_COL_PID) );")
        }

        /**
         * Any upgrade to version 6 or later drops and recreates both tables. Every stored profile
         * is lost and gets fetched again on the next request.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (newVersion >= 6) {
                db.execSQL("DROP TABLE IF EXISTS $TBL_ELEVATIONS")
                db.execSQL("DROP TABLE IF EXISTS $TBL_ELEVATION_PROFILES")
                db.execSQL("CREATE TABLE IF NOT EXISTS $TBL_ELEVATION_PROFILES ($TBL_ELEVATION_PROFILES_COL_PID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_ITEM_ID INTEGER NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_ITEM_TYPE INTEGER NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_SEGMENT INTEGER DEFAULT 0," +
                        "$TBL_ELEVATION_PROFILES_COL_LEN DOUBLE NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_COL_MIN_ALT DOUBLE NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_COL_MAX_ALT DOUBLE NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_COL_GAIN DOUBLE NOT NULL," +
                        "$TBL_ELEVATION_PROFILES_COL_LOSS DOUBLE NOT NULL" +
                        ");")

                db.execSQL("CREATE TABLE IF NOT EXISTS $TBL_ELEVATIONS " +
                        " ($TBL_ELEVATION_COL_PROFILE_ID INTEGER NOT NULL," +
                        "$TBL_ELEVATION_COL_DATA_ALT DOUBLE NOT NULL," +
                        "$TBL_ELEVATION_COL_DATA_DIST DOUBLE NOT NULL," +
                        "FOREIGN KEY($TBL_ELEVATION_COL_PROFILE_ID) REFERENCES $TBL_ELEVATION_PROFILES($TBL_ELEVATION_PROFILES_COL_PID) );")
            }
        }
    }

    /**
     * Outcome of a fetch or lookup: either a profile ID with its took value, or an error message
     * with id -1. A parent made with id -1 collects one child per segment.
     */
    class ElevationResult {
        enum class Status {
            OK,
            ERROR,
            ERROR_NO_NETWORK
        }

        private val children = ArrayList<ElevationResult>()
        var status = Status.OK
            private set
        val id: Long
        var errorMessage: String? = null
            private set

        private var took: Long

        constructor(id: Long, took: Long) {
            status = Status.OK
            this.id = id
            this.took = took
        }

        constructor(errMsg: String) {
            status = Status.ERROR
            id = -1
            took = -1
            errorMessage = errMsg
        }

        /**
         * Adding a child first resets the status to OK. It then takes the status of any non-OK
         * child and the message of any child with a non-blank message, so one failed segment marks
         * the parent as failed.
         */
        fun addChild(childResult: ElevationResult) {
            status = Status.OK
            children.add(childResult)
            for (child in children) {
                took += child.took
                if (!child.errorMessage.isNullOrBlank()) {
                    errorMessage = child.errorMessage
                }
                if (child.status != Status.OK) {
                    status = child.status
                }
            }
        }
    }

    /**
     * Receives the result of a lookup or fetch; getOrFetchProfileAsync describes which thread it
     * runs on.
     */
    interface ProfileCallback {
        fun onResult(profileId: ElevationResult)
    }

    /**
     * Instances come from the companion, which is built from the private constructor and takes a
     * Context.
     */
    companion object : LazyHolder<Context, ElevationStore>(::ElevationStore) {

        /**
         * Raising this value runs onUpgrade, which discards all stored profiles.
         */
        private const val DATABASE_VERSION = 9

        /**
         * Single-segment profiles use type 1, and whole-track profiles from fetchTrackElevation
         * use type 2.
         */
        private const val ITEM_TYPE_TRACK_SEGMENT = 1
        private const val ITEM_TYPE_TRACK = 2

        private const val TBL_ELEVATION_PROFILES = "elevation_profiles"
        private const val TBL_ELEVATION_PROFILES_COL_PID = "_id"
        private const val TBL_ELEVATION_PROFILES_ITEM_ID = "itemID"
        private const val TBL_ELEVATION_PROFILES_ITEM_TYPE = "itemType"
        private const val TBL_ELEVATION_PROFILES_COL_LEN = "length"
        /**
         * Changing these column strings without a version bump would leave queries naming columns
         * the existing tables lack.
         */
        private const val TBL_ELEVATION_PROFILES_COL_MIN_ALT = "mintAlt"
        private const val TBL_ELEVATION_PROFILES_COL_MAX_ALT = "maxtAlt"
        private const val TBL_ELEVATION_PROFILES_COL_GAIN = "gain"
        private const val TBL_ELEVATION_PROFILES_COL_LOSS = "loss"
        private const val TBL_ELEVATION_PROFILES_SEGMENT = "segment"

        /**
         * Columns read by loadProfile when it loads a profile's summary row.
         */
        private val PROFILE_COLUMNS = arrayOf(
            TBL_ELEVATION_PROFILES_COL_PID,
            TBL_ELEVATION_PROFILES_ITEM_ID, TBL_ELEVATION_PROFILES_ITEM_TYPE,
            TBL_ELEVATION_PROFILES_SEGMENT, TBL_ELEVATION_PROFILES_COL_LEN,
            TBL_ELEVATION_PROFILES_COL_MIN_ALT, TBL_ELEVATION_PROFILES_COL_MAX_ALT,
            TBL_ELEVATION_PROFILES_COL_GAIN, TBL_ELEVATION_PROFILES_COL_LOSS
        )

        /**
         * Holds one row per sample, linked to its profile through ep_id.
         */
        private const val TBL_ELEVATIONS = "elevation_alts_and_dists"
        private const val TBL_ELEVATION_COL_PROFILE_ID = "ep_id"
        private const val TBL_ELEVATION_COL_DATA_ALT = "alts"
        private const val TBL_ELEVATION_COL_DATA_DIST = "dists"
    }
}
