/*
 * Restores the map's tiled layer by the uuid stored in preferences, or else creates one from
 * layerId. It then applies the layer's config to the activity. The result pairs the layer, which
 * may be null, with a fresh log holding this task's own messages.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import com.miberen.mapapp.manager.ILayerManager
import kotlinx.coroutines.CoroutineScope
import app.util.AppLog
import app.util.formatError

class RestoreLayerCoroutine(
    private val prefs: SharedPreferences,
    private val activity: TileMapActivity,
    private val mapLog: MessageLog,
    private val layerId: Long
) : suspend (CoroutineScope) -> Pair<TiledMapLayer?, MessageLog> {

    override suspend fun invoke(scope: CoroutineScope): Pair<TiledMapLayer?, MessageLog> {
        val myLog = MessageLog()
        var result: TiledMapLayer? = null
        try {
            // A missing or blank uuid skips the lookup and falls through to creation from layerId.
            // Messages from this lookup go into mapLog, not the returned log.
            val uuid: String? = prefs.getString("map.layer.uuid", null)
            if (uuid != null && !uuid.isBlank()) {
                result = activity.layerManager.getTiledMapLayerByName(activity, uuid, mapLog)
            }
        } catch (e: Exception) {
            AppLog.e(e)
            myLog.e("Exception", formatError(e))
            // A failure during the uuid lookup ends the task at once with no layer, so the layerId
            // fallback is not tried.
            return Pair(null, myLog)
        }
        try {
            if (result == null) {
                result = activity.layerManager.createTiledMapLayer(
                    activity, ILayerManager.LayerId(layerId), true, myLog
                )
            }
            // If both steps find nothing, (null, myLog) is returned without touching the activity.
            if (result != null) {
                val tmpLayer = result
                activity.applyLayerConfig(tmpLayer.getConfig())
            }
            return Pair(result, myLog)
        } catch (e2: Exception) {
            AppLog.e(e2)
            myLog.e("Exception", formatError(e2))
            // If creation or applying the config throws, any layer already found is still returned
            // alongside the logged error.
            return Pair(result, myLog)
        }
    }
}
