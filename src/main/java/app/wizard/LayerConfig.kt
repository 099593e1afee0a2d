/*
 * Holds the settings of one map layer in plain mutable fields, with a helper that turns a provider
 * name into a numeric id.
 */
package app.wizard

import java.util.Locale

class LayerConfig {
    var title: String? = null
    var url: String? = null
    var layers: String? = null
    var format: String? = null
    var crs: String? = null
    var minZoom = 0
    var maxZoom = 0
    var providerId: Int = 0
    var transparent = false
    var attribution: String? = null

    // Setze Provider-ID basierend auf Namen
    fun setProviderFromName(name: String?) {
        if (name == null) return
        // The name is trimmed and lower-cased with Locale.ROOT, so " Google " gives 1, an unknown
        // name gives 0, and null leaves the id unchanged.
        when (name.trim().lowercase(Locale.ROOT)) {
            "google" -> providerId = 1
            "bing" -> providerId = 2
            "zyx" -> providerId = 3
            else -> providerId = 0
        }
    }

}
