package app.backup

/**
 * What `readBackupInfo` found in a backup zip: the `meta.inf` values and which databases and photos it holds.
 */
class BackupInfo {
    var appName: String? = null
    var packageName: String? = null
    var versionString: String? = null
    var versionCode: Int = 0
    var timestamp: Long = 0L
    var dbWaypointsVersion: Int = -1
    var dbTracksVersion: Int = -1
    var dbRoutesVersion: Int = -1
    var countWaypoints: Int = 0
    var countTracks: Int = 0
    var countRoutes: Int = 0
    var hasWaypoints: Boolean = false
    var hasTracks: Boolean = false
    var hasRoutes: Boolean = false
    var hasWaypointPhotos: Boolean = false
    var waypointPhotoCount: Int = 0
}
