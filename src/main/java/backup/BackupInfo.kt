package backup

import org.json.JSONObject

/**
 * The `meta.inf` of a backup zip as the View-based restore screen reads it: app, version, time, and per store
 * whether its database is in the backup, its version and item count (the keys `BackupViewModel` writes).
 */
class BackupInfo(text: String) {

    private val json: JSONObject? = try {
        JSONObject(text)
    } catch (e: Exception) {
        null
    }

    val isValid: Boolean = json != null && json.has("app_name") && json.has("timestamp")

    val appName: String = json?.optString("app_name") ?: ""
    val versionName: String = json?.optString("version_string") ?: ""
    val versionCode: Int = json?.optInt("version_code") ?: 0
    val backupTime: java.util.Date = java.util.Date(json?.optLong("timestamp") ?: 0L)

    val waypointsDBPresent: Boolean = has("db_waypoints_version")
    val waypointsDBVersion: Int = version("db_waypoints_version")
    val waypointCount: Int = count("count_waypoints")

    val tracksDBPresent: Boolean = has("db_tracks_version")
    val tracksDBVersion: Int = version("db_tracks_version")
    val trackCount: Int = count("count_tracks")

    val routesDBPresent: Boolean = has("db_routes_version")
    val routesDBVersion: Int = version("db_routes_version")
    val routeCount: Int = count("count_routes")

    val photoCount: Int = count("count_photos")
    val photosPresent: Boolean = photoCount > 0

    private fun has(key: String) = json?.has(key) ?: false
    private fun version(key: String) = json?.optInt(key, -1) ?: -1
    private fun count(key: String) = json?.optInt(key, 0) ?: 0

    companion object {
        const val INFO_FILE = "meta.inf"
        const val WAYPOINTS_DB = "waypoints.db"
        const val TRACKS_DB = "tracks.db"
        const val ROUTES_DB = "routes.db"
        const val PHOTOS_DIR = "wp_photos"
    }
}
