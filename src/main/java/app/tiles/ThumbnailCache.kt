package app.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.db.RouteDatabase
import app.route.GeoPoint
import app.util.AppLog
import app.util.BitmapCache
import app.util.GeoUtils
import app.util.PhotoHelper
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.AGeoPoint
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thumbnail image cache for list views. Thumbnails are kept in memory and on disk and are
 * created in the background when missing.
 */
class ThumbnailCache(ctx: Context, internal val listener: ((loaded: Boolean, size: Int) -> Unit)?) {

    internal val memCache = BitmapCache(ctx)
    /**
     * Holds keys whose load has started and whose bitmap is not yet stored. Every add and remove
     * is synchronized on the set.
     */
    internal val pending = HashSet<String>()
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Returns the decoded file only when its width equals size; the height is not checked. A
     * missing file gives null. A file that fails to decode or has another width is deleted so that
     * the caller renders a new one.
     */
    internal fun decodeIfValid(file: File, size: Int): Bitmap? {
        if (file.exists()) {
            try {
                val b = BitmapFactory.decodeFile(file.absolutePath)
                if (b != null && b.width == size) return b
            } catch (e: Exception) {
                AppLog.logError(e)
            }
            // file is corrupt or size changed – delete and re-fetch
            file.delete()
        }
        return null
    }

    /** Returns a bitmap from disk if valid for [size], otherwise calls [fetch]. Returns null on error. */
    internal fun loadOrFetch(
        context: Context,
        prefix: String,
        key: String,
        size: Int,
        fetch: () -> Bitmap?
    ): Bitmap? = try {
        // The disk lookup and fetch share one try, so an exception from either is logged and
        // yields null.
        val thumbFile = PhotoHelper.thumbFileFor(context, prefix, key)
        decodeIfValid(thumbFile, size) ?: fetch()
    } catch (e: Exception) {
        AppLog.logError(e)
        null
    }

    /** Stores [bitmap] in the memory cache, notifies [listener] and removes [key] from pending. */
    internal fun store(bitmap: Bitmap, key: String, size: Int) {
        // The bitmap goes into memCache before the listener runs, so a refresh triggered by the
        // listener finds it through getBitmap. The key leaves pending last. Callers run this
        // inside scope, so the listener is called on the main thread.
        memCache.put(key, bitmap)
        listener?.invoke(true, size)
        synchronized(pending) { pending.remove(key) }
    }

    private fun startPathLoad(
        context: Context,
        geoPath: List<GeoPoint>,
        imageView: ImageView,
        size: Int,
        key: String,
        tileShape: TileMapRenderer.TileShape,
        defaultSize: Int,
        geoPathConfig: TileMapRenderer.StyleBase
    ) {
        // Read on the main thread before launch. A view not yet laid out has width 0 and falls
        // back to defaultSize.
        val w = if (imageView.width > 0) imageView.width else defaultSize
        val h = if (imageView.height > 0) imageView.height else defaultSize
        scope.launch {
            synchronized(pending) { pending.add(key) }
            val bitmap = try {
                withContext(Dispatchers.IO) {
                val thumbFile = PhotoHelper.thumbFileFor(context, "thumb_path_", key)
                // The disk copy is checked against w, the width it is rendered at below.
                decodeIfValid(thumbFile, w) ?: run {
                    val b = TileMapRenderer(context, w, h, tileShape).renderTrack(geoPath, geoPathConfig)
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    FileOutputStream(thumbFile).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    b
                }
                }
            } catch (e: Exception) {
                // Unlike the other loaders, a failure clears the key from pending, so a later call
                // can retry.
                AppLog.logError(e)
                synchronized(pending) { pending.remove(key) }
                return@launch
            }
            memCache.put(key, bitmap)
            listener?.invoke(true, size)
            synchronized(pending) { pending.remove(key) }
        }
    }

