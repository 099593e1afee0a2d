/*
 * Keeps rendered icon bitmaps in memory by id and builds missing ones in the background. A cache
 * hit returns at once. Otherwise a Main-dispatcher coroutine runs IconLoadContinuation on
 * Dispatchers.Default. A non-null result is then cached, removed from pendingKeys and passed to
 * cb, so the first caller gets null and later receives the bitmap through the callback.
 */
package app.tiles

import android.content.Context
import android.graphics.Bitmap
import app.util.AppLog
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IconCache(ctx: Context) {
    private val scope = CoroutineScope(Dispatchers.Main)
    internal val bitmapCache = HashMap<Long, Bitmap>()
    internal val pendingKeys = HashSet<Long>()
    internal val bitmapManager = ShapeStore.getInstance(ctx)

    fun loadIcon(
        ctx: Context,
        id: Long,
        iconShape: TileMapRenderer.TileShape = TileMapRenderer.TileShape.Square,
        size: Int = ctx.resources.getDimensionPixelSize(DimenRes.iconThumbnailSize),
        cb: (Long, Bitmap?) -> Unit
    ): Bitmap? {
        // check cache first
        if (bitmapCache.containsKey(id)) {
            return bitmapCache[id]
        }

        if (pendingKeys.contains(id)) {
            return null
        }

        // Marking the id before launching means repeated calls for the same id, made before the
        // load ends, return null instead of starting a second load.
        pendingKeys.add(id)

        try {
            scope.launch {
                val suspended = withContext(Dispatchers.Default) {
                    val contd = IconLoadContinuation(this@IconCache, id, ctx, size)
                    contd.invokeSuspend()
                }
                if (suspended != null) {
                    bitmapCache[id] = suspended
                    pendingKeys.remove(id)
                    cb(id, suspended)
                }
            }
        } catch (e: OutOfMemoryError) {
            AppLog.logError(e)
        }

        return null
    }
}
