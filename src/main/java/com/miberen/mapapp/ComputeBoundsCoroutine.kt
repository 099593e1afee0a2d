/*
 * Loads the layer source for a file and derives map properties from it, writing them into the
 * activity: source SRS, bounding box, map size and a suggested maximum zoom. The source is kept in
 * initValues for the caller, and the box's center is written into calcCenter. Any exception is
 * stored in error and the result is then null, so callers check the return value before reading
 * those fields.
 */
package com.miberen.mapapp

import com.miberen.mapapp.MapItem as LayerInitValues
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.CoroutineScope
import app.util.GeoUtils
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Reads the initial values of the layer, stores its bounds in the activity and suggests a max zoom level.
 * Returns the bounds, or null with the exception kept in [error].
 */
internal class ComputeBoundsCoroutine(
    private val local: AddLocalRenderedMapActivity,
    private val initValues: AtomicReference<LayerInitValues?>,
    private val layer: LocalRenderedTileLayer,
    private val file: File,
    private val calcCenter: AGeoPoint,
    private val error: AtomicReference<Exception?>
) : suspend (CoroutineScope) -> BBox84? {

    override suspend fun invoke(scope: CoroutineScope): BBox84? {
        try {
            val ctx = local.applicationContext
            val appSpecifics = MapAppSpecificsProvider.get(ctx)
            initValues.set(layer.createSource(local.applicationContext, file, appSpecifics.getProvider(ctx)))

            local.sourceSrs = initValues.get()!!.url

            // A source without bounds is treated as the whole world; the box's center goes into
            // calcCenter and a copy into the activity's bbox.
            val bbox = (initValues.get()!!.boundingBox ?: BBox84.world()).apply {
                getCenter(calcCenter)
                local.bbox.copyFrom(this)
            }

            local.mapSize = initValues.get()!!.screenPoint

            local.mapSize?.let { size ->
                val tmpNW = AGeoPoint()
                bbox.getNorthWest(tmpNW)
                val tmpSE = AGeoPoint()
                bbox.getSouthEast(tmpSE)

                val distEW = GeoUtils.distanceCoords(
                    tmpNW.latitude, tmpNW.longitude, tmpNW.latitude, tmpSE.longitude
                )
                val distNS = GeoUtils.distanceCoords(
                    tmpNW.latitude, tmpNW.longitude, tmpSE.latitude, tmpNW.longitude
                )
                // The coarser of the horizontal and vertical ground resolutions is used. Example:
                // 10000 m over 2000 px is 5 m/px, 6000 m over 2000 px is 3 m/px, so 5 m/px is
                // chosen.
                val metersPerPixel = max(distEW / size.x, distNS / size.y)

                // first zoom level whose resolution is finer than the one of the map
                for (testZoom in 5..<21) {
                    val mpp = local.viewState.metersPerPixel(
                        calcCenter.latitude, testZoom, 256
                    )
                    if (mpp < metersPerPixel) {
                        local.suggestedMaxZoom = testZoom
                        break
                    }
                }
            } ?: kotlin.run {
                // Without a map size no resolution can be derived, so the highest level, 20, is
                // suggested.
                local.suggestedMaxZoom = 20
            }

            return bbox
        } catch (e: Exception) {
            // This also covers a failing createSource and a null value read through the !! calls.
            error.set(e)
            return null
        }
    }
}
