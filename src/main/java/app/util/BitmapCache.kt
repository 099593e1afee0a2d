package app.util

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * A basic [Bitmap] cache using a [LruCache] object.
 *
 * @constructor Create the cache instance with the calculated size.
 *
 * @param maxSize The maximum number of entries for the cache.
 */
class BitmapCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    /** Whether the size limit is measured in bytes instead of entries. */
    private var sizeInBytes = false

    /**
     * Convenience constructor to determine good cache size from given context.
     * @param ctx The context to be used to determine a good cache size.
     */
    constructor(ctx: Context) : this(calculateCacheSize(ctx)) {
        // Set after the primary constructor runs; the context-derived limit is in bytes, so
        // entries are then weighed by byteCount.
        sizeInBytes = true
    }

    override fun sizeOf(key: String, value: Bitmap): Int {
        // In entry mode each bitmap counts 1 toward maxSize; in byte mode its byteCount does.
        return if (sizeInBytes) value.byteCount else 1
    }

    /**
     * Get the bitmap entry for the given URL.
     *
     * @param url The URL to lookup.
     * @return The bitmap or `null` if not in cache.
     */
    fun getBitmap(url: String): Bitmap? {
        return get(url)
    }

    companion object {

        /**
         * Try calculate a good cache size for bitmaps for this device.
         *
         * Quick calculation contains:
         * - screen dimension
         * - times ARGB (4 bytes)
         * - times 3 for about 3 screen sized images
         * @param context The context to be used to calculate a good cache size for this device.
         * @return A good cache size for the bitmap cache.
         */
        private fun calculateCacheSize(context: Context): Int {
            val resDM = context.resources.displayMetrics

            // E.g. 1080 x 1920 = 2,073,600 pixels, x 4 = 8,294,400, x 3 = 24,883,200 bytes, about
            // 24 MB.
            return resDM.widthPixels * resDM.heightPixels * 4 * 3
        }
    }

}
