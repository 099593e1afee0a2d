/*
 * Scans a backup zip from a content URI and builds a BackupInfo summary without extracting
 * anything. Each entry is matched by name. The JSON metadata fills the version, timestamp and
 * count fields, database entries set presence flags, and any entry whose name contains wp_photos
 * counts as one photo. An exception is stored in the caller's ref and logged, and the result is
 * then null.
 */
package com.miberen.mapapp.backup

import android.net.Uri
import app.backup.BackupInfo
import app.util.AppLog
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun readBackupInfo(activity: RestoreActivity, backupZipUri: Uri, error: Ref.ObjectRef<Exception?>): BackupInfo? {
    // The URI is stored on the activity before reading, so it stays set even if the read fails.
    activity.backupUri = backupZipUri

    val backupInfo = BackupInfo()
    try {
        val zipStream = activity.contentResolver.openInputStream(backupZipUri)
        ZipInputStream(zipStream).use { inputStream ->
            var entry = inputStream.nextEntry
            while (entry != null) {
                when (entry.name) {
                    "meta.inf" -> {
                        val str = RestoreActivity.readStreamText(activity, inputStream)
                        val obj = JSONObject(str)
                        backupInfo.appName = obj.getString("app_name")
                        backupInfo.packageName = obj.getString("package")
                        backupInfo.versionString = obj.getString("version_string")
                        backupInfo.versionCode = obj.getInt("version_code")
                        backupInfo.timestamp = obj.getLong("timestamp")
                        // The three db version keys may be absent and then read as -1. The other
                        // keys are required, and a missing one throws and fails the whole read.
                        backupInfo.dbWaypointsVersion = readIntOrDefault(obj, "db_waypoints_version")
                        backupInfo.dbTracksVersion = readIntOrDefault(obj, "db_tracks_version")
                        backupInfo.dbRoutesVersion = readIntOrDefault(obj, "db_routes_version")
                        backupInfo.countWaypoints = obj.getInt("count_waypoints")
                        backupInfo.countTracks = obj.getInt("count_tracks")
                        backupInfo.countRoutes = obj.getInt("count_routes")
                    }

                    "waypoints.db" -> backupInfo.hasWaypoints = true
                    "tracks.db" -> backupInfo.hasTracks = true
                    "routes.db" -> backupInfo.hasRoutes = true
                    else -> {
                        if (entry.name.contains("wp_photos")) {
                            backupInfo.hasWaypointPhotos = true
                            backupInfo.waypointPhotoCount++
                        }
                    }
                }

                entry = inputStream.nextEntry
            }
        }
        return backupInfo
    } catch (e: Exception) {
        error.element = e
        AppLog.logError(e)
    }
    return null
}

/**
 * Returns -1 when the key is missing: {} gives -1, while {"k":3} gives 3.
 */
private fun readIntOrDefault(jsonObject: JSONObject, key: String): Int {
    return if (jsonObject.has(key)) {
        jsonObject.getInt(key)
    } else {
        -1
    }
}
