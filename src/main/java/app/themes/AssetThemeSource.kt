/*
 * Serves a theme file from the app's assets as a render theme source and opens its asset stream as
 * soon as it is constructed. Settings and overlay always report null. Equality and hashing depend
 * only on file name and path, so two instances for the same asset are equal even though each holds
 * its own stream.
 */
package app.themes

import android.content.Context
import rendertheme.MapTheme
import rendertheme.RenderThemeSource
import rendertheme.ThemeOverlay
import java.io.InputStream

// Render theme whose XML is read from the app's assets folder.
class AssetThemeSource : RenderThemeSource {
    override val settings : MapTheme?
        get() = null

    override val overlay : ThemeOverlay?
        get() = null

    override val stream: InputStream
    override val path: String?

    constructor(ctx: Context, relativePathPrefix: String, fileName: String) : this(ctx, relativePathPrefix, fileName, null)

    private constructor(
        context: Context,
        path: String?,
        fileName: String,
        overlay: ThemeOverlay?
    ) {
        this.path = path
        this.fileName = fileName
        // The asset is opened by fileName alone; path is kept for equality and hashing.
        stream = context.assets.open(fileName)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AssetThemeSource) {
            return false
        }
        val o = other
        if (fileName != o.fileName) {
            return false
        }
        return path == o.path
    }

    private val fileName: String

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + fileName.hashCode()
        // A null path contributes 0, which matches equals, where two null paths are equal.
        result = 31 * result + (path?.hashCode() ?: 0)
        return result
    }
}