    private fun startMapLoad(
        context: Context,
        layer: TiledMapLayer,
        center: AGeoPoint,
        zoom100: Int,
        imageView: ImageView,
        size: Int,
        key: String,
        tileShape: TileMapRenderer.TileShape,
        defaultSize: Int
    ) {
        // The key is marked before launch, so a second getter call made before the coroutine runs
        // does not start a duplicate load.
        synchronized(pending) { pending.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val w = if (imageView.width > 0) imageView.width else defaultSize
                val h = if (imageView.height > 0) imageView.height else defaultSize
                loadOrFetch(context, "thumb_map_", key, defaultSize) {
                    TileMapRenderer(context, w, h, tileShape).renderAt(layer, center, zoom100)
                }
            }
            // A null result skips store and leaves the key in pending, so later getter calls
            // return null without starting another load. The same holds in startThumbLoad and
            // startTrackLoad.
            if (bitmap != null) store(bitmap, key, size)
        }
    }

    private fun startThumbLoad(ctx: Context, id: Long, imageView: ImageView, size: Int, key: String, shape: TileMapRenderer.TileShape, defaultSize: Int, tintedStyle: TileMapRenderer.StyleBase) {
        synchronized(pending) { pending.add(key) }
        scope.launch {
            val b = withContext(Dispatchers.IO) {
                val db = RouteDatabase.getOrCreate(ctx)
                val route = db.getRoute(id)
                // Navigable routes draw their contour points and other routes draw their route
                // points. A missing route yields null and nothing is rendered.
                val points = if (route == null) null
                    else if (route.navigable) db.getContourPoints(id)
                    else db.getRoutePoints(id)
                if (points == null) null else loadOrFetch(ctx, "thumb_route_", key, defaultSize) {
                    TileMapRenderer(ctx, defaultSize, defaultSize, shape).renderTrack(points, tintedStyle)
                }
            }
            if (b != null) store(b, key, size)
        }
    }

    private fun startTrackLoad(
        ctx: Context,
        id: Long,
        imageView: ImageView,
        size: Int,
        key: String,
        tileShape: TileMapRenderer.TileShape,
        defaultSize: Int,
        trackStyle: TileMapRenderer.StyleBase,
    ) {
        synchronized(pending) { pending.add(key) }
        scope.launch {
            // ThumbnailLoadContinuation runs as the IO block. Its non-null result is stored like
            // the other loaders.
            val b = withContext(
                Dispatchers.IO,
                ThumbnailLoadContinuation(this@ThumbnailCache, ctx, key, defaultSize, id, tileShape, trackStyle)
            )

            if (b != null) store(b, key, size)
        }
    }

    /** Builds a cache key for a geo path from its first point and total point count. */
    private fun pathKey(geoPath: List<GeoPoint>): String {
        // Every empty path shares the key "path", and so shares one thumbnail.
        if (geoPath.isEmpty()) {
            return "path"
        }
        val first = geoPath.first()
        // The key uses only the first point and the point count, so two paths with the same start
        // and the same size share a thumbnail. For example, a 120-point path gives
        // "path_<lon>_<lat>_120".
        return "path_" + GeoUtils.formatPrecise(first.longitude) + "_" + GeoUtils.formatPrecise(first.latitude) + "_" + geoPath.size
    }

    /** Builds a cache key for a map tile from its layer, center and zoom level. */
    private fun tileKey(layer: TiledMapLayer, center: AGeoPoint, zoom100: Int): String {
        // For example, layer 3 at zoom100 1250 gives "3_1250_<lon>_<lat>".
        return layer.layerId.toString() + "_" + zoom100 + "_" + GeoUtils.formatPrecise(center.longitude) + "_" + GeoUtils.formatPrecise(center.latitude)
    }

    /** Builds a cache key for a route thumbnail from its id. */
    private fun routeKey(id: Long): String {
        // The "r" and "t" prefixes keep route 42 ("r42") and track 42 ("t42") apart in the shared
        // memCache.
        return "r" + id
    }

    /** Builds a cache key for a track thumbnail from its id. */
    private fun trackKey(id: Long): String {
        return "t" + id
    }

    /**
     * Gets a map tile thumbnail. Returns the cached bitmap, or null if it is not ready yet; in
     * that case rendering is started and the listener is called once the image is ready.
     */
    fun getMapThumbnail(
        ctx: Context,
        tcInfo: TiledMapLayer,
        center: AGeoPoint,
        zoom100: Int,
        imageView: ImageView,
        size: Int,
        type: TileMapRenderer.TileShape,
        defaultSize: Int
    ): Bitmap? {
        val key = tileKey(tcInfo, center, zoom100)
        memCache.getBitmap(key)?.also {
            return it
        }

        // A key in pending means a load is in flight. Skipping it avoids repeated renders while
        // list rows rebind. The listener reports when the image is ready.
        if (!pending.contains(key)) {
            startMapLoad(ctx, tcInfo, center, zoom100, imageView, size, key, type, defaultSize)
        }
        return null
    }


    /**
     * Gets route [routeId] thumbnail. If being processed but not ready yet, null is returned.
     * Once the image is ready, the listener is called to refresh the view [ImageView].
     */
    fun getThumbnail(
        ctx: Context,
        routeId: Long,
        imageView: ImageView,
        sizeId: Int = -1,
        iconShape: TileMapRenderer.TileShape = TileMapRenderer.TileShape.Square,
        defaultSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.default_list_thumb_size)
    ): Bitmap? {
        // uses same cache and creating methods as generic
        return getThumbnail(ctx, routeKey(routeId), routeId, imageView, sizeId, iconShape, defaultSize)
    }

    /**
     * Gets thumbnail [thumbFileName]. If being processed but not ready yet, null is returned.
     * Once the image is ready, the listener is called to refresh the view [ImageView].
     */
    fun getThumbnail(
        ctx: Context,
        thumbFileName: String,
        id: Long,
        imageView: ImageView,
        sizeId: Int,
        iconShape: TileMapRenderer.TileShape,
        defaultSize: Int
    ): Bitmap? {
        memCache.getBitmap(thumbFileName)?.also {
            return it
        }

        if (!pending.contains(thumbFileName)) {
            startThumbLoad(ctx, id, imageView, sizeId, thumbFileName, iconShape, defaultSize, TileMapRenderer.TintedStyle(ctx))
        }
        return null
    }

    /**
     * Gets track [trackId] thumbnail. If being processed but not ready yet, null is returned.
     * Once the image is ready, the listener is called to refresh the view [ImageView].
     */
    fun getTrackThumbnail(
        ctx: Context,
        trackId: Long,
        imageView: ImageView,
        sizeId: Int = -1,
        iconShape: TileMapRenderer.TileShape = TileMapRenderer.TileShape.Square,
        defaultSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.default_list_thumb_size)
    ): Bitmap? {
        val key = trackKey(trackId)
        memCache.getBitmap(key)?.also {
            return it
        }

        if (!pending.contains(key)) {
            startTrackLoad(ctx, trackId, imageView, sizeId, key, iconShape, defaultSize, TileMapRenderer.BaseStyle(ctx))
        }
        return null
    }

    /**
     * Gets path thumbnail. If being processed but not ready yet, null is returned.
     * Once the image is ready, the listener is called to refresh the view [ImageView].
     */
    fun getPathThumbnail(
        ctx: Context,
        geoPath: List<GeoPoint>,
        imageView: ImageView,
        size: Int,
        geoPathConfig: TileMapRenderer.StyleBase,
        iconShape: TileMapRenderer.TileShape = TileMapRenderer.TileShape.Square,
        defaultSize: Int = ctx.resources.getDimensionPixelSize(DimenRes.default_list_thumb_size)
    ): Bitmap? {
        val key = pathKey(geoPath)
        memCache.getBitmap(key)?.also {
            return it
        }

        if (!pending.contains(key)) {
            startPathLoad(ctx, geoPath, imageView, size, key, iconShape, defaultSize, geoPathConfig)
        }
        return null
    }

    companion object
}
