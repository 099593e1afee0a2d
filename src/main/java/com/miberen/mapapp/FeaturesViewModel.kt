package com.miberen.mapapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.miberen.mapapp.layers.GDFeaturesOverlay
import features.FeatureStore
import loader.FeatureLoader

class FeaturesViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    var featuresOverlay: GDFeaturesOverlay? = null
    var store: FeatureStore? = null
    var closeable: FeatureLoader? = null

    init {
        /* cleanup */
        addCloseable { closeable?.cancel() }
    }
}
