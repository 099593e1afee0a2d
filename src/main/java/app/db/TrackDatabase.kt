package app.db

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.kml.GpxExporter
import app.kml.GpxReader
import app.kml.ImportCallback
import app.kml.ImportResult
import app.kml.KmlExporter2
import app.kml.KmlReader
import app.kml.KmzExporter
import app.kml.KmzReader
import app.kml.TcxTrackParser
import app.kml.TrackFileWriter
import app.kml.TrackImporter
import app.kml.TrackPointCsvExporter
import com.miberen.mapapp.R.string as AppResources
import app.route.FdSegment
import app.route.TrackData
import app.route.TrackPoint
import app.util.AppLog
import app.util.DateFormatter
import app.util.Flags
import app.util.IntListCodec
import app.util.PathSimplifier
import app.util.SharedFileHelper
import app.util.TrackCalculator
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.FileShareHelper.ExportFormat
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteChangeListener.RouteType
import com.miberen.mapapp.RouteListenerSource
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.PointOfInterest.TrackSegmentRange
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.Track.TrackSegment
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.xml.sax.SAXException
import com.miberen.mapapp.R.string as AppResources2
import db.DatabaseHolder

/**
 * The database for the track data.
 */
class TrackDatabase internal constructor(context: Context) : DatabaseProvider, DatabaseHolder,
    RouteListenerSource {

    private val appContext: Context = context.applicationContext

    private val database: SQLiteDatabase = TrackDbHelper(appContext).writableDatabase
    private val listeners = ArrayList<RouteChangeListener>()

    /**
     * Load track data for a given track id.
     *
     * @param trackId the track id.
     * @param segment the optional segment - -1 to load the whole track, otherwise the index of the segment to load
     * @return the [Track] or null if the track could not be found.
     */
    fun getTrack(trackId: Long, segment: Int = -1): Track? {
        val trackInfo = getTrackInfo(trackId) ?: return null

        val track = Track(trackInfo)

        if (trackInfo.maxZoom > 1) {
            val trackSegments = loadSegments(trackId)

            val ptQuery = "track_id=? AND _id>=? AND _id<=?"
            trackSegments.forEachIndexed { index, segment_ ->
                if (segment == -1 || index == segment) {
                    val args = arrayOf(trackId.toString(), segment_.start.toString(), segment_.end.toString())
                    val seg = TrackSegment()
                    seg.setPoints(queryPoints(ptQuery, args, null))
                    track.addSegment(seg)
                }
            }
        } else {
            val seg = TrackSegment()
            seg.setPoints(getPoints(trackId))
            track.addSegment(seg)
        }

        return track
    }

    /**
     * Load the currently recording track.
     * All points are added to a single [TrackSegment] unless there
     * are segments stored for the recording track in the database.
     *
     * @return the [Track] or null if there is no recorded track.
     */
    fun getRecordedTrack(): Track? {
        if (!hasRecordedPoints()) {
            return null
        }

        val track = Track()
        val segmentCount = countSegments(FAKE_TRACK_ID).toInt()
        if (segmentCount > 0) {
            var maxId = -1L
            val segments = loadSegments(FAKE_TRACK_ID)
            segments.forEach { segment ->
                val args = arrayOf(FAKE_TRACK_ID.toString(), segment.start.toString(), segment.end.toString())
                val seg = TrackSegment()
                seg.setPoints(queryPoints("track_id=? AND _id>=? AND _id<=?", args, null))
                track.addSegment(seg)
                maxId = max(maxId, segment.end)
            }

            // points recorded after the last stored segment form an additional segment
            val maxTpId = aggregatePointIds(IntListCodec.MinMax.MAX, FAKE_TRACK_ID)
            if (maxTpId != maxId) {
                val args = arrayOf(FAKE_TRACK_ID.toString(), (maxId + 1).toString())
                val seg = TrackSegment()
                seg.setPoints(queryPoints("track_id=? AND _id>=?", args, null))
                track.addSegment(seg)
            }
        } else {
            val seg = TrackSegment()
            seg.setPoints(getPoints(FAKE_TRACK_ID))
            track.addSegment(seg)
        }

        return track
    }

    /**
     * Get a [Track] with the stored segments of the currently recording track.
     *
     * @return the [Track] or null if no segments are stored for the recording track.
     */
    fun getRecordedTrackSummary(): Track? {
        val segmentCount = countSegments(FAKE_TRACK_ID).toInt()

        if (segmentCount > 0) {
            val track = Track(PointOfInterest(FAKE_TRACK_ID, "", null, null, -1.0, -1, -1, segmentCount, -1L))
            val segments = loadSegments(FAKE_TRACK_ID)
            segments.forEach { segment ->
                val args = arrayOf(FAKE_TRACK_ID.toString(), segment.start.toString(), segment.end.toString())
                val seg = TrackSegment()
                seg.setPoints(queryPoints("track_id=? AND _id>=? AND _id<=?", args, null))
                track.addSegment(seg)
            }

            return track
        }

        return null
    }

    /**
     * Count the number of stored tracks.
     *
     * @return the track count or `-1` in case of an error
     */
    fun countTracks(): Long {
        try {
            val stmt = getDatabase().compileStatement("SELECT COUNT(_id) FROM tracks where _id!=?")
            stmt.bindLong(1, FAKE_TRACK_ID)
            return stmt.simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return -1
    }

    /**
     * Get the fast-draw segments for this [trackId].
     *
     * @param trackId the track id to retrieve segments for
     * @param segment a specific segment to retrieve. If not entered, all segments will be returned.
     *
     * @return the [TrackData] or <code>null</code> if no fast-draw segments were found for this track.
     */
    fun getTrackSegments(trackId: Long, segment: Int = -1): TrackData? {
        val td = TrackData(trackId)

        val trackInfo = getTrackInfo(trackId) ?: return null

        val segmentCount = trackInfo.maxZoom
        if (segmentCount >= 0) {
            for (i in 0..segmentCount) {
                if (segment != -1 && segment != i) {
                    continue
                }

                val fdSegment = loadSegment(trackId, i)
                if (fdSegment != null) {
                    td.segments.add(fdSegment)
                }
            }
        }

        return if (td.segments.isNotEmpty()) {
            td
        } else null
    }

    /**
     * Get the track info as [PointOfInterest] for the given row-id.
     *
     * @return the [PointOfInterest] or <code>null</code> if nothing was found for the given id
     */
    fun getTrackInfo(id: Long): PointOfInterest? {
        val where = TRACK_COLUMNS[0] + "=?"
        val args = arrayOf(id.toString())
        val tracks = queryTrackInfos(where, args, null)
        return tracks.firstOrNull()
    }

    /**
     * Query the DB for tracks with the given input params.
     *
     * @param where the optional where statement
     * @param args the optional where arguments
     * @param orderby the optional order by column(s)
     *
     * @return the list according to the params, might be an empty list
     */
    fun queryTrackInfos(where: String?, args: Array<String>?, orderby: String?): ArrayList<PointOfInterest> {
        val orderBy = StringBuilder("itemType DESC")
        if (orderby != null) {
            orderBy.append(", ")
            orderBy.append(orderby)
        }
        val items = ArrayList<PointOfInterest>()
        getDatabase().query(
            "tracks", TRACK_COLUMNS,
            where, args,
            null, null,
            orderBy.toString()
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow(TRACK_COLUMNS[0]))
                val name = c.getString(c.getColumnIndexOrThrow(TRACK_COLUMNS[1]))
                val activity = c.getString(c.getColumnIndexOrThrow(TRACK_COLUMNS[2]))
                val desc = c.getString(c.getColumnIndexOrThrow(TRACK_COLUMNS[3]))
                val distance = c.getDouble(c.getColumnIndexOrThrow(TRACK_COLUMNS[4]))
                val duration = c.getInt(c.getColumnIndexOrThrow(TRACK_COLUMNS[5]))
                val nPoints = c.getInt(c.getColumnIndexOrThrow(TRACK_COLUMNS[7]))
                val segments = c.getInt(c.getColumnIndexOrThrow(TRACK_COLUMNS[8]))
                val time = c.getLong(c.getColumnIndexOrThrow(TRACK_COLUMNS[6]))
                val flags = c.getInt(c.getColumnIndexOrThrow(TRACK_COLUMNS[9]))

                val item = PointOfInterest(id, name!!, activity, desc, distance, duration, nPoints, segments, time)
                item.selected = flags > 0
                /** bits set defaults */
                if (item.selected) {
                    item.visible = Flags.hasFlag(flags, 2)
                    item.editable = Flags.hasFlag(flags, 4)
                    item.locked = Flags.hasFlag(flags, 16)
                    item.modified = Flags.hasFlag(flags, 8)
                    item.pinned = Flags.hasFlag(flags, 32)
                } else {
                    item.pinned = true
                    item.modified = true
                    item.editable = true
                    item.visible = true
                }

                item.folder = c.getInt(c.getColumnIndexOrThrow(TRACK_COLUMNS[10])) == 1
                item.timestamp = c.getLong(c.getColumnIndexOrThrow(TRACK_COLUMNS[11])) // parent-id
                items.add(item)
            }
        }

        return items
    }

    /**
     * Get the track info as [PointOfInterest] for the given row-ids.
     *
     * @return the [PointOfInterest] list or <code>null</code> if [ids] is null
     */
    fun queryTrackInfosByIds(ids: List<Long>?): List<PointOfInterest>? {
        ids ?: return null

        val where = StringBuilder("_id IN (")
        val args = ArrayList<String>()

        ids.forEachIndexed { index, id ->
            where.append("?")
            if (index < ids.size - 1) {
                where.append(", ")
            }
            args.add(id.toString())
        }
        where.append(")")

        return queryTrackInfos(where.toString(), args.toTypedArray(), null)
    }

    /**
     * Get the track info for the provided track ids.
     *
     * @param ids the track ids
     *
     * @return the track infos
     */
    fun getTrackInfos(ids: LongArray): List<PointOfInterest>? {
        return queryTrackInfosByIds(ids.toList())
    }

    /**
     * Get the track points for the given track id.
     *
     * @param trackId the track id.
     *
     * @return A List of [TrackPoint]s or <code>null</code> if nothing was found or something failed.
     */
    fun getPoints(trackId: Long): ArrayList<TrackPoint>? {
        return getPointsOrdered(trackId, null)
    }

    /**
     * Get the track points for the given track id with the given order.
     *
     * @param trackId the track id.
     * @param orderBy the optional order by.
     * @return A List of [TrackPoint]s or <code>null</code> if nothing was found or something failed.
     */
    fun getPointsOrdered(trackId: Long, orderBy: String?): ArrayList<TrackPoint>? {
        val where = "track_id =?"
        val args = arrayOf(trackId.toString())
        return queryPoints(where, args, orderBy)
    }

    /**
     * Get the track points for the given column selection.
     *
     * @param where the column selection incl. wild-cards
     * @param whereArgs the selection args
     * @param orderBy the optional order by
     *
     * @return the ArrayList with [TrackPoint]s or <code>null</code> if nothing was found or in case of an error
     */
    fun queryPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<TrackPoint>? {
        try {
            database.query(
                "trackpoints",
                POINT_COLUMNS,
                where,
                whereArgs,
                null, null,
                orderBy
            ).use { c ->

                val points = ArrayList<TrackPoint>()
                if (c.moveToFirst()) {
                    do {
                        points.add(pointFromCursor(c))
                    } while (c.moveToNext())

                    return points
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return null
    }

    /**
     * Get the MAX(tpStopId) from the segments table for the given [trackId].
     *
     * @param trackId the track id
     *
     * @return the max stop id or 0
     */
    fun getMaxSegmentStopId(trackId: Long): Long {
        val stmt = getDatabase().compileStatement("SELECT Max(tpStopId) FROM tracksegments where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Aggregate track time.
     *
     * @param function the [IntListCodec.MinMax] params.
     *
     * @return the value or `-1` if it could not be retrieved.
     */
    fun aggregateTrackTime(function: IntListCodec.MinMax): Long {
        try {
            val sql = "SELECT ${function.label}(time) FROM tracks"
            return getDatabase().compileStatement(sql).simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1
    }

    /**
     * Finds the `aggregationFunc` of in the database-tables time column for the given track.
     *
     * @param function Specifies the aggregation function to call. Could be either
     * [IntListCodec.MinMax.MIN] or [IntListCodec.MinMax.MAX].
     * @param trackId the track id, by default [FAKE_TRACK_ID] for the currently recording track.
     *
     * @return the point time value or `-1` if it could not be retrieved.
     */
    fun aggregatePointTime(
        function: IntListCodec.MinMax,
        trackId: Long = FAKE_TRACK_ID
    ): Long {
        try {
            val sql = "SELECT ${function.label}(time) FROM trackpoints WHERE track_id=?"
            val stmt = getDatabase().compileStatement(sql)
            stmt.bindLong(1, trackId)
            return stmt.simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1
    }

    /**
     * Finds the `aggregationFunc` of in the database-tables _id column for recorded points.
     *
     * @param function Specifies the aggregation function to call. Could be either
     * [IntListCodec.MinMax.MIN] or [IntListCodec.MinMax.MAX].
     *
     * @param trackId the track id.
     *
     * @return the point ID value or `-1` if it could not be retrieved.
     */
    private fun aggregatePointIds(function: IntListCodec.MinMax, trackId: Long): Long {
        try {
            val sql = "SELECT ${function.label}(_id) FROM trackpoints WHERE track_id=?"
            val stmt = getDatabase().compileStatement(sql)
            stmt.bindLong(1, trackId)
            return stmt.simpleQueryForLong()
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return -1
    }

    fun hasRecordedPoints(): Boolean {
        try {
            if (!getDatabase().isOpen) {
                return false
            }
            val columns: Array<String?> = arrayOf(
                "track_id",
                "lat",
                "lon",
                "speed",
                "alt",
                "acc",
                "time",
                "dpc"
            )
            getDatabase().query(
                "trackpoints", columns, "track_id=" + FAKE_TRACK_ID, null,
                null,
                null, null
            ).use { c ->
                if (c.moveToFirst()) {
                    return true
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return false
    }

    /**
     * Import tracks.
     *
     * @param fmt the format to import. If omitted, it will be detected from mime-type and file-extension.
     * @param uri the Uri to the file
     * @param folderName if more than one track is imported, it will be put in a new folder with this name
     * @param progressCB the optional progress callback.
     *
     * @return the list of imported track ids or <code>null</code> if nothing could be imported.
     */
    @Throws(IOException::class, JSONException::class)
    fun importTrack(
        ctx: Context, fmt: ExportFormat?, uri: Uri,
        folderName: String?,
        progressCB: ImportCallback?,
        options: ImportOptions?
    ): LongArray? {

        var format = fmt
        if (format == null) {
            format = FileShareHelper.formatFromUri(ctx, uri)
            if (format == null) {
                throw IllegalArgumentException("format not handled")
            }
        }

        var trackName = ctx.getString(ResourceIds2.importedTrackDesc)
        var reader: TrackImporter? = null
        when (format) {
            ExportFormat.TCX -> {
                trackName = "TCX Import"
                reader = TcxTrackParser(true, true)
            }

            ExportFormat.GPX -> {
                trackName = "GPX Import"
                reader = GpxReader(true)
            }

            ExportFormat.KML -> {
                trackName = "KML Import"
                reader = KmlReader()
            }

            ExportFormat.KMZ -> {
                trackName = "KML Import"
                reader = KmzReader()
            }

            else -> {}
        }

        if (reader != null) {
            try {
                val r = ImportResult(false)

                reader.importFromUri(ctx, r, uri, progressCB)

                if (r.count() > 0) {
                    return insertTracks(r.tracks, folderName, trackName, options)
                }
            } catch (e: SAXException) {
                AppLog.logError(e)
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    fun getActivities(): ArrayList<String> {
        val sql = "select distinct activity from tracks order by activity ASC"
        val activities = ArrayList<String>()
        getDatabase().rawQuery(sql, null)?.use { c ->
            while (c.moveToNext()) {
                val activity = c.getString(c.getColumnIndexOrThrow("activity"))
                if (activity != null && !activity.isBlank()) {
                    activities.add(activity)
                }
            }
        }

        return activities
    }

    /**
     * Get the first recorded point for the given track-id.
     *
     * @param trackId the track id
     *
     * @return the [TrackPoint] or <code>null</code> if no point was found.
     */
    fun getFirstPoint(trackId: Long): TrackPoint? {
        val where = "track_id =?"
        val args = arrayOf(trackId.toString())
        val orderBy = null
        val limit = "1"

        getDatabase().query(
            "trackpoints",
            POINT_COLUMNS,
            where,
            args,
            null,
            null,
            orderBy,
            limit
        ).use { c ->
            if (c.moveToFirst()) {
                return pointFromCursor(c)
            }
        }

        return null
    }

    /**
     * Get the max tpStopId from the tracksegments database table for this track.
     *
     * @param trackId the track id
     *
     * @return the max segment stop id
     */
    private fun maxSegmentStopId(trackId: Long): Long {
        val stmt = getDatabase().compileStatement("SELECT MAX(tpStopId) FROM tracksegments where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Get the max _id from the trackpoints database table for this track.
     *
     * @param trackId the track id
     *
     * @return the max point table id
     */
    private fun maxPointId(trackId: Long): Long {
        val stmt = getDatabase().compileStatement("SELECT MAX(_id) FROM trackpoints where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Get the min _id from the trackpoints database table for this track.
     *
     * @param trackId the track id
     *
     * @return the min point table id
     */
    private fun minPointId(trackId: Long): Long {
        val stmt = getDatabase().compileStatement("SELECT MIN(_id) FROM trackpoints where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Insert a track folder to store more than one [Track] in.
     *
     * @param name The name of the folder.
     *
     * @return the row id for the folder in the database-table
     */
    fun insertFolder(ctx: Context, name: String): Long {
        val database = getDatabase()
        val values = ContentValues()
        values.put("name", name)
        values.put("desc", ctx.getString(ResourceIds2.trackFolderDesc))
        values.put("time", System.currentTimeMillis())
        values.put("itemType", 1)
        return database.insert("tracks", "name", values)
    }

    /**
     * Adds a recorded [TrackPoint] to the database.
     */
    fun addRecordedPoint(trackLoc: Location, speed: Float, course: Float, altitude: Altitude?) {
        val values = ContentValues()
        values.put("track_id", FAKE_TRACK_ID)
        values.put("lat", trackLoc.latitude)
        values.put("lon", trackLoc.longitude)
        values.put("speed", speed)
        val alt = altitude?.getAltitude() ?: trackLoc.altitude
        values.put("alt", alt)
        values.put("course", course)
        values.put("acc", trackLoc.accuracy)
        values.put("time", trackLoc.time)

        database.insert("trackpoints", "track_id", values)
    }

    /**
     * Mark the end of a track segment by adding the segment end ID
     * of the currently recorded track to the database.
     */
    fun markSegmentEnd() {
        val maxFakeTrackSegmentId = maxSegmentStopId(FAKE_TRACK_ID)
        val startId = if (maxFakeTrackSegmentId != 0L) maxFakeTrackSegmentId + 1L else minPointId(FAKE_TRACK_ID)
        val stopId = maxPointId(FAKE_TRACK_ID)

        AppLog.log("markTrackSegmentEnd: startId: $startId stopId: $stopId")

        val values = ContentValues()
        values.put("track_id", FAKE_TRACK_ID)
        values.put("tpStartId", startId)
        values.put("tpStopId", stopId)

        database.insert("tracksegments", "track_id", values)
    }

    /**
     * Export the tracks with the given ids to a file in [toDir]
     * and return the resulting File.
     *
     * @param ctx Apps context
     * @param format The EXPORT format
     * @param toDir The target directory for the file.
     * @param fileName The optional file name
     * @param itemIDs The list of tracks to export
     *
     * @return the Export [File] or <code>null</code> on error.
     */
    override fun exportData(ctx: Context, format: ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray): File? {
        val trackInfos = ArrayList<PointOfInterest>()
        itemIDs.forEach { trackId ->
            getTrackInfo(trackId)?.let { trackInfos.add(it) }
        }

        return exportTrackFile(ctx, format, toDir, fileName, trackInfos)
    }

    /**
     * Save the recorded track points to the database as a new track.
     * The [trackInfo] is used for name, activity, description and parent of the [Track].
     *
     * @param trackInfo the track information to use for the track.
     *
     * @return the track id, or `-1` if there was no recorded track or it could not be inserted
     */
    fun saveRecordedTrack(trackInfo: PointOfInterest): Long {
        val track = getRecordedTrack()
        if (track != null && track.hasSegments()) {
            val trackStats = CompositeTrackStats(track)
            var trackId = -1L
            try {
                database.beginTransaction()

                val segmentCount = countSegmentsAndClose()
                val timestamp = chooseTimestamp(trackStats)

                val values = ContentValues().apply {
                    put(TRACK_COLUMNS[1], trackInfo.getName())
                    put(TRACK_COLUMNS[2], trackInfo.description)
                    put(TRACK_COLUMNS[3], trackInfo.note)
                    put(TRACK_COLUMNS[8], segmentCount)
                    put(TRACK_COLUMNS[7], trackStats.pointCount())
                    put(TRACK_COLUMNS[4], trackStats.totalDistance())
                    put(TRACK_COLUMNS[5], trackStats.durationMillis())
                    put(TRACK_COLUMNS[6], timestamp)
                    put(TRACK_COLUMNS[9], 0) // flags
                    if (trackInfo.timestamp != -1L) {
                        put(TRACK_COLUMNS[11], trackInfo.timestamp) // parent-id
                    }
                }

                trackId = database.insert("tracks", TRACK_COLUMNS[1], values)

                val whereArgs = arrayOf(FAKE_TRACK_ID.toString())
                val whereStrg = POINT_COLUMNS[1] + "=?"

                val valuesUpdate = ContentValues().apply {
                    put(POINT_COLUMNS[1], trackId)
                }

                // move the recorded points and segments to the new track
                database.update("trackpoints", valuesUpdate, whereStrg, whereArgs)
                database.update("tracksegments", valuesUpdate, whereStrg, whereArgs)

                database.setTransactionSuccessful()
            } catch (e: Exception) {
                AppLog.logError(e)
            } finally {
                database.endTransaction()
            }

            return trackId
        }
        return -1
    }

    /**
     * Update the track info for the given track in the database.
     *
     * @param trackInfo the new track info data
     */
    fun updateTrackInfo(trackInfo: PointOfInterest) {
        updateTrackValuesFor(trackInfo)
    }

    /**
     * Delete the given track and all of its entries in the database.
     *
     * @param trackId the track id to remove.
     * @return <code>true</code> if successful.
     */
    fun deleteTrack(trackId: Long): Boolean {
        val tracks = LongArray(1)
        tracks[0] = trackId
        return removeTracks(tracks)
    }

    /**
     * Update the given recorded track infos to the database.
     * The [PointOfInterest] has to have the correct id set, otherwise it
     * will not be updated.
     *
     * @param trackInfos the list of [PointOfInterest]s to update in the database
     */
    fun updateTrackInfos(trackInfos: List<PointOfInterest>) {
        val db = getDatabase()
        db.beginTransaction()
        try {
            try {
                trackInfos.forEach { trackInfo ->
                    updateTrackValuesFor(trackInfo)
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
     * Delete the tracks for the given track ids.
     *
     * @param trackIds the track ids to remove.
     * @return <code>true</code> if successful; <code>false</code> otherwise.
     */
    fun deleteTracks(trackIds: LongArray): Boolean {
        var success = false
        if (trackIds.isNotEmpty()) {
            success = removeTracks(trackIds)
        }
        return success
    }

    /**
     * Store the parent ids of the given items in the database.
     *
     * @param items the items to update
     */
    fun updateParentIds(items: ArrayList<PointOfInterest>) {
        val db = getDatabase()
        db.beginTransaction()
        try {
            try {
                val values = ContentValues()
                items.forEach { item ->
                    values.put("parentId", item.timestamp)
                    db.update("tracks", values, "_id=?", arrayOf(item.id.toString()))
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
     * Add a [RouteChangeListener] to this database.
     *
     * @param l the [RouteChangeListener].
     */
    override fun addListener(l: RouteChangeListener) {
        synchronized(listeners) { listeners.add(l) }
    }

    /**
     * Remove the given [RouteChangeListener] from this database.
     *
     * @param l the [RouteChangeListener].
     */
    override fun removeListener(l: RouteChangeListener): Boolean {
        synchronized(listeners) { return listeners.remove(l) }
    }

    fun updateTrackValues(trackId: Long, values: ContentValues): Boolean {
        val changed = getDatabase().update("tracks", values, "_id=?", arrayOf(trackId.toString()))
        if (changed > 0) {
            notifyTracksUpdated(longArrayOf(trackId))
            return true
        }
        return false
    }

    fun exportTrackToKml(ctx: Context, trackId: Long): File {
        val dir = AppHelper.getTracksDir(ctx)
        val track = getTrack(trackId)!!
        val format = ExportFormat.KML
        val filename = buildFileName(format, listOf(track.getTrackInfo()!!))
        val f = File(dir, filename)
        TrackFileWriter(4).exportObject(ctx, f, track)
        return f
    }

    /**
     * Get the track points for the given track id as [AGeoPoint]s.
     *
     * @param trackId the track id.
     * @param orderBy the optional order by
     *
     * @return the [List] of [AGeoPoint]s or <code>null</code> if there are no points or the track couldn't be loaded.
     */
    fun getTrackGeoPoints(trackId: Long, orderBy: String? = null): ArrayList<AGeoPoint>? {
        val where = "track_id =?"
        val args = arrayOf(trackId.toString())
        return queryGeoPoints(where, args, orderBy)
    }

    fun getSegmentGeoPoints(trackId: Long, segment: Int, orderBy: String? = null): ArrayList<AGeoPoint>? {
        if (segment >= 0) {
            val segList = loadSegments(trackId)
            if (segList.isNotEmpty() && segment < segList.size) {
                val trackSegment = segList[segment]
                val args = arrayOf(trackId.toString(), trackSegment.start.toString(), trackSegment.end.toString())
                return queryGeoPoints("track_id =? AND _id>=? AND _id<=?", args, orderBy)
            }
        }
        return getTrackGeoPoints(trackId, orderBy)
    }

    /**
     * Query the [AGeoPoint]s stored in the database by given column selection.
     *
     * @param where the column selection including wildcards
     * @param whereArgs the selection args
     * @param orderBy the order by column(s)
     *
     * @return the list matching the input params or <code>null</code> if nothing was found or in case of an error
     */
    fun queryGeoPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<AGeoPoint>? {
        try {
            database.query(
                "trackpoints",
                arrayOf("_id", "track_id", POINT_COLUMNS[2], POINT_COLUMNS[3]),
                where,
                whereArgs,
                null, null,
                orderBy
            ).use { c ->
                val points = ArrayList<AGeoPoint>()
                if (c.moveToFirst()) {
                    do {
                        val lat = c.getDouble(c.getColumnIndexOrThrow(POINT_COLUMNS[2]))
                        val lon = c.getDouble(c.getColumnIndexOrThrow(POINT_COLUMNS[3]))

                        points.add(AGeoPoint(lat, lon))
                    } while (c.moveToNext())

                    return points
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return null
    }

    override fun getFolders(): List<NamedItem> {
        val folders = ArrayList<NamedItem>()

        val columns = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")

        val where = columns[4] + "=?" // itemType

        database.query(
            "tracks",
            columns, where, arrayOf("1"),
            null, null, "name ASC"
        ).use { c ->

            while (c.moveToNext()) {
                val id: Long = c.getLong(c.getColumnIndexOrThrow(columns[0]))
                val name = c.getString(c.getColumnIndexOrThrow(columns[1]))

                folders.add(NamedItem(id, name, true))
            }
        }

        return folders
    }

    override fun getDatabase(): SQLiteDatabase {
        return database
    }

    /**
     * Helper to create and upgrade the track database.
     */
    class TrackDbHelper(context: Context) :
        SQLiteOpenHelper(context, "tracks.db", null, 12) {

        private val segmentsTableSql = StringBuilder("CREATE TABLE IF NOT EXISTS tracksegments (")
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append("name TEXT,")
            .append("track_id INTEGER NOT NULL,")
            .append("tpStartId INTEGER NOT NULL,")
            .append("tpStopId INTEGER NOT NULL);")
            .toString()

        private val trackPointIndexSql = "CREATE INDEX tp_track_ids ON trackpoints (track_id)"

        // the table for the fast-draw info (bbox)
        private val fastDrawInfoTableSql = StringBuilder("CREATE TABLE IF NOT EXISTS fastdraw_info (")
            .append("track_id INTEGER,")
            .append("segment INTEGER,")
            .append("bbox TEXT NOT NULL,")
            .append("FOREIGN KEY(track_id) REFERENCES tracks(_id) );")
            .toString()

        // the table for the fast-draw points
        private val fastDrawPointsTableSql = StringBuilder("CREATE TABLE IF NOT EXISTS fastdraw_points (")
            .append("track_id INTEGER,")
            .append("segment INTEGER,")
            .append("lat DOUBLE NOT NULL,")
            .append("lon DOUBLE NOT NULL,")
            .append("FOREIGN KEY(track_id) REFERENCES tracks(_id) );")
            .toString()

        override fun onCreate(db: SQLiteDatabase) {
            // create tables and indexes
            try {
                val sb = StringBuilder("CREATE TABLE IF NOT EXISTS tracks (")
                sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
                sb.append("name TEXT,")
                sb.append("activity TEXT,")
                sb.append("desc TEXT,")
                sb.append("icon INTEGER,")
                sb.append("distance DOUBLE,")
                sb.append("points INTEGER,")
                sb.append("segments INTEGER,")
                sb.append("time INTEGER,")
                sb.append("duration INTEGER,")
                sb.append("avg_speed DOUBLE,")
                sb.append("max_speed DOUBLE,")
                sb.append("imported INTEGER,")
                sb.append("itemType INTEGER DEFAULT 0,")
                sb.append("parentId INTEGER DEFAULT -1,")
                sb.append("global_id INTEGER DEFAULT -1,")
                sb.append("meta INTEGER DEFAULT 0);")

                var sql = sb.toString()
                db.execSQL(sql)

                sb.setLength(0)
                sb.append("CREATE TABLE IF NOT EXISTS trackpoints ")
                sb.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                sb.append("track_id INTEGER NOT NULL,")
                sb.append("lat DOUBLE NOT NULL,")
                sb.append("lon DOUBLE NOT NULL,")
                sb.append("speed FLOAT,")
                sb.append("alt DOUBLE,")
                sb.append("course FLOAT,")
                sb.append("acc FLOAT,")
                sb.append("time INTEGER,")
                sb.append("dpc INTEGER);")

                sql = sb.toString()
                db.execSQL(sql)

                // with version 7 we store track segments in the database
                db.execSQL(segmentsTableSql)
                db.execSQL(trackPointIndexSql)
                db.execSQL(fastDrawInfoTableSql)
                db.execSQL(fastDrawPointsTableSql)
            } catch (sqle: SQLException) {
                AppLog.logError(sqle)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6 && newVersion >= 6) {
                AppLog.log("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN meta INTEGER DEFAULT 0;")
            }

            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.log("Upgrading track database from version $oldVersion to $newVersion")
                val sb = StringBuilder()
                sb.append("ALTER TABLE tracks")
                sb.append(" ADD COLUMN")
                sb.append(" segments INTEGER;")
                db.execSQL(sb.toString())
                sb.setLength(0)
                sb.append("CREATE TABLE IF NOT EXISTS tracksegments (")
                sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                sb.append("name TEXT,")
                sb.append("track_id INTEGER NOT NULL,")
                sb.append("tpStartId INTEGER NOT NULL,")
                sb.append("tpStopId INTEGER NOT NULL);")
                db.execSQL(sb.toString())
            }

            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.log("Upgrading track database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    var sql = "ALTER TABLE tracks ADD COLUMN itemType INTEGER DEFAULT 0;"
                    db.execSQL(sql)

                    sql = "ALTER TABLE tracks ADD COLUMN parentId INTEGER DEFAULT -1;"
                    db.execSQL(sql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    AppLog.log("Upgrading track db to version 9. Creating index...")
                    AppLog.log(trackPointIndexSql)
                    db.execSQL(trackPointIndexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    val sql = "ALTER TABLE tracks ADD COLUMN global_id INTEGER DEFAULT -1;"
                    db.execSQL(sql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL(fastDrawInfoTableSql)
                    db.execSQL(fastDrawPointsTableSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

        }
    }

    /**
     * @param trackInfo the track info to update.
     */
    private fun updateTrackValuesFor(trackInfo: PointOfInterest) {
        val values = ContentValues().apply {
            put(TRACK_COLUMNS[1], trackInfo.getName())
            put(TRACK_COLUMNS[3], trackInfo.note)
            put(TRACK_COLUMNS[2], trackInfo.description)
            put(TRACK_COLUMNS[11], trackInfo.timestamp) // parent id
        }

        val whereStrg = "${TRACK_COLUMNS[0]}=?"
        val whereArgs = arrayOf(trackInfo.id.toString())
        if (database.update("tracks", values, whereStrg, whereArgs) > 0) {
            notifyTracksUpdated(longArrayOf(trackInfo.id))
        }
    }

    private fun countSegmentsAndClose(): Int {
        // append the end segment to the last track to close it
        // we use the maximum point id of the currently tracked track
        val segmentCount = countSegments(FAKE_TRACK_ID)
        var sc = segmentCount.toInt()
        if (sc > 0) {
            val lastSegmentStopId = getMaxSegmentStopId(FAKE_TRACK_ID)
            val maxId = aggregatePointIds(IntListCodec.MinMax.MAX, FAKE_TRACK_ID)

            if (maxId > lastSegmentStopId) {
                markSegmentEnd()
                sc += 1
            }
            return sc
        }
        return 0
    }

    internal fun launchGoogleEarth(context: Context, f: File) {
        val intent = Intent().setClassName("com.google.earth", "com.google.earth.EarthActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri: Uri = SharedFileHelper.getShareUri(context, f)
        intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml")
        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
        context.startActivity(intent)
    }

    private fun countSegments(trackId: Long): Long {
        val stmt = getDatabase().compileStatement("SELECT Count(*) FROM tracksegments where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Convert the next point's cursor values to a [TrackPoint].
     *
     * @param c the [Cursor] to read the data from
     *
     * @return the [TrackPoint]
     */
    private fun pointFromCursor(c: Cursor): TrackPoint {
        val lat = c.getDouble(c.getColumnIndexOrThrow(POINT_COLUMNS[2]))
        val lon = c.getDouble(c.getColumnIndexOrThrow(POINT_COLUMNS[3]))
        val speed = c.getFloat(c.getColumnIndexOrThrow(POINT_COLUMNS[4]))
        val alt = c.getDouble(c.getColumnIndexOrThrow(POINT_COLUMNS[5]))
        val course = c.getFloat(c.getColumnIndexOrThrow(POINT_COLUMNS[6]))
        val acc = c.getFloat(c.getColumnIndexOrThrow(POINT_COLUMNS[7]))
        val ts = c.getLong(c.getColumnIndexOrThrow(POINT_COLUMNS[8]))

        val point = TrackPoint(lat, lon, alt.toFloat(), speed, course, acc, ts)
        point.id = c.getLong(c.getColumnIndexOrThrow(POINT_COLUMNS[0]))
        return point
    }

    /**
     * Export the tracks of the given track infos to a file in [destDir]
     * and return the resulting File.
     *
     * @param a The EXPORT format
     * @param fileName The optional file name
     *
     * @return the Export [File] or <code>null</code> on error.
     */
    private fun exportTrackFile(ctx: Context, a: ExportFormat,
                                destDir: File,
                                fileName: String?,
                                trackInfos: List<PointOfInterest>): File? {

        val fname = if (fileName != null) FileShareHelper.withExtension(fileName, a) else buildFileName(a, trackInfos)
        val f = File(destDir, fname)

        // now load the tracks
        val tracks = ArrayList<Track>()
        trackInfos.forEach { track ->
            getTrack(track.id)?.let { tracks.add(it) }
        }

        return when (a) {
            ExportFormat.GPX -> {
                GpxExporter(ctx.getString(AppResources.gpxCreator)).export(ctx, f, tracks, null)
            }

            ExportFormat.KML -> {
                KmlExporter2().export(ctx, f, tracks, null)
            }

            ExportFormat.KMZ -> {
                KmzExporter().export(ctx, f, tracks, null)
            }

            ExportFormat.CSV -> {
                TrackPointCsvExporter().export(ctx, f, tracks, null)
            }

            else -> throw IllegalStateException("not implemented")
        }
    }

    private fun buildFileName(a: ExportFormat, trackInfos: List<PointOfInterest>): String {
        val prefix = appContext.getString(AppResources2.exportFilePrefix)
        val label = appContext.getString(ResourceIds2.exportFileLabel)
        return FileShareHelper.buildNameWithExtension(a, prefix, label, trackInfos)
    }

    private fun notifyTracksDeleted(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            listeners.forEach { listener ->
                listener.onRoutesDeleted(RouteType.TRACK, trackIds)
            }
        }
    }

    private fun notifyTracksUpdated(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            listeners.forEach { listener ->
                listener.onRouteChanged(RouteType.TRACK, trackIds)
            }
        }
    }

    /**
     * Get the [TrackSegmentRange] objects for the given track.
     *
     * @param trackId the track id
     *
     * @return the [TrackSegmentRange] array or an empty array (never NULL)
     */
    private fun loadSegments(trackId: Long): ArrayList<TrackSegmentRange> {
        val trackSegments = ArrayList<TrackSegmentRange>()
        val columns: Array<String?> = arrayOf(
            "_id",
            "track_id",
            "name",
            "tpStartId",
            "tpStopId"
        )

        val whereStrg = "track_id=?"
        val whereArgs = arrayOf(trackId.toString())
        try {
            database.query("tracksegments", columns,
                whereStrg, whereArgs,
                null, null, null
            ).use { c ->

                while (c.moveToNext()) {
                    val segmentId = c.getLong(c.getColumnIndexOrThrow("_id"))
                    val name = c.getString(c.getColumnIndexOrThrow("name"))

                    val ts = TrackSegmentRange(segmentId, name ?: "", trackId)
                    ts.start = c.getLong(c.getColumnIndexOrThrow("tpStartId"))
                    ts.end = c.getLong(c.getColumnIndexOrThrow("tpStopId"))

                    trackSegments.add(ts)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return trackSegments
    }

    fun updateFastDraw(trackId: Long): Boolean {
        val td = getTrack(trackId) ?: return false

        val simplifier = PathSimplifier(PathSimplifier.Metric.DistanceMetric(), TrackPoint(0.0, 0.0))

        val fdSegments = ArrayList<FdSegment>()
        td.getSegments().forEachIndexed { segmentIdx, trackSegment ->
            trackSegment.getPoints()?.let { trackPoints ->
                val pathPoints = simplifier.simplify(10000f, trackPoints)
                val bbox = BBox84.fromPoints(pathPoints)

                val points = ArrayList<AGeoPoint>()
                pathPoints.forEach { pp ->
                    points.add(AGeoPoint(pp.latitude, pp.longitude))
                }
                fdSegments.add(FdSegment(trackId, segmentIdx, bbox, points))
            }

        }

        // write the fast-draw data to the database
        try {
            getDatabase().beginTransaction()

            fdSegments.forEach {
                val cv = ContentValues()
                cv.put("track_id", trackId)
                cv.put("segment", it.getIndex())
                cv.put("bbox", it.getBbox().toSerializedString())

                getDatabase().insert("fastdraw_info", "track_id", cv)

                val cv2 = ContentValues()
                cv2.put("track_id", trackId)
                cv2.put("segment", it.getIndex())

                it.getFdPoints().forEach { p ->
                    cv2.put("lat", p.latitude)
                    cv2.put("lon", p.longitude)

                    getDatabase().insert("fastdraw_points", "track_id", cv2)
                }
            }

            getDatabase().setTransactionSuccessful()
        } finally {
            getDatabase().endTransaction()
        }

        return true
    }

    private fun loadSegment(trackId: Long, index: Int): FdSegment? {
        val where = "track_id=? AND segment=?"
        val whereArgs = arrayOf(trackId.toString(), index.toString())

        val bbox: BBox84? = getDatabase().query(
            "fastdraw_info",
            arrayOf("track_id", "bbox"),
            where, whereArgs,
            null, null,
            null
        ).use { c ->
            if (c.moveToFirst()) {
                BBox84.fromSerializedString(c.getString(c.getColumnIndexOrThrow("bbox")))
            } else null
        }

        if (bbox == null) {
            return null
        }

        val points = ArrayList<AGeoPoint>()
        getDatabase().query(
            "fastdraw_points",
            arrayOf("track_id", "lat", "lon"),
            where, whereArgs,
            null, null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
                val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
                points.add(AGeoPoint(lat, lon))
            }
        }

        return if (points.isNotEmpty()) {
            FdSegment(trackId, index, bbox, points)
        } else null
    }

    private fun chooseTimestamp(stats: CompositeTrackStats): Long {
        val time = System.currentTimeMillis()
        val latestTime = stats.latestTime()
        val latestTimeDiff = abs(time - latestTime)
        return if (latestTimeDiff > 60 * 60 * 1000) time else latestTime
    }

    /**
     * Insert the given track.
     *
     * @param track the [Track] to store
     * @param trackName the track name to use
     * @param origin the description to store for the track.
     *
     * @return the track id or `-1` in case of an error
     */
    private fun insertTrack(track: Track, trackName: String?, origin: String?): Long {
        val distance = TrackCalculator.totalDistance(track)
        val trackInfo = track.getTrackInfo()
        var trackId: Long

        try {
            val values = ContentValues().apply {
                put(TRACK_COLUMNS[1], trackName)
                put(TRACK_COLUMNS[3], origin)
                put(TRACK_COLUMNS[7], track.getPointCount())
                put(TRACK_COLUMNS[8], track.getSegmentCount())

                trackInfo?.let { ti ->
                    if (!ti.description.isBlank())
                        put(TRACK_COLUMNS[2], ti.description)

                    if (ti.visible) {
                        put(TRACK_COLUMNS[5], ti.priority)
                    }
                }

                put(TRACK_COLUMNS[4], distance)
                put(TRACK_COLUMNS[6], System.currentTimeMillis())

                var flags = 1
                trackInfo?.let {
                    put(TRACK_COLUMNS[11], it.timestamp) // parent-id

                    if (it.visible) {
                        flags = Flags.combineFlags(1, 2)
                    }
                    if (it.editable) {
                        flags = Flags.combineFlags(flags, 4)
                    }
                    if (it.locked) {
                        flags = Flags.combineFlags(flags, 16)
                    }
                    if (it.modified) {
                        flags = Flags.combineFlags(flags, 8)
                    }
                    if (it.pinned) {
                        flags = Flags.combineFlags(flags, 32)
                    }
                }

                put(TRACK_COLUMNS[9], flags)
            }

            trackId = getDatabase().insert("tracks", TRACK_COLUMNS[1], values)

            // add the track points for this track
            getDatabase().beginTransaction()

            val pointValues = ContentValues().apply {
                put(POINT_COLUMNS[1], trackId)
            }

            val segments = track.getSegments()
            val addSegments = segments.size > 1
            for (segment: TrackSegment in segments) {
                val points = segment.getPoints()
                val pointCount = points?.size ?: 0
                var segmentStartId = -1L
                var segmentStopId = -1L

                for (i in 0 until pointCount) {
                    val p = points!![i]

                    pointValues.put(POINT_COLUMNS[2], p.latitude)
                    pointValues.put(POINT_COLUMNS[3], p.longitude)
                    if (trackInfo != null) {
                        if (trackInfo.editable) {
                            pointValues.put(POINT_COLUMNS[5], p.altitude)
                        }
                        if (trackInfo.visible) {
                            pointValues.put(POINT_COLUMNS[8], p.getTime())
                        }
                        if (trackInfo.modified || trackInfo.locked) {
                            pointValues.put(POINT_COLUMNS[4], p.speed)
                        }
                        if (trackInfo.pinned) {
                            pointValues.put(POINT_COLUMNS[7], p.accuracy)
                        }
                    }

                    val pid = getDatabase().insert("trackpoints", POINT_COLUMNS[1], pointValues)

                    if (addSegments) {
                        if (i == 0) {
                            segmentStartId = pid
                        }
                        if (i == pointCount - 1) {
                            segmentStopId = pid
                        }
                    }
                }

                if (addSegments) {
                    val segmentValues = ContentValues().apply {
                        put(POINT_COLUMNS[1], trackId)
                        put("tpStartId", segmentStartId)
                        put("tpStopId", segmentStopId)
                    }
                    getDatabase().insert("tracksegments", POINT_COLUMNS[1], segmentValues)
                }
            }

            getDatabase().setTransactionSuccessful()
        } catch (e: Exception) {
            trackId = -1
            AppLog.logError(e)
        } finally {
            getDatabase().endTransaction()
        }

        return trackId
    }

    private fun insertTracks(tracks: List<Track>?, folderName: String?, origin: String?, options: ImportOptions?): LongArray? {
        if (tracks.isNullOrEmpty()) {
            return null
        }

        var trackName: String? = if (folderName.isNullOrBlank()) null else folderName.trim()
        if (tracks.size == 1) {
            if (trackName != null) {
                val track = tracks[0]
                track.getTrackInfo()!!.setName(trackName)
            }

            trackName = null
        } else if (tracks.size > 1) {
            if (trackName == null) {
                trackName = DateFormatter(appContext).formatDate(System.currentTimeMillis())
            }
        }

        database.beginTransaction()
        val trackFolderId = if (trackName == null) {
            -1L
        } else {
            insertFolder(appContext, trackName)
        }

        val insertedTrackIds = ArrayList<Long>()
        try {
            tracks.forEach { track ->
                if (track.hasSegments()) {
                    val trackInfo = track.getTrackInfo()
                    var name2 = folderName?.takeIf { it.isNotBlank() } ?: trackInfo?.getName() ?: origin
                    if (trackFolderId != -1L) {
                        trackInfo!!.timestamp = trackFolderId
                        name2 = trackInfo.getName()
                    }

                    insertedTrackIds.add(insertTrack(track, name2, origin))
                }
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        if (insertedTrackIds.isNullOrEmpty()) {
            return null
        }

        return insertedTrackIds.toLongArray()
    }

    /**
     * Remove a track with the given id from the application's database.
     *
     * @param trackIds the track ids to be removed.
     * @return result success (`true`) or failure (`false`).
     */
    private fun removeTracks(trackIds: LongArray?): Boolean {
        if (trackIds == null || trackIds.isEmpty()) {
            return false
        }

        val db = getDatabase()
        db.beginTransaction()
        try {
            try {
                trackIds.forEach { trackId ->
                    val whereArgs = arrayOf(trackId.toString())
                    db.beginTransaction()
                    try {
                        try {
                            db.delete("tracks", "_id=?", whereArgs)
                            db.delete("trackpoints", "track_id=?", whereArgs)
                            db.delete("tracksegments", "track_id=?", whereArgs)
                            db.delete("fastdraw_info", "track_id=?", whereArgs)
                            db.delete("fastdraw_points", "track_id=?", whereArgs)
                        } catch (e: Exception) {
                            AppLog.logError(e)
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                return false
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        val elevationStore = ElevationStore.getOrCreate(appContext)
        trackIds.forEach { trackId ->
            elevationStore.deleteTrackProfiles(trackId)
        }

        notifyTracksDeleted(trackIds)

        return true
    }

    companion object : LazyHolder<Context, TrackDatabase>(TrackDatabaseFactory) {
        fun getInstance(ctx: Context) = getOrCreate(ctx)


        /**
         * Pseudo id of the track that is currently recorded.
         */
        private const val FAKE_TRACK_ID = 64558L

        private val TRACK_COLUMNS: Array<String> = arrayOf(
            "_id",
            "name",
            "activity",
            "desc",
            "distance",
            "duration",
            "time",
            "points",
            "segments",
            "imported",
            "itemType",
            "parentId",
            "global_id",
        )

        /**
         * The point columns to load for a track.
         */
        private val POINT_COLUMNS: Array<String> = arrayOf(
            "_id",
            "track_id",
            "lat",
            "lon",
            "speed",
            "alt",
            "course",
            "acc",
            "time",
            "dpc"
        )

        fun exportTrack(activity: FragmentActivity, trackId: Long) {
            val trackDb = getOrCreate(activity)
            CoroutineScope(Dispatchers.Main).launch(block = ExportTrackJob(trackDb, activity, trackId))
        }

        /**
         * Show the track with the given id on the map.
         */
        fun showTrack(activity: FragmentActivity, trackId: Long) {
            showTracks(activity, longArrayOf(trackId))
        }

        /**
         * Show the given segment of a track on the map.
         */
        fun showTrackSegment(activity: FragmentActivity, trackId: Long, segment: Int) {
            val intent = Intent(activity, MapAppSpecificsProvider.get(activity).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.track_segment")
            intent.putExtra("trackId", trackId)
            intent.putExtra("track.segment", segment)
            activity.startActivity(intent)
        }

        /**
         * Show the tracks with the given ids on the map.
         */
        fun showTracks(activity: FragmentActivity, trackIds: LongArray, centerMapOnTrack: Boolean = true) {
            val intent = Intent(activity, MapAppSpecificsProvider.get(activity).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            intent.putExtra("trackIds", trackIds)
            intent.putExtra("centerMapOnTrack", centerMapOnTrack)
            activity.startActivity(intent)
        }
    }

}
