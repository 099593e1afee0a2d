/*
 * Keeps the features overlay, the shape store and the waypoint text layer across configuration
 * changes.
 */
package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.miberen.mapapp.layers.GDFeaturesOverlay
import overlays.WayPointTextLayer
import routing.ShapeStrings

class FeaturesViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    var featuresOverlay: GDFeaturesOverlay? = null
    var store: ShapeStrings? = null
    var closeable: WayPointTextLayer? = null

    /**
     * The lambda reads the property only when the view model is cleared, so the layer assigned
     * last is cancelled, and null does nothing.
     */
    init {
        /* cleanup */
        addCloseable { closeable?.cancel() }
    }
}
