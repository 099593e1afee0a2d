/*
 * Produces the thumbnail bitmap for one id. A thumbnail already stored through the IconCache's
 * ShapeStore is returned as is. Otherwise the id's features are drawn into an off-screen size×size
 * TileMapView fitted to their bounds, and the new bitmap is saved back so later loads take the
 * first path. Null comes back only when there is neither a stored thumbnail nor any features.
 */
package app.tiles

import android.content.Context
import android.graphics.Bitmap
import com.miberen.mapapp.layers.GDFeaturesOverlay

internal class IconLoadContinuation(val iconCache: IconCache, val id: Long, val context: Context, val size: Int) {
    /**
     * Load a bitmap for the given [id].
     *
     * @return the [Bitmap] or null.
     */
    fun invokeSuspend(): Bitmap? {
        val cachedBitmap = iconCache.bitmapManager.loadThumbnail(id)
        return if (cachedBitmap != null) {
            cachedBitmap
        } else {
            var newBitmap: Bitmap? = null
            // load the features, render bitmap from them
            val fc = iconCache.bitmapManager.loadFeatures(context, id)
            if (fc != null) {
                val tileMapView = TileMapView(size, size).apply {
                    zoomToBBox(fc.bounds)
                }
                val ovl = GDFeaturesOverlay(context)
                ovl.addFeatures(fc)
                tileMapView.moveLayerToTop(ovl)
                // ARGB_8888 uses four bytes per pixel, so a size of 100 needs 40,000 bytes.
                newBitmap = Bitmap.createBitmap(
                    size, size, Bitmap.Config.ARGB_8888
                )
                tileMapView.drawTo(newBitmap)
            }
            // store and return
            newBitmap?.apply {
                iconCache.bitmapManager.saveThumbnail(id, this)
            }
            newBitmap
        }
    }
}
