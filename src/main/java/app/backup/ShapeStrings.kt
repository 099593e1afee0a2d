/*
 * Wraps the parsed JSON of a backup's meta.inf and reads every value with a default instead of
 * failing. A missing database version reads as -1 and a missing count as 0. The count properties
 * repeat the count functions. fromJson is the only way to build one.
 */
package app.backup

import org.json.JSONObject

/**
 * The `meta.inf` of a backup zip: app, version, time, and per store whether its database is in the zip, its
 * version and item count (as [com.miberen.mapapp.backup.BackupViewModel] writes them).
 */
class ShapeStrings private constructor(private val json: JSONObject) {

    /**
     * optInt gives -1 for a version that is missing or not numeric, the same "no database" value
     * BackupInfo starts its db*Version fields with.
     */
    private fun int(key: String) = json.optInt(key, -1)
    /**
     * A missing or non-numeric count reads as 0.
     */
    private fun count(key: String) = json.optInt(key, 0)

    fun isValid() = json.has("app_name") && json.has("timestamp")
    fun backupName(): String? = json.optString("app_name", null)
    fun sourceName(): String = json.optString("version_string")
    fun sourceDetail(): String = json.optString("package")
    fun timestamp(): Long = json.optLong("timestamp")

    fun waypointCount() = count("count_waypoints")
    fun trackCount() = count("count_tracks")
    fun routeCount() = count("count_routes")
    fun measurementCount() = count("count_measurements")
    fun shapeCount() = count("count_shapes")
    fun waypointPhotoCount() = count("count_photos")

    fun waypointsDbVersion() = int("db_waypoints_version")
    fun tracksDbVersion() = int("db_tracks_version")
    fun routesDbVersion() = int("db_routes_version")
    fun measurementsDbVersion() = int("db_measurements_version")
    fun shapesDbVersion() = int("db_shapes_version")

    fun hasWaypointsDb() = json.has("db_waypoints_version")
    fun hasTracksDb() = json.has("db_tracks_version")
    fun hasRoutesDb() = json.has("db_routes_version")
    /**
     * Unlike the other has*Db checks, the measurements database counts only when it also holds at
     * least one item. A version with a count of 0, or with no count, reads as absent.
     */
    fun hasMeasurementsDb() = json.has("db_measurements_version") && measurementCount() > 0
    fun hasWaypointPhotos() = waypointPhotoCount() > 0

    val waypointsCount get() = waypointCount()
    val tracksCount get() = trackCount()
    val routesCount get() = routeCount()
    val measurementsCount get() = measurementCount()
    val shapesCount get() = shapeCount()
    val photosCount get() = waypointPhotoCount()

    companion object {
        // Throws JSONException when the text is not a JSON object. After that no reader throws,
        // because all of them fall back to a default.
        fun fromJson(text: String) = ShapeStrings(JSONObject(text))
    }
}
