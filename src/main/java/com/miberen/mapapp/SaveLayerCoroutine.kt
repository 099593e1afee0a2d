/*
 * Stores a locally rendered layer in the layer database and closes the activity when that works.
 * On the IO dispatcher it first deletes the preview layer's database, then builds the layer's
 * source and renderer only to get their titles, and inserts the layer with the activity's bbox and
 * the given zoom range. Back on the caller's context it releases the layer and updates the
 * orientation lock whatever the outcome. Only a non-null LayerInfo is passed to TileMapActivity
 * and finishes the activity; otherwise the screen stays open.
 */
package com.miberen.mapapp

import com.miberen.mapapp.manager.DbLayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.AppLog
import app.util.FileUtils2
import app.util.ScreenHelper
import java.io.File
import java.io.IOException

/**
 * Adds the layer to the database and finishes the activity if this succeeded.
 */
internal class SaveLayerCoroutine(
    private val layer: LocalRenderedTileLayer,
    private val local: AddLocalRenderedMapActivity,
    private val file: File,
    private val label: String,
    private val desc: String,
    private val minZoom: Int,
    private val maxZoom: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val layerInfo: DbLayerManager.LayerInfo? = withContext(Dispatchers.IO) {
            val appCtx = local.applicationContext

            // remove the database of the preview layer
            val dbFile = AppHelper.getLayerDatabaseFile(appCtx, local.mapPreviewFragment.getMapView().tiledMapLayer)
            // A failed deletion is only logged and does not stop the insert.
            if (dbFile?.exists() == true) {
                try {
                    FileUtils2.deleteRecursively(dbFile)
                } catch (e: IOException) {
                    AppLog.logErrorTagged(e)
                }
            }

            val ctx = local.applicationContext
            val appSpecifics = MapAppSpecificsProvider.get(ctx)
            val dbLayerManager = DbLayerManager.getOrCreate(ctx)
            val layerSource = layer.createSource(ctx, file, appSpecifics.getProvider(ctx))
            val layerSourceTitle = layerSource.snippet
            val layerRenderer = layer.createRenderer()
            val layerRendererTitle = layerRenderer?.title
            // A missing attribution is stored as an empty string.
            val attribution = layer.attribution ?: ""

            dbLayerManager.insertLocalRenderedLayer(
                layer, file, label, true, desc, attribution, local.bbox, minZoom, maxZoom,
                layerRendererTitle, layerSourceTitle
            )
        }

        // Release and orientation update also run when the insert returned null.
        layer.onRelease()
        ScreenHelper.updateOrientationLock(local, false)
        if (layerInfo != null) {
            val ctx = local.applicationContext
            TileMapActivity.setLayerAddedOrUpdatedInfo(TileMapActivity.LayerAddedOrUpdatedInfo.create(ctx, layerInfo))
            local.finish()
        }
    }
}
