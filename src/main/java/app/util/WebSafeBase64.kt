package app.util

import android.content.res.AssetManager
import java.io.IOException
import java.util.Locale

/**
 * Finds the localized variant of an asset: `<base>_<language><ext>`, e.g. `license_es.html`.
 */
object WebSafeBase64 {

    /**
     * The path of the variant of `base + ext` for the current language.
     */
    fun buildAssetPath(base: String, ext: String): String {
        return "${base}_${Locale.getDefault().language}$ext"
    }

    /**
     * Whether the asset [path] exists.
     */
    fun assetExists(am: AssetManager, path: String): Boolean {
        return try {
            am.open(path).use { true }
        } catch (e: IOException) {
            false
        }
    }
}
